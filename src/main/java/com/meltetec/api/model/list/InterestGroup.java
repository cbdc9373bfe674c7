package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InterestGroup extends GenericJsonConverter
{
    public enum FormField
    {
        CHECKBOXES,
        RADIO,
        DROPDOWN,
        HIDDEN
    }

    private int id;
    private String name;
    private FormField formField;
    private List<GroupOption> options;
    private int displayOrder;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        // These three names are kept out of the generic fill because they are set by hand below
        // from "groups", "form_field" and "display_order".
        populateObjectFromJson(this, result, true, "groups", "formField", "displayOrder");

        // Without a "groups" key, options stays null rather than empty.
        if (result.has("groups"))
            options = extractObjectsFromArray(GroupOption.class, result.getJSONArray("groups"));
        // Upper-casing with Locale.US keeps the match independent of the device locale, such as
        // Turkish, where "i" does not become "I". A value that names no FormField throws
        // IllegalArgumentException, not JSONException.
        if (result.has("form_field"))
            formField = FormField.valueOf(result.getString("form_field").toUpperCase(Locale.US));
        // Set to -1 when the key is missing or cannot be read as a number.
        displayOrder = result.optInt("display_order", -1);
    }

    /**
     * @return Unique id on the current list for this grouping
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return Grouping Name as displayed
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return Type of field for this Grouping
     */
    public FormField getFormField()
    {
        return formField;
    }

    /**
     * @return The actual groups that appear as options
     */
    public List<GroupOption> getOptions()
    {
        return options;
    }

    /**
     * @return Controls the order of Groupings in the displayed UI. If missing, then -1.
     */
    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public static class GroupOption extends GenericJsonConverter
    {
        private String bit;
        private String name;
        private String displayOrder;
        private int subscribers;

        /**
         * @return What bit represents this option - this is counting from 1; so Groups[0]['bit'] = 1, Groups[1]['bit'] = 2 ... and Groups[30]['bit'] = 31
         */
        public String getBit()
        {
            return bit;
        }

        /**
         * @return The name of the option
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return Controls the order of Groups in the displayed UI.
         */
        public String getDisplayOrder()
        {
            return displayOrder;
        }

        /**
         * @return Number of subscribers with this group specified
         */
        public int getSubscribers()
        {
            return subscribers;
        }
    }
}
