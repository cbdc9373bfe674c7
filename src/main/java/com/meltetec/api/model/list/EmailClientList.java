package com.meltetec.api.model.list;

import android.util.Log;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the client report into desktop and mobile halves. Each half keeps its own penetration
 * value and its own client list.
 */
public class EmailClientList extends GenericJsonConverter
{
    private double desktopPenetration;
    private double mobilePenetration;
    private List<EmailClient> desktopClients = new ArrayList<>();
    private List<EmailClient> mobileClients = new ArrayList<>();

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        // The "desktop" and "mobile" names are kept out of the generic fill because both sections
        // are read by hand below.
        populateObjectFromJson(this, result, true, "desktop", "mobile");
        // Each section has its own try, so a missing or malformed "desktop" object is logged and
        // the mobile section is still read. On failure the list keeps its earlier value, which is
        // empty on a fresh object. Penetration stays 0.0 unless it was read before the failing
        // step.
        try
        {
            JSONObject json = result.getJSONObject("desktop");
            desktopPenetration = json.getDouble("penetration");
            desktopClients = extractObjectsFromArray(EmailClient.class, json.getJSONArray("clients"));
        }
        catch (JSONException e)
        {
            Log.e("MailChimpApi", e.toString());
        }

        try
        {
            JSONObject json = result.getJSONObject("mobile");
            mobilePenetration = json.getDouble("penetration");
            mobileClients = extractObjectsFromArray(EmailClient.class, json.getJSONArray("clients"));
        }
        catch (JSONException e)
        {
            Log.e("MailChimpApi", e.toString());
        }
    }

    /**
     * @return An estimated percentage of desktop email clients across all your campaigns
     */
    public double getDesktopPenetration()
    {
        return desktopPenetration;
    }

    /**
     * @return An estimate of the percent of users the email client appears to make up across all your campaigns for desktop use,
     * (The clients array represents a normalized breakdown by popularity)
     */
    public List<EmailClient> getDesktopClients()
    {
        return desktopClients;
    }

    /**
     * @return An estimated percentage of mobile email clients across all your campaigns
     */
    public double getMobilePenetration()
    {
        return mobilePenetration;
    }

    /**
     * @return An estimate of the percent of users the email client appears to make up across all your campaigns for mobile use,
     * (The clients array represents a normalized breakdown by popularity)
     */
    public List<EmailClient> getMobileClients()
    {
        return mobileClients;
    }

    /**
     * One row of a client breakdown. Its fields are filled only by the inherited converter.
     */
    public static class EmailClient extends GenericJsonConverter
    {
        private String client;
        private String icon;
        private double percent;
        private double members;

        /**
         * @return The name of the email client
         */
        public String getClient()
        {
            return client;
        }

        /**
         * @return The full URL to an icon representing the client
         */
        public String getIcon()
        {
            return icon;
        }

        /**
         * @return The percent of the known total usage this client makes up
         */
        public double getPercent()
        {
            return percent;
        }

        /**
         * @return The total of known users using this client
         */
        public double getMembers()
        {
            return members;
        }
    }
}
