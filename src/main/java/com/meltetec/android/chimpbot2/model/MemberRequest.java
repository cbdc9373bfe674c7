/*
 * Carries one member record in the shape Gson maps to and from JSON, with nested Stats, Location
 * and LastNote objects and a Status enum for the status string. No top-level field has an
 * initializer, and numbers and flags are boxed (Integer, Double, Boolean), so any key that is
 * absent stays null rather than becoming 0 or false. When Gson writes an instance with its default
 * settings it leaves null fields out, so a request built with a few setters sends only those keys.
 * getStatusEnum turns the stored status string into a Status on demand and throws for any string
 * the enum does not list.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * POJO object for members
 */
public class MemberRequest {

    @SerializedName("id")
    private String mId;

    @SerializedName("email_address")
    private String mEmailAddress;

    @SerializedName("unique_email_id")
    private String mUniqueEmailId;

    @SerializedName("email_type")
    private String mEmailType;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("status_if_new")
    private String mStatusIfNew;

    /**
     * Values are typed Object so each merge field can take any JSON type; when Gson reads into
     * Object it produces strings, Doubles, Booleans, lists or maps, so a whole number such as 5
     * comes back as 5.0.
     */
    @SerializedName("merge_fields")
    private Map<String, Object> mMergeFields;

    @SerializedName("interests")
    private Map<String, Boolean> mInterests;

    @SerializedName("stats")
    private Stats mStats;

    @SerializedName("ip_signup")
    private String mIpSignup;

    @SerializedName("timestamp_signup")
    private String mTimestampSignup;

    @SerializedName("ip_opt")
    private String mIpOpt;

    @SerializedName("timestamp_opt")
    private String mTimestampOpt;

    /**
     * Boxed so an unset rating stays null and, under Gson's default settings, is omitted from
     * written JSON instead of being sent as 0.
     */
    @SerializedName("member_rating")
    private Integer mMemberRating;

    @SerializedName("last_changed")
    private String mLastChanged;

    @SerializedName("language")
    private String mLanguage;

    /**
     * Boxed for the same reason: null means not given, as opposed to an explicit false.
     */
    @SerializedName("vip")
    private Boolean mVip;

    @SerializedName("email_client")
    private String mEmailClient;

    @SerializedName("location")
    private Location mLocation;

    @SerializedName("last_note")
    private LastNote mLastNote;

    @SerializedName("list_id")
    private String mListId;

    /**
     * Links each constant to the exact lowercase string used in the JSON status field, converting
     * both ways through getServerValue and fromServerValue.
     */
    public enum Status {
        SUBSCRIBED("subscribed"),
        UNSUBSCRIBED("unsubscribed"),
        CLEANED("cleaned"),
        PENDING("pending");

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private String mServerValue;
        Status(String serverValue) {
            mServerValue = serverValue;
        }

