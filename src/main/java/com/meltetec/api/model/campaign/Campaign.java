/*
 * Holds one campaign record read from a JSON object by loadFromJson and exposes it through public
 * fields and getters. loadFromJson first fills fields through the inherited
 * populateObjectFromJson, skipping a list of keys, and then sets those values itself: status,
 * type, type options, segment options, analytics, tracking flags, send time, the stats summary and
 * the social card. The nested summary and social card objects are handed to the CampaignStats and
 * SocialCard loaders. Some getters return the same field under two names.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.Constants;
import com.meltetec.api.model.GenericJsonConverter;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single Campaign definition.
 */
public class Campaign extends GenericJsonConverter {
    public String id;
    public int webId;
    public String listId;
    public int folderId;
    public int templateId;
    public String contentType;
    /**
     * Stays null when the JSON type string matches none of the names mapped in loadFromJson.
     */
    public Type type;
    public Status status;
    public String title;
    public String fromName;
    public String fromEmail;
    public String toName;
    public String subject;
    public Date createTime;
    public Date sendTime;
    public Date contentUpdatedTime;
    public String archiveUrl;
    public String archiveUrlLong;
    public int emailsSent;
    public boolean inlineCss;
    public boolean htmlClicks;
    public boolean textClicks;
    public boolean opens;
    public boolean analytics;
    public String analyticsTag;
    public boolean authenticate;
    public boolean ecomm360;
    public boolean autoFooter;
    public boolean autoTweet;
    public String autoFbPost;
    public boolean timewarp;
    public String timewarpSchedule;
    public String parentId;
    public String segmentText;
    public JSONObject segmentOpts;
    /**
     * Null when the JSON has no type_opts array; otherwise holds one string per array element, in
     * order.
     */
    public String[] typeOpts;
    /**
     * Null when the JSON has no summary or its summary reads as "[]".
     */
    public CampaignStats summary;
    public int testsSent;
    public int testsRemain;
    public int commentsTotal;
    public int commentsUnread;
    public boolean isChild;
    /**
     * Null when social_card is absent or JSON null.
     */
    public SocialCard socialCard;
    
    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // The excluded names cover values that the steps below set by hand, plus children, which
        // the Automation subclass reads itself.
        populateObjectFromJson(this, json, true,
            "status",
            "typeOpts",
            "analytics",
            "segmentOpts",
            "tracking",
            "sendTime",
            "type",
            "summary",
            "socialCard",
            "children");
        
        // An absent or empty status leaves the field unchanged. Otherwise the text is upper-cased
        // with Locale.US so that, for example, "sent" maps to SENT; a value that matches no
        // constant makes Status.valueOf throw IllegalArgumentException.
        if (json.has("status") && json.getString("status").length() > 0) {
            status = Status.valueOf(json.getString("status").toUpperCase(Locale.US));
        }
        
        // getString throws JSONException when "type" is missing, so every campaign JSON must carry
        // it. Matching is exact and case-sensitive: "absplit" becomes AB_SPLIT and "plaintext"
        // becomes PLAIN_TEXT, while an unknown string leaves type unchanged.
        String typeName = json.getString("type");
        if (typeName.equals("absplit")) {
            type = Type.AB_SPLIT;
        } else if (typeName.equals("auto")) {
            type = Type.AUTO;
        } else if (typeName.equals("inspection")) {
            type = Type.INSPECTION;
        } else if (typeName.equals("plaintext")) {
            type = Type.PLAIN_TEXT;
        } else if (typeName.equals("regular")) {
            type = Type.REGULAR;
        } else if (typeName.equals("rss")) {
            type = Type.RSS;
        } else if (typeName.equals("automation")) {
            type = Type.AUTOMATION;
        }
        
        // optJSONArray returns null when the key is missing or holds no array, and typeOpts then
        // keeps its earlier value.
        JSONArray typeOptsArray = json.optJSONArray("type_opts");
        if (typeOptsArray != null) {
            int len = typeOptsArray.length();
            typeOpts = new String[len];
            for (int i = 0; i < len; i++) {
                typeOpts[i] = typeOptsArray.getString(i);
            }
        }
        
        segmentOpts = json.optJSONObject("segment_opts");
        
        // This overwrites any analytics value set by the generic load. It becomes true only for
        // the exact string "google"; a missing key or any other text gives false.
        String analytics = json.optString("analytics");
        if (analytics != null && analytics.equals("google")) {
            this.analytics = true;
        } else {
            this.analytics = false;
        }
        
