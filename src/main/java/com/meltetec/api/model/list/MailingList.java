package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one list. Top-level fields come from the generic fill, and the nested "stats" object
 * goes into a separate Stats instance.
 */
public class MailingList extends GenericJsonConverter
{
    public enum PlanType
    {
        monthly,
        payasyougo,
        free
    }

    private String id;
    private String name;
    private double listRating;
    private Date dateCreated;
    private boolean emailTypeOption;
    private boolean useAwesomebar;
    private String defaultFromName;
    private String defaultFromEmail;
    private String defaultSubject;
    private String defaultLanguage;
    private String subscribeUrlShort;
    private String subscribeUrlLong;
    private String beamerAddress;
    private int webId;

    private Stats stats;

    /**
     * These int counters are separate from the double fields of the same names in Stats. They can
     * only come from the top-level object, while the Stats copies come from the nested "stats"
     * object.
     */
    private int memberCountSinceSend;
    private int unsubscribeCountSinceSend;
    private int cleanedCountSinceSend;

    /**
     * This is a non-static inner class, so a Stats can only be built with an enclosing
     * MailingList, as loadFromJson does. It does not extend GenericJsonConverter and is filled
     * only through the outer populateObjectFromJson call. Every value, counts included, is held as
     * a double.
     */
    public class Stats
    {
        private double memberCount;
        private double unsubscribeCount;
        private double cleanedCount;
        private double memberCountSinceSend;
        private double unsubscribeCountSinceSend;
        private double cleanedCountSinceSend;
        private double campaignCount;
        private double groupingCount;
        private double groupCount;
        private double mergeVarCount;
        private double avgSubRate;
        private double targetSubRate;
        private double openRate;
        private double clickRate;
        private double avgUnsubRate;

        /**
         * @return Member count
         */
        public double getMemberCount()
        {
            return memberCount;
        }

        /**
         * @return Unsubscribe count
         */
        public double getUnsubscribeCount()
        {
            return unsubscribeCount;
        }

        /**
         * @return Cleaned count
         */
        public double getCleanedCount()
        {
            return cleanedCount;
        }

        /**
         * @return Member count since send
         */
        public double getMemberCountSinceSend()
        {
            return memberCountSinceSend;
        }

        /**
         * @return Unsubscribe count since send
         */
        public double getUnsubscribeCountSinceSend()
        {
            return unsubscribeCountSinceSend;
        }

        /**
         * @return Cleaned count since send
         */
        public double getCleanedCountSinceSend()
        {
            return cleanedCountSinceSend;
        }

        /**
         * @return Number of campaigns using this list
         */
        public double getCampaignCount()
        {
            return campaignCount;
        }

        /**
         * @return Number of Grouping objects attached to the list
         */
        public double getGroupingCount()
        {
            return groupingCount;
        }

        /**
         * @return Number of Groups (Groupings for the List is the top level)
         */
        public double getGroupCount()
        {
            return groupCount;
        }

        /**
         * @return Number of merge vars for the List (not including the required EMAIL one)
         */
        public double getMergeVarCount()
        {
            return mergeVarCount;
        }

        /**
         * @return Average subscribe rate per day per success send
         */
        public double getAverageSubscribeRate()
        {
            return avgSubRate;
        }

        /**
         * @return Average unsubscribe rate per day per success send
         */
        public double getAverageUnsubscribeRate()
        {
            return avgUnsubRate;
        }

        /**
         * @return Target subscribe rate per day per success send
         */
        public double getTargetSubRate()
        {
            return targetSubRate;
        }

        /**
         * @return Average open rate per success send
         */
        public double getOpenRate()
        {
            return openRate;
        }

        /**
         * @return Average click rate per success send
         */
        public double getClickRate()
        {
            return clickRate;
        }
    }

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        // "stats" is kept out here so the nested object can go into its own Stats instance below.
        populateObjectFromJson(this, result, true, "visibility", "stats", "modules");

        // A new Stats is built on every load, so values from an earlier load never carry over. If
        // "stats" is missing or is not an object, getJSONObject throws JSONException. Stats is
        // then left blank with every value at 0.0, while the top-level fields keep what the first
        // fill set.
        stats = new Stats();
        populateObjectFromJson(stats, result.getJSONObject("stats"), true);
    }

    /**
     * @return the String id of the list
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the name of the list
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the rating of the list
     */
    public double getListRating()
    {
        return listRating;
    }

    /**
     * @return the stats associated with this list
     */
    public Stats getStats()
    {
        // Null until loadFromJson has run.
        return stats;
    }

    /**
     * @return the web id of the list
     */
    public int getWebId()
    {
        return webId;
    }

    /**
     * @return the date that the list was created
     */
    public Date getDateCreated()
    {
        return dateCreated;
    }

    /**
     * @return the emailTypeOption
     */
    public boolean hasEmailTypeOption()
    {
        return emailTypeOption;
    }

    /**
     * @return the useAwesomebar
     */
    public boolean isUseAwesomebar()
    {
        return useAwesomebar;
    }

    /**
     * @return the default from name for new campaigns created with this list
     */
    public String getDefaultFromName()
    {
        return defaultFromName;
    }

    /**
     * @return Default from email for new campaigns created with this list
     */
    public String getDefaultFromEmail()
    {
        return defaultFromEmail;
    }

    /**
     * @return default subject line for new campaigns created with this list
     */
    public String getDefaultSubject()
    {
        return defaultSubject;
    }

    /**
     * @return the short version of the subscribe form for this list
     */
    public String getSubscribeUrlShort()
    {
        return subscribeUrlShort;
    }

    /**
     * @return the long version of the subscribe form for this list
     */
    public String getSubscribeUrlLong()
    {
        return subscribeUrlLong;
    }

    /**
     * @return the email address people can send their own content to for this list to be included in future campaigns
     */
    public String getBeamerAddress()
    {
        return beamerAddress;
    }

    /**
     * @return The default language for this lists forms
     */
    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    /**
     * @return Member count since send
     */
    public int getMemberCountSinceSend()
    {
        return memberCountSinceSend;
    }

    /**
     * @return Unsubscribe count since send
     */
    public int getUnsubscribeCountSinceSend()
    {
        return unsubscribeCountSinceSend;
    }

    /**
     * @return Cleaned count since send
     */
    public int getCleanedCountSinceSend()
    {
        return cleanedCountSinceSend;
    }
}
