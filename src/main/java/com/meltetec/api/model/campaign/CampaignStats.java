/*
 * Holds a campaign's aggregate report counters and derives rates and counts from them.
 * loadFromJson fills the flat counters through the inherited loader and builds the nested parts by
 * hand: one optional ABSplitStats object and optional lists of TimeWarpStats and TimeSeries, each
 * element loaded through extractObjectsFromArray. getOpenRate, getClickRate and getUnopened
 * combine emailsSent, the unique counts and the two bounce counts. TimeSeries keeps its timestamp
 * as text and converts it on request with the shared formatter.
 */
package com.meltetec.api.model.campaign;

import android.util.Log;

import com.meltetec.api.model.GenericJsonConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignStats extends GenericJsonConverter {
    private int syntaxErrors;
    private int hardBounces;
    private int softBounces;
    private int unsubscribes;
    private int abuseReports;
    private int forwards;
    private int forwardsOpens;
    private int opens;
    private int uniqueOpens;
    private int clicks;
    private int uniqueClicks;
    private int usersWhoClicked;
    private int emailsSent;
    private int facebookLikes;
    private int uniqueLikes;
    private int recipientLikes;
    private Date lastClick;
    private Date lastOpen;
    private ABSplitStats absplit;
    private List<TimeWarpStats> timewarp;
    private List<TimeSeries> timeseries;

    /**
     * One shared parser for every TimeSeries timestamp. The digits in ":00:00" are literal text
     * rather than pattern letters, so a timestamp parses only if its minutes and seconds read
     * exactly 00:00.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
                    "y-M-d H:00:00", Locale.US);
    
    static {
        // Parsed timestamps are read as GMT, whatever the device's default zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // absplit, timewarp and timeseries are kept out of generic loading. Each is built below
        // only when present (absplit only as an object); otherwise it stays null.
        populateObjectFromJson(this, json, true, "absplit", "timewarp",
                        "timeseries");
        // optJSONObject returns null when absplit is missing or holds something other than an
        // object, so absplit stays null and isABSplitCampaign reports false.
        if (json.optJSONObject("absplit") != null) {
            absplit = new ABSplitStats();
            absplit.loadFromJson(json.getJSONObject("absplit"));
        }
        // getJSONArray throws JSONException when the key holds something other than an array.
        if (json.has("timewarp")) {
            timewarp = extractObjectsFromArray(TimeWarpStats.class,
                            json.getJSONArray("timewarp"));
        }
        if (json.has("timeseries")) {
            timeseries = extractObjectsFromArray(TimeSeries.class,
                            json.getJSONArray("timeseries"));
        }
    }

    /**
     * Unique opens divided by delivered mail, as a fraction rather than a percentage: with 1000
     * sent, 30 hard and 20 soft bounces, and 380 unique opens, the result is 380 / 950 = 0.4.
     * Float division gives NaN or Infinity instead of throwing when nothing was delivered.
     */
    public float getOpenRate() {
        return getUniqueOpens() / (float)(emailsSent - getBounces());
    }
    
    /**
     * Unlike the open rate, bounces are not subtracted: 50 unique clicks out of 1000 sent gives
     * 0.05. A zero emailsSent gives NaN or Infinity.
     */
    public float getClickRate() {
        return getUniqueClicks() / (float)emailsSent;
    }

    public int getSyntaxErrors() {
        return syntaxErrors;
    }

    public int getHardBounces() {
        return hardBounces;
    }

    public int getSoftBounces() {
        return softBounces;
    }

    /**
     * Hard and soft bounces added together; both rates and getUnopened use this total.
     */
    public int getBounces() {
        return hardBounces + softBounces;
    }

    public int getUnsubscribes() {
        return unsubscribes;
    }

    public int getAbuseReports() {
        return abuseReports;
    }

    public int getForwards() {
        return forwards;
    }

    public int getForwardsOpens() {
        return forwardsOpens;
    }

    public int getOpens() {
        return opens;
    }

    /**
     * Using the numbers above: 1000 - 380 - 50 = 570.
     */
    public int getUnopened() {
        return emailsSent - uniqueOpens - getBounces();
    }

    public int getUniqueOpens() {
        return uniqueOpens;
    }
    
    public Date getLastOpen() {
        return lastOpen;
    }

    public int getClicks() {
        return clicks;
    }

    public int getUniqueClicks() {
        return uniqueClicks;
    }
    
    public Date getLastClick() {
        return lastClick;
    }

    public int getUsersWhoClicked() {
        return usersWhoClicked;
    }
    
    public int getEmailsSent() {
        return emailsSent;
    }

    public int getFacebookLikes() {
        return facebookLikes;
    }

    public int getUniqueLikes() {
        return uniqueLikes;
    }

    public int getRecipientLikes() {
        return recipientLikes;
    }
    
    public ABSplitStats getAbsplit() {
        return absplit;
    }
    
    public List<TimeWarpStats> getTimewarp() {
        return timewarp;
    }
    
    public List<TimeSeries> getTimeseries() {
        return timeseries;
    }
    
    /**
     * True only when the JSON carried an absplit object.
     */
    public boolean isABSplitCampaign() {
        return absplit != null;
    }
    
    /**
     * Per-variant A and B counters; it has no loader of its own and relies on the inherited
     * loadFromJson.
     */
    public static class ABSplitStats extends GenericJsonConverter {
        private int bouncesA;
        private int bouncesB;
        private int forwardsA;
        private int forwardsB;
        private int abuseReportsA;
        private int abuseReportsB;
        private int unsubsA;
        private int unsubsB;
        private int recipientsClickA;
        private int recipientsClickB;
        private int forwardOpensA;
        private int forwardOpensB;
        private int opensA;
        private int opensB;
        private int lastOpenA;
        private int lastOpenB;
        private int uniqueOpensA;
        private int uniqueOpensB;
        
        public int getBouncesA() {
            return bouncesA;
        }

        public int getBouncesB() {
            return bouncesB;
        }

        public int getForwardsA() {
            return forwardsA;
        }

        public int getForwardsB() {
            return forwardsB;
        }

        public int getAbuseReportsA() {
            return abuseReportsA;
        }

        public int getAbuseReportsB() {
            return abuseReportsB;
        }

        public int getUnsubsA() {
            return unsubsA;
        }

        public int getUnsubsB() {
            return unsubsB;
        }

        public int getRecipientsClickA() {
            return recipientsClickA;
        }

        public int getRecipientsClickB() {
            return recipientsClickB;
        }

        public int getForwardOpensA() {
            return forwardOpensA;
        }

        public int getForwardOpensB() {
            return forwardOpensB;
        }

        public int getOpensA() {
            return opensA;
        }

        public int getOpensB() {
            return opensB;
        }

        public int getLastOpenA() {
            return lastOpenA;
        }

        public int getLastOpenB() {
            return lastOpenB;
        }

        public int getUniqueOpensA() {
            return uniqueOpensA;
        }

        public int getUniqueOpensB() {
            return uniqueOpensB;
        }
    }
    
    /**
     * One entry per element of the timewarp array, loaded by the inherited loader.
     */
    public static class TimeWarpStats extends GenericJsonConverter {
        private int opens;
        private int uniqueOpens;
        private Date lastOpen;
        private int clicks;
        private Date lastClick;
        private int bounces;
        private int uniqueBounces;
        private int total;
        private int sent;

        public int getOpens() {
            return opens;
        }

        public int getUniqueOpens() {
            return uniqueOpens;
        }

        public Date getLastOpen() {
            return lastOpen;
        }

        public int getClicks() {
            return clicks;
        }

        public Date getLastClick() {
            return lastClick;
        }

        public int getBounces() {
            return bounces;
        }

        public int getUniqueBounces() {
            return uniqueBounces;
        }
        
        public int getTotal() {
            return total;
        }
        
        public int getSent() {
            return sent;
        }
    }
    
    /**
     * One entry per element of the timeseries array; the timestamp stays text until
     * getTimestampAsDate converts it.
     */
    public static class TimeSeries extends GenericJsonConverter {
        private String timestamp;
        private int emailsSent;
        private int uniqueOpens;
        private int recipientsClick;

        public String getTimestamp() {
            return timestamp;
        }

        public int getEmailsSent() {
            return emailsSent;
        }

        public int getUniqueOpens() {
            return uniqueOpens;
        }

        public int getRecipientsClick() {
            return recipientsClick;
        }
        
        /**
         * Parses with the shared hour-precision GMT formatter. On a ParseException it logs the
         * error and returns null rather than throwing.
         */
        public Date getTimestampAsDate() {
            Date result;
            try {
                result = formatter.parse(timestamp);
            } catch (ParseException e) {
                Log.e("MailChimpAPI", "Unable to parse date: " + e.toString());
                result = null;
            }
            return result;
        }
    }
}
