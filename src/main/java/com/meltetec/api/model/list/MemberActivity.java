package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends GenericJsonConverter
{
    private String email;
    private String euid;
    private String leid;
    private List<Activity> activity;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        // "email" must be an object that holds the address and both ids. If it is missing,
        // getJSONObject throws and nothing is set. For any of the three that is absent, optString
        // gives an empty string rather than null.
        JSONObject json = result.getJSONObject("email");
        email = json.optString("email");
        leid = json.optString("leid");
        euid = json.optString("euid");

        // A missing "activity" array throws JSONException after email, leid and euid have already
        // been set.
        activity = extractObjectsFromArray(Activity.class, result.getJSONArray("activity"));
    }

    public String getEuid()
    {
        return euid;
    }

    public String getLeid()
    {
        return leid;
    }

    public String getEmail()
    {
        return email;
    }

    public List<Activity> getActivity()
    {
        return activity;
    }

    public static class Activity extends GenericJsonConverter
    {
        public enum Action
        {
            OPEN,
            CLICK,
            BOUNCE,
            UNSUB,
            ABUSE,
            SENT,
            QUEUED,
            ECOMM,
            MANDRILL_SEND,
            MANDRILL_HARD_BOUNCE,
            MANDRILL_SOFT_BOUNCE,
            MANDRILL_OPEN,
            MANDRILL_CLICK,
            MANDRILL_SPAM,
            MANDRILL_UNSUB,
            MANDRILL_REJECT
        }

        private Action action;
        private Date timestamp;
        private String url;
        private String bounceType;
        private String type;
        private String campaignId;
        private String campaignData;
        private String title;
        private int parentCampaign;

        @Override
        public void loadFromJson(JSONObject result) throws JSONException
        {
            // "campaign_data" and "action" are kept out of the generic fill: campaign_data is read
            // below as text (null when absent), and action is parsed into the enum.
            populateObjectFromJson(this, result, true, "campaignData", "action");
            campaignData = result.optString("campaign_data", null);

            // A missing action becomes an empty string, which matches no constant, so valueOf
            // throws IllegalArgumentException. Any other name outside Action throws the same way.
            // Locale.US keeps upper-casing independent of the device locale; for example,
            // "mandrill_send" becomes MANDRILL_SEND.
            action = Action.valueOf(result.optString("action").toUpperCase(Locale.US));
        }

        /**
         * @return Action that took place
         */
        public Action getAction()
        {
            return action;
        }

        /**
         * @return Date/time action took place
         */
        public Date getTimestamp()
        {
            return timestamp;
        }

        /**
         * @return url clicked on
         */
        public String getUrl()
        {
            return url;
        }

        /**
         * @return if action = "bounce", the type of bounce received: hard, soft
         */
        public String getType()
        {
            return type;
        }

        /**
         * @return The unique ID of the mailing
         */
        public String getCampaignId()
        {
            return campaignId;
        }

        /**
         * @return An alias for the mailing
         */
        public String getCampaignData()
        {
            return campaignData;
        }

        /**
         * @return The title of the mailing
         */
        public String getTitle()
        {
            return title;
        }

        /**
         * @return If action = 'bounce' and type = 'soft' or 'hard', the text from the bounce message, if available
         */
        public String getBounceType()
        {
            return bounceType;
        }

        /**
         * @return the parent campaign id for a child campaign
         */
        public int getParentCampaign()
        {
            return parentCampaign;
        }
    }
}