        /**
         * Scans the four constants in declaration order and returns the exact, case-sensitive
         * match, so "Subscribed" does not match SUBSCRIBED. Any other string throws
         * IllegalArgumentException carrying that string as its message; null matches nothing
         * because equals(null) is false, so it throws too.
         */
        public static Status fromServerValue(String serverValue) {
            for (Status type : Status.values()) {
                if (type.getServerValue().equals(serverValue)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(serverValue);
        }

        public String getServerValue() {
            return mServerValue;
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getUniqueEmailId() {
        return mUniqueEmailId;
    }

    public void setUniqueEmailId(String uniqueEmailId) {
        mUniqueEmailId = uniqueEmailId;
    }

    public String getEmailType() {
        return mEmailType;
    }

    public void setEmailType(String emailType) {
        mEmailType = emailType;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatusIfNew() {
        return mStatusIfNew;
    }

    public void setStatusIfNew(String statusIfNew) {
        mStatusIfNew = statusIfNew;
    }

    /**
     * Returns the stored map itself, not a copy, so edits through the result change this request;
     * it is null until set or decoded.
     */
    public Map<String, Object> getMergeFields() {
        return mMergeFields;
    }

    public void setMergeFields(Map<String, Object> mergeFields) {
        mMergeFields = mergeFields;
    }

    public Map<String, Boolean> getInterests() {
        return mInterests;
    }

    public void setInterests(Map<String, Boolean> interests) {
        mInterests = interests;
    }

    public Stats getStats() {
        return mStats;
    }

    public void setStats(Stats stats) {
        mStats = stats;
    }

    public String getIpSignup() {
        return mIpSignup;
    }

    public void setIpSignup(String ipSignup) {
        mIpSignup = ipSignup;
    }

    public String getTimestampSignup() {
        return mTimestampSignup;
    }

    public void setTimestampSignup(String timestampSignup) {
        mTimestampSignup = timestampSignup;
    }

    public String getIpOpt() {
        return mIpOpt;
    }

    public void setIpOpt(String ipOpt) {
        mIpOpt = ipOpt;
    }

    public String getTimestampOpt() {
        return mTimestampOpt;
    }

    public void setTimestampOpt(String timestampOpt) {
        mTimestampOpt = timestampOpt;
    }

    public Integer getMemberRating() {
        return mMemberRating;
    }

    public void setMemberRating(Integer memberRating) {
        mMemberRating = memberRating;
    }

    public String getLastChanged() {
        return mLastChanged;
    }

    public void setLastChanged(String lastChanged) {
        mLastChanged = lastChanged;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public Boolean getVip() {
        return mVip;
    }

    public void setVip(Boolean vip) {
        mVip = vip;
    }

    public String getEmailClient() {
        return mEmailClient;
    }

    public void setEmailClient(String emailClient) {
        mEmailClient = emailClient;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public LastNote getLastNote() {
        return mLastNote;
    }

    public void setLastNote(LastNote lastNote) {
        mLastNote = lastNote;
    }

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        mListId = listId;
    }

    /**
     * Converts on every call instead of caching, so it follows the latest setStatus; it throws
     * IllegalArgumentException while mStatus is null, which it is until set or decoded, or when it
     * holds a value none of the four constants use.
     */
    public Status getStatusEnum() {
        return Status.fromServerValue(mStatus);
    }

    /**
     * Per-member averages kept as boxed Doubles that stay null when the JSON omits them. It shares
     * the simple name Stats with ListInstance.Stats, whose primitives default to 0, so code using
     * both must qualify the names.
     */
    public static class Stats {

        @SerializedName("avg_open_rate")
        private Double mAvgOpenRate;

        @SerializedName("avg_click_rate")
        private Double mAvgClickRate;

        public Double getAvgOpenRate() {
            return mAvgOpenRate;
        }

        public void setAvgOpenRate(Double avgOpenRate) {
            mAvgOpenRate = avgOpenRate;
        }

        public Double getAvgClickRate() {
            return mAvgClickRate;
        }

        public void setAvgClickRate(Double avgClickRate) {
            mAvgClickRate = avgClickRate;
        }

    }

    /**
     * The coordinates and the two offsets are boxed and stay null when absent, while mCountryCode
     * and mTimezone start as empty text, so only those two getters are free of null unless a
     * setter stores one.
     */
    public static class Location {

        @SerializedName("latitude")
        private Double mLatitude;

        @SerializedName("longitude")
        private Double mLongitude;

        @SerializedName("gmtoff")
        private Integer mGmtoff;

        @SerializedName("dstoff")
        private Integer mDstoff;

        @SerializedName("country_code")
        private String mCountryCode = "";

        @SerializedName("timezone")
        private String mTimezone = "";

        public Double getLatitude() {
            return mLatitude;
        }

        public void setLatitude(Double latitude) {
            mLatitude = latitude;
        }

        public Double getLongitude() {
            return mLongitude;
        }

        public void setLongitude(Double longitude) {
            mLongitude = longitude;
        }

        public Integer getGmtoff() {
            return mGmtoff;
        }

        public void setGmtoff(Integer gmtoff) {
            mGmtoff = gmtoff;
        }

        public Integer getDstoff() {
            return mDstoff;
        }

        public void setDstoff(Integer dstoff) {
            mDstoff = dstoff;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        public void setCountryCode(String countryCode) {
            mCountryCode = countryCode;
        }

        public String getTimezone() {
            return mTimezone;
        }

        public void setTimezone(String timezone) {
            mTimezone = timezone;
        }
    }

    /**
     * mNoteId is a boxed Integer that stays null when absent, while the three strings start as
     * empty text.
     */
    public static class LastNote {

        @SerializedName("note_id")
        private Integer mNoteId;

        @SerializedName("created_at")
        private String mCreatedAt = "";

        @SerializedName("created_by")
        private String mCreatedBy = "";

        @SerializedName("note")
        private String mNote = "";

        public Integer getNoteId() {
            return mNoteId;
        }

        public void setNoteId(Integer noteId) {
            mNoteId = noteId;
        }

        public String getCreatedAt() {
            return mCreatedAt;
        }

        public void setCreatedAt(String createdAt) {
            mCreatedAt = createdAt;
        }

        public String getCreatedBy() {
            return mCreatedBy;
        }

        public void setCreatedBy(String createdBy) {
            mCreatedBy = createdBy;
        }

        public String getNote() {
            return mNote;
        }

        public void setNote(String note) {
            mNote = note;
        }
    }

}
