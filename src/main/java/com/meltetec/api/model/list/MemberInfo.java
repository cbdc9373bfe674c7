package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full record for one list member. Merge tags, status, static segments, notes, lists and clients
 * are parsed by hand, and the remaining fields come from the generic fill.
 */
public class MemberInfo extends GenericJsonConverter
{
    public static class Note extends GenericJsonConverter
    {
        private int id;
        private String note;
        private Date created;
        private Date updated;
        private String createdByName;

        /**
         * @return The note's id
         */
        public int getId()
        {
            return id;
        }

        /**
         * @return The actual text of the note
         */
        public String getNote()
        {
            return note;
        }

        /**
         * @return The date the note was created
         */
        public Date getCreated()
        {
            return created;
        }

        /**
         * @return The date the note was last updated
         */
        public Date getUpdated()
        {
            return updated;
        }

        /**
         * @return The name of the one who created the note
         */
        public String getCreatedByName()
        {
            return createdByName;
        }
    }

    /**
     * This is not the same type as SegmentResults.StaticSegment, which shares the package but has
     * created, updated and reset dates instead of a single added date.
     */
    public static class StaticSegment extends GenericJsonConverter
    {
        private int id;
        private String name;
        private Date added;

        /**
         * @return The date the member was added to the static segment
         */
        public Date getAdded()
        {
            return added;
        }

        /**
         * @return The static segment's id
         */
        public int getId()
        {
            return id;
        }

        /**
         * @return The static segment name
         */
        public String getName()
        {
            return name;
        }
    }

    public enum MemberStatus
    {
        PENDING,
        SUBSCRIBED,
        UNSUBSCRIBED,
        CLEANED
    }

    private String id;
    private String email;
    private String emailType;
    private Map<String, String> merges;
    private MemberStatus status;
    private Date timestamp;
    private String ipSignup;
    private String timestampSignup;
    private String ipOpt;
    private String timestampOpt;
    private int memberRating;
    private String campaignId;
    private String listId;
    private String listName;
    private String[][] lists;
    private String[][] clients;
    private String language;
    private boolean isGmonkey;
    private List<StaticSegment> staticSegments;
    private List<Note> notes;
    private int webId;
    private String euid;
    private int leid;
    private String infoChanged;

    @Override
    public void loadFromJson(JSONObject jsonObject) throws JSONException
    {
        // These names are kept out of the generic fill. Merges, status, static segments, notes,
        // lists and clients are read by hand below.
        populateObjectFromJson(this, jsonObject, false, "merges", "status", "geo", "staticSegments", "notes", "lists", "clients");

        // Every load builds a new map, so tags from an earlier load do not survive. If "merges" is
        // missing, getJSONObject throws JSONException after the generic fill has already set other
        // fields, and merges is left as an empty map.
        merges = new HashMap<>();
        JSONObject mergesObject = jsonObject.getJSONObject("merges");
        // The key order from the JSON is not kept, since HashMap has no defined order.
        Iterator<String> iter = mergesObject.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            String value = mergesObject.getString(key);
            merges.put(key, value);
        }

        // A missing "status" throws JSONException, and a value outside MemberStatus throws
        // IllegalArgumentException. Locale.US keeps the upper-casing stable under locales where
        // "i" does not become "I".
        status = MemberStatus.valueOf(jsonObject.getString("status").toUpperCase(Locale.US));

        // When their keys are absent, staticSegments and notes stay null rather than empty.
        if (jsonObject.has("static_segments"))
            staticSegments = extractObjectsFromArray(StaticSegment.class, jsonObject.getJSONArray("static_segments"));

        if (jsonObject.has("notes"))
            notes = extractObjectsFromArray(Note.class, jsonObject.getJSONArray("notes"));