        // Tracking flags come from a nested object but are copied onto this same object, so they
        // fill fields such as opens or htmlClicks.
        JSONObject tracking = json.optJSONObject("tracking");
        if (tracking != null)
            populateObjectFromJson(this, tracking, true);
        
        try {
            sendTime = Constants.TIME_FMT.parse(json.optString("send_time"));
        } catch (ParseException e) {
            // leave sendTime unset when missing or unparseable
        }
        
        // Both calls throw JSONException when the summary value cannot be read as the types they
        // ask for.
        if (json.has("summary") && !json.getString("summary").equals("[]")) {
            summary = new CampaignStats();
            summary.loadFromJson(json.getJSONObject("summary"));
        }
        
        // isNull is true both for a missing key and for JSON null, so either case leaves
        // socialCard null.
        if (!json.isNull("social_card")) {
            socialCard = new SocialCard();
            socialCard.loadFromJson(json.getJSONObject("social_card"));
        }
    }

    /**
     * Built from the lowercase API names in loadFromJson, not by valueOf.
     */
    public enum Type {
        REGULAR, PLAIN_TEXT, AB_SPLIT, RSS, INSPECTION, AUTO, AUTOMATION
    }

    /**
     * Parsed with valueOf on the upper-cased JSON text.
     */
    public enum Status {
        SENT, SENDING, SCHEDULE, PAUSED, SAVE
    }

    public String getId() {
        return id;
    }
    
    public String getListId() {
        return listId;
    }
    
    public String getTitle() {
        return title;
    }
    
    public int getEmailsSent() {
        return emailsSent;
    }
    
    public Date getSendTime() { return sendTime; }
    
    public int getWebId() {
        return webId;
    }
    
    public int getFolderId() {
        return folderId;
    }
    
    public int getTemplateId() {
        return templateId;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public Type getType() {
        return type;
    }
    
    public Status getStatus() {
        return status;
    }
    
    public String getFromName() {
        return fromName;
    }
    
    public String getFromEmail() {
        return fromEmail;
    }
    
    public String getToName() {
        return toName;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public Date getCreateTime() {
        return createTime;
    }
    
    public Date getContentUpdatedTime() {
        return contentUpdatedTime;
    }
    
    public String getArchiveUrl() {
        return archiveUrl;
    }
    
    public boolean isInlineCss() {
        return inlineCss;
    }
    
    /**
     * True only when the JSON analytics value was exactly "google".
     */
    public boolean isAnalytics() {
        return analytics;
    }
    
    public String getAnalyticsTag() {
        return analyticsTag;
    }
    
    /**
     * Returns the same field as isAuthenticate.
     */
    public boolean isEmailAuthenticationEnabled() {
        return authenticate;
    }
    
    public boolean isEcomm360() {
        return ecomm360;
    }
    
    public boolean isAutoTweet() {
        return autoTweet;
    }
    
    public String getAutoFbPost() {
        return autoFbPost;
    }
    
    public boolean isAutoFooter() {
        return autoFooter;
    }
    
    public boolean isTimewarp() {
        return timewarp;
    }
    
    public String getTimewarpSchedule() {
        return timewarpSchedule;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public boolean isHtmlClickTrackingEnabled() {
        return htmlClicks;
    }
    
    public boolean isTextClicksTrackingEnabled() {
        return textClicks;
    }
    
    public boolean isOpenTrackingEnabled() {
        return opens;
    }

    public String getSegmentText() {
        return segmentText;
    }

    public JSONObject getSegmentOpts() {
        return segmentOpts;
    }

    public String[] getTypeOpts() {
        return typeOpts;
    }

    /**
     * True only when segment options exist and hold at least one key.
     */
    public boolean isUsingSegment() {
        return segmentOpts != null && segmentOpts.length() > 0;
    }

    /**
     * Returns the same object as getSummary, or null when the JSON gave no usable summary.
     */
    public CampaignStats getCampaignStats() {
        return summary;
    }

    public boolean isAuthenticate() {
        return authenticate;
    }

    public boolean isHtmlClicks() {
        return htmlClicks;
    }

    public boolean isTextClicks() {
        return textClicks;
    }

    public boolean isOpens() {
        return opens;
    }

    public CampaignStats getSummary() {
        return summary;
    }

    public boolean isChild() {
        return isChild;
    }

    public int getTestsSent() {
        return testsSent;
    }

    public int getTestRemain() {
        return testsRemain;
    }

    public int getCommentsTotal() {
        return commentsTotal;
    }

    public int getCommentsUnread() {
        return commentsUnread;
    }

    public SocialCard getSocialCard() {
        return socialCard;
    }
}
