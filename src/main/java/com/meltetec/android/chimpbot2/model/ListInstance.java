/*
 * Holds one list record and its nested Contact, CampaignDefaults and Stats objects in the shape
 * Gson maps to and from JSON. Each field's key comes from its @SerializedName string, not from the
 * Java name, so fields can be renamed but the strings must match the payload. Every reference
 * field except mNotifyOnUnsubscribe starts non-null (empty text, an empty list or a fresh nested
 * object), so a record whose JSON leaves a key out still returns usable values. The accessors only
 * read or replace fields, with no checks and no copies. All four classes implement Serializable,
 * so an instance can go through Java serialization, which succeeds only while every object it
 * references is serializable too.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListInstance implements Serializable {

    /**
     * Empty text rather than null until Gson or setId fills it, so a freshly constructed instance
     * has an empty id rather than none.
     */
    @SerializedName("id")
    private String mId = "";

    @SerializedName("name")
    private String mName = "";

    /**
     * Starts as an empty Contact so getContact() is non-null even when the JSON has no contact
     * key; calling setContact(null) gives up that guarantee.
     */
    @SerializedName("contact")
    private Contact mContact = new Contact();

    @SerializedName("permission_reminder")
    private String mPermissionReminder = "";

    /**
     * A primitive, so a missing key reads as false, the same as an explicit false.
     */
    @SerializedName("use_archive_bar")
    private boolean mUseArchiveBar;

    @SerializedName("campaign_defaults")
    private CampaignDefaults mCampaignDefaults = new CampaignDefaults();

    @SerializedName("notify_on_subscribe")
    private String mNotifyOnSubscribe = "";

    /**
     * Has no initializer, so it stays null when the key is absent, and getNotifyOnUnsubscribe()
     * can return null where the other strings in this class return empty text.
     */
    @SerializedName("notify_on_unsubscribe")
    private String mNotifyOnUnsubscribe;

    /**
     * Kept as the raw JSON string; nothing in this class parses it, so callers do any date
     * conversion and must cope with the empty default.
     */
    @SerializedName("date_created")
    private String mDateCreated = "";

    /**
     * A missing key leaves 0, which cannot be told apart from a reported rating of 0.
     */
    @SerializedName("list_rating")
    private int mListRating;

    @SerializedName("email_type_option")
    private boolean mEmailTypeOption;

    @SerializedName("subscribe_url_short")
    private String mSubscribeUrlShort = "";

    @SerializedName("subscribe_url_long")
    private String mSubscribeUrlLong = "";

    @SerializedName("beamer_address")
    private String mBeamerAddress = "";

    @SerializedName("visibility")
    private String mVisibility = "";

    /**
     * Starts as an empty ArrayList so callers can iterate without a null check.
     */
    @SerializedName("modules")
    private List<String> mModules = new ArrayList<>();

    /**
     * Starts as a fresh Stats whose numeric fields are all zero, so getStats() needs no null check
     * unless setStats(null) is called.
     */
    @SerializedName("stats")
    private Stats mStats = new Stats();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Contact getContact() {
        return mContact;
    }

    /**
     * Stores the caller's object by reference, so later changes made through either reference are
     * seen by both.
     */
    public void setContact(Contact contact) {
        mContact = contact;
    }

    public String getPermissionReminder() {
        return mPermissionReminder;
    }

    public void setPermissionReminder(String permissionReminder) {
        mPermissionReminder = permissionReminder;
    }

    public boolean isUseArchiveBar() {
        return mUseArchiveBar;
    }

    public void setUseArchiveBar(boolean useArchiveBar) {
        mUseArchiveBar = useArchiveBar;
    }

    public CampaignDefaults getCampaignDefaults() {
        return mCampaignDefaults;
    }

    public void setCampaignDefaults(CampaignDefaults campaignDefaults) {
        mCampaignDefaults = campaignDefaults;
    }

    public String getNotifyOnSubscribe() {
        return mNotifyOnSubscribe;
    }

    public void setNotifyOnSubscribe(String notifyOnSubscribe) {
        mNotifyOnSubscribe = notifyOnSubscribe;
    }

    /**
     * The only getter in ListInstance that can return null without a setter having stored null
     * first.
     */
    public String getNotifyOnUnsubscribe() {
        return mNotifyOnUnsubscribe;
    }

    public void setNotifyOnUnsubscribe(String notifyOnUnsubscribe) {
        mNotifyOnUnsubscribe = notifyOnUnsubscribe;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public int getListRating() {
        return mListRating;
    }

    public void setListRating(int listRating) {
        mListRating = listRating;
    }

    public boolean isEmailTypeOption() {
        return mEmailTypeOption;
    }

    public void setEmailTypeOption(boolean emailTypeOption) {
        mEmailTypeOption = emailTypeOption;
    }

    public String getSubscribeUrlShort() {
        return mSubscribeUrlShort;
    }

    public void setSubscribeUrlShort(String subscribeUrlShort) {
        mSubscribeUrlShort = subscribeUrlShort;
    }

    public String getSubscribeUrlLong() {
        return mSubscribeUrlLong;
    }

    public void setSubscribeUrlLong(String subscribeUrlLong) {
        mSubscribeUrlLong = subscribeUrlLong;
    }

    public String getBeamerAddress() {
        return mBeamerAddress;
    }

    public void setBeamerAddress(String beamerAddress) {
        mBeamerAddress = beamerAddress;
    }

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String visibility) {
        mVisibility = visibility;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing items through the result
     * changes this instance.
     */
    public List<String> getModules() {
        return mModules;
    }

    /**
     * Keeps the given list by reference; Java serialization of this instance then works only if
     * that list is serializable, as ArrayList is.
     */
    public void setModules(List<String> modules) {
        mModules = modules;
    }

    public Stats getStats() {
        return mStats;
    }

    public void setStats(Stats stats) {
        mStats = stats;
    }

    /**
     * Mirrors the JSON contact object with eight strings that all start empty. It implements
     * Serializable because ListInstance holds one in a non-transient field, and Java serialization
     * fails on any field whose object is not serializable.
     */
    public static class Contact implements Serializable {

        @SerializedName("company")
        private String mCompany = "";

        @SerializedName("address1")
        private String mAddress1 = "";

        @SerializedName("address2")
        private String mAddress2 = "";

        @SerializedName("city")
        private String mCity = "";

        @SerializedName("state")
        private String mState = "";

        @SerializedName("zip")
        private String mZip = "";

        @SerializedName("country")
        private String mCountry = "";

        @SerializedName("phone")
        private String mPhone = "";

        public String getCompany() {
            return mCompany;
        }

        public void setCompany(String company) {
            mCompany = company;
        }

        public String getAddress1() {
            return mAddress1;
        }

        public void setAddress1(String address1) {
            mAddress1 = address1;
        }

        public String getAddress2() {
            return mAddress2;
        }

        public void setAddress2(String address2) {
            mAddress2 = address2;
        }

        public String getCity() {
            return mCity;
        }

        public void setCity(String city) {
            mCity = city;
        }

        public String getState() {
            return mState;
        }

        public void setState(String state) {
            mState = state;
        }

        public String getZip() {
            return mZip;
        }

        public void setZip(String zip) {
            mZip = zip;
        }

        public String getCountry() {
            return mCountry;
        }

        public void setCountry(String country) {
            mCountry = country;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }
    }

    /**
     * Read from the campaign_defaults object; its four strings start empty, so a getter here
     * yields null only after a setter, or the JSON itself, supplies null.
     */
    public static class CampaignDefaults implements Serializable {

        @SerializedName("from_name")
        private String mFromName = "";

        @SerializedName("from_email")
        private String mFromEmail = "";

        @SerializedName("subject")
        private String mSubject = "";

        @SerializedName("language")
        private String mLanguage = "";

        public String getFromName() {
            return mFromName;
        }

        public void setFromName(String fromName) {
            mFromName = fromName;
        }

        public String getFromEmail() {
            return mFromEmail;
        }

        public void setFromEmail(String fromEmail) {
            mFromEmail = fromEmail;
        }

        public String getSubject() {
            return mSubject;
        }

        public void setSubject(String subject) {
            mSubject = subject;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public void setLanguage(String language) {
            mLanguage = language;
        }
    }

    /**
     * Summary numbers from the stats key. Counts are int and rates are double primitives, so any
     * key the JSON leaves out reads as 0 or 0.0 and looks the same as a reported zero;
     * MemberRequest.Stats instead uses boxed Doubles, where null means absent.
     */
    public static class Stats implements Serializable {

        @SerializedName("member_count")
        private int mMemberCount;

        /**
         * The Java name differs from its key, unsubscribe_count; only the annotation decides the
         * mapping, so search for the key string, not the field name, when tracing this value.
         */
        @SerializedName("unsubscribe_count")
        private int mUnsubscribedCount;

        @SerializedName("cleaned_count")
        private int mCleanedCount;

        @SerializedName("member_count_since_send")
        private int mMemberCountSinceSend;

        @SerializedName("unsubscribe_count_since_send")
        private int mUnsubscribeCountSinceSend;

        @SerializedName("cleaned_count_since_send")
        private int mCleanedCountSinceSend;

        @SerializedName("campaign_count")
        private int mCampaignCount;

        /**
         * A raw string like the other date fields here, empty until a value arrives.
         */
        @SerializedName("campaign_last_sent")
        private String mCampaignLastSent = "";

        @SerializedName("merge_field_count")
        private int mMergeFieldCount;

        /**
         * Each rate is stored exactly as the JSON number, with no scaling or rounding in this
         * class, so any conversion to a percentage happens in the caller.
         */
        @SerializedName("avg_sub_rate")
        private double mAvgSubRate;

        @SerializedName("avg_unsub_rate")
        private double mAvgUnsubRate;

        @SerializedName("target_sub_rate")
        private double mTargetSubRate;

        @SerializedName("open_rate")
        private double mOpenRate;

        @SerializedName("click_rate")
        private double mClickRate;

        @SerializedName("last_sub_date")
        private String mLastSubDate = "";

        @SerializedName("last_unsub_date")
        private String mLastUnsubDate = "";

        public int getMemberCount() {
            return mMemberCount;
        }

        public void setMemberCount(int memberCount) {
            mMemberCount = memberCount;
        }

        public int getUnsubscribedCount() {
            return mUnsubscribedCount;
        }

        public void setUnsubscribedCount(int unsubscribedCount) {
            mUnsubscribedCount = unsubscribedCount;
        }

        public int getCleanedCount() {
            return mCleanedCount;
        }

        public void setCleanedCount(int cleanedCount) {
            mCleanedCount = cleanedCount;
        }

        public int getMemberCountSinceSend() {
            return mMemberCountSinceSend;
        }

        public void setMemberCountSinceSend(int memberCountSinceSend) {
            mMemberCountSinceSend = memberCountSinceSend;
        }

        public int getUnsubscribeCountSinceSend() {
            return mUnsubscribeCountSinceSend;
        }

        public void setUnsubscribeCountSinceSend(int unsubscribeCountSinceSend) {
            mUnsubscribeCountSinceSend = unsubscribeCountSinceSend;
        }

        public int getCleanedCountSinceSend() {
            return mCleanedCountSinceSend;
        }

        public void setCleanedCountSinceSend(int cleanedCountSinceSend) {
            mCleanedCountSinceSend = cleanedCountSinceSend;
        }

        public int getCampaignCount() {
            return mCampaignCount;
        }

        public void setCampaignCount(int campaignCount) {
            mCampaignCount = campaignCount;
        }

        public String getCampaignLastSent() {
            return mCampaignLastSent;
        }

        public void setCampaignLastSent(String campaignLastSent) {
            mCampaignLastSent = campaignLastSent;
        }

        public int getMergeFieldCount() {
            return mMergeFieldCount;
        }

        public void setMergeFieldCount(int mergeFieldCount) {
            mMergeFieldCount = mergeFieldCount;
        }

        public double getAvgSubRate() {
            return mAvgSubRate;
        }

        public void setAvgSubRate(double avgSubRate) {
            mAvgSubRate = avgSubRate;
        }

        public double getAvgUnsubRate() {
            return mAvgUnsubRate;
        }

        public void setAvgUnsubRate(double avgUnsubRate) {
            mAvgUnsubRate = avgUnsubRate;
        }

        public double getTargetSubRate() {
            return mTargetSubRate;
        }

        public void setTargetSubRate(double targetSubRate) {
            mTargetSubRate = targetSubRate;
        }

        public double getOpenRate() {
            return mOpenRate;
        }

        public void setOpenRate(double openRate) {
            mOpenRate = openRate;
        }

        public double getClickRate() {
            return mClickRate;
        }

        public void setClickRate(double clickRate) {
            mClickRate = clickRate;
        }

        public String getLastSubDate() {
            return mLastSubDate;
        }

        public void setLastSubDate(String lastSubDate) {
            mLastSubDate = lastSubDate;
        }

        public String getLastUnsubDate() {
            return mLastUnsubDate;
        }

        public void setLastUnsubDate(String lastUnsubDate) {
            mLastUnsubDate = lastUnsubDate;
        }
    }
}