        // Each key of the "lists" and "clients" objects becomes a {key, value} row; when either is
        // absent or not an object it stays null.
        lists = pairs(jsonObject.optJSONObject("lists"));
        clients = pairs(jsonObject.optJSONObject("clients"));
    }

    private static String[][] pairs(JSONObject json) throws JSONException
    {
        if (json == null)
            return null;
        String[][] pairs = new String[json.length()][];
        Iterator<String> iter = json.keys();
        for (int i = 0; iter.hasNext(); i++)
        {
            String key = iter.next();
            pairs[i] = new String[] {key, json.getString(key)};
        }
        return pairs;
    }

    /**
     * @return The id of this member
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return The unique id for the email address
     */
    public String getEuid()
    {
        return euid;
    }

    /**
     * @return int unique id for the email address
     */
    public int getLeid()
    {
        return leid;
    }

    /**
     * @return The subscriber's first (given) name
     */
    public String getFirstName()
    {
        // Throws NullPointerException if called before loadFromJson, because merges is only
        // created there. Returns null when the tag is not set.
        return merges.get("FNAME");
    }

    /**
     * @return The subscriber's last (family) name
     */
    public String getLastName()
    {
        return merges.get("LNAME");
    }

    /**
     * @return The subscriber's full name
     */
    public String getFullName()
    {
        final String fname = getFirstName();
        final String lname = getLastName();
        // A missing part counts as empty and the result is trimmed. So a first name "Ann" with no
        // last name gives "Ann", and with neither set the result is an empty string.
        return ((fname == null ? "" : fname) + " " + (lname == null ? "" : lname)).trim();
    }

    /**
     * @return The email address associated with this member
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * @return The type of email this member asked to get ('html', 'text' or 'mobile' - defaults to 'html')
     */
    public String getEmailType()
    {
        return emailType;
    }

    /**
     * @return A key=>value map of all the merge tags that are set for this member - FNAME, LNAME will have values according to getFirstName(), getLastName(), the rest are totally optional.
     */
    public Map<String, String> getMerges()
    {
        // Returns the live map, so any change made through it also changes what getFirstName and
        // getLastName return.
        return merges;
    }

    /**
     * @return The subscription status for this email address ('pending', 'subscribed', 'unsubscribed', 'cleaned')
     * @see MemberStatus
     */
    public MemberStatus getStatus()
    {
        return status;
    }

    /**
     * @return The last date this member's info was updated (or unsubscribed date if the member unsubscribed manually)
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * @return The IP Address the request to signup originated from
     */
    public String getIpSignup()
    {
        return ipSignup;
    }

    /**
     * @return The GMT timestamp the request to signup originated from
     */
    public String getTimestampSignup()
    {
        return timestampSignup;
    }

    /**
     * @return The IP Address the subscriber used to confirm their opt-in status
     */
    public String getIpOpt()
    {
        return ipOpt;
    }

    /**
     * @return The GMT timestamp the email recipient confirmed their opt-in status
     */
    public String getTimestampOpt()
    {
        return timestampOpt;
    }

    /**
     * @return The star rating for this email address (one of 1, 2, 3, 4, 5)
     */
    public int getMemberRating()
    {
        return memberRating;
    }

    /**
     * @return If from a campaign that used conversion tracking, the Id used for conversion tracking
     */
    public String getCampaignId()
    {
        return campaignId;
    }

    /**
     * @return The lists this member is subscribed to with mailing list id a 0, and the status of the subscription (subscribed, pending, unsubscribed) as a 1 : <tt>array(list_id => member_status)</tt>
     */
    public String[][] getLists()
    {
        return lists;
    }

    /**
     * @return The timestamp when this member's info was last changed
     */
    public String getInfoChanged()
    {
        return infoChanged;
    }

    /**
     * @return The web id of this member
     */
    public int getWebId()
    {
        return webId;
    }

    /**
     * @return the list id for this member
     */
    public String getListId()
    {
        return listId;
    }

    /**
     * @return the list name for this member
     */
    public String getListName()
    {
        return listName;
    }

    /**
     * @return The contact's language
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * @return whether this is a Gmonkey account
     */
    public boolean isGmonkey()
    {
        return isGmonkey;
    }

    /**
     * @return The contact's email client
     */
    public String[][] getClients()
    {
        return clients;
    }

    /**
     * @return The static segments that the MemberInfo belongs to
     */
    public List<StaticSegment> getStaticSegments()
    {
        return staticSegments;
    }

    /**
     * @return The member notes
     */
    public List<Note> getNotes()
    {
        return notes;
    }
}
