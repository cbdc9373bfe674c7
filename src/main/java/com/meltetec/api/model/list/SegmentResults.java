package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the saved and static segments of a list. Each list is read by hand from the "saved" and
 * "static" arrays.
 */
public class SegmentResults extends GenericJsonConverter
{
    public static class SegmentOptions extends GenericJsonConverter
    {
        String savedSegmentId;
        String match;
        JSONObject conditions;

        @Override
        public void loadFromJson(JSONObject result) throws JSONException
        {
            populateObjectFromJson(this, result, true, "conditions");

            // Null when "conditions" is missing or is not an object. The conditions are kept as
            // raw JSON and are not parsed further.
            conditions = result.optJSONObject("conditions");
        }

        /**
         * @return The unique identifier of an existing saved segment (required for updates of saved segments)
         */
        public String getSavedSegmentId()
        {
            return savedSegmentId;
        }

        /**
         * @return Can be set to "any" or "all" to determine if any or all of the conditions should apply
         */
        public String getMatch()
        {
            return match;
        }

        /**
         * @return The conditions of the segment
         */
        public JSONObject getConditions()
        {
            return conditions;
        }
    }

    /**
     * This is not the same type as MemberInfo.StaticSegment, which shares the package but has a
     * single added date instead of these three dates.
     */
    public static class StaticSegment extends GenericJsonConverter
    {
        private int id;
        private String name;
        private Date createdDate;
        private Date lastUpdate;
        private Date lastReset;

        /**
         * @return The id for the static segment
         */
        public int getId()
        {
            return id;
        }

        /**
         * @return The name of the static segment
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return The date created for the static segment
         */
        public Date getCreatedDate()
        {
            return createdDate;
        }

        /**
         * @return The date last updated for the static segment
         */
        public Date getLastUpdate()
        {
            return lastUpdate;
        }

        /**
         * @return The date the static segment was last reset.
         */
        public Date getLastReset()
        {
            return lastReset;
        }
    }

    public static class SavedSegment extends GenericJsonConverter
    {
        private int id;
        private String name;
        private SegmentOptions segmentOpts;
        private String segmentText;
        private Date createdDate;
        private Date lastUpdate;

        @Override
        public void loadFromJson(JSONObject result) throws JSONException
        {
            // The exclusion names the field segmentOpts, while the JSON key read below is
            // "segment_opts".
            populateObjectFromJson(this, result, true, "segmentOpts");

            // A missing key or JSON null leaves segmentOpts null. A value that is present but not
            // an object makes getJSONObject throw JSONException.
            if (!result.isNull("segment_opts"))
            {
                // A new SegmentOptions is built on each load and reads its own fields through its
                // override.
                segmentOpts = new SegmentOptions();
                segmentOpts.loadFromJson(result.getJSONObject("segment_opts"));
            }
        }

        /**
         * @return The id for the saved segment
         */
        public int getId()
        {
            return id;
        }

        /**
         * @return The name of the saved segment
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the boolean matching setting and the list of saved segment conditions
         */
        public SegmentOptions getSegmentOpts()
        {
            return segmentOpts;
        }

        /**
         * @return a human-readable version of the saved search's conditions
         */
        public String getSegmentText()
        {
            return segmentText;
        }

        /**
         * @return The date created for the saved segment
         */
        public Date getCreatedDate()
        {
            return createdDate;
        }

        /**
         * @return The date last updated for the saved segment
         */
        public Date getLastUpdate()
        {
            return lastUpdate;
        }
    }

    private List<SavedSegment> savedSegments;
    private List<StaticSegment> staticSegments;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        populateObjectFromJson(this, result, true, "saved", "static");

        // Either list stays null, not empty, when its key is missing or JSON null, despite the
        // "may be blank" wording on the getters.
        if (!result.isNull("saved"))
        {
            savedSegments = extractObjectsFromArray(SavedSegment.class, result.getJSONArray("saved"));
        }
        if (!result.isNull("static"))
        {
            staticSegments = extractObjectsFromArray(StaticSegment.class, result.getJSONArray("static"));
        }
    }

    /**
     * @return A list of Saved Segment structs, one for each Saved Search on the list (may be blank)
     */
    public List<SavedSegment> getSavedSegments()
    {
        return savedSegments;
    }

    /**
     * @return A list of Static Segment structs, one for each Static Segment on the list (may be blank)
     */
    public List<StaticSegment> getStaticSegments()
    {
        return staticSegments;
    }
}
