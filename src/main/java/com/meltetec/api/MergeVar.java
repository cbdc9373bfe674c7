/*
 * Holds one merge field variable of a list, filled from a JSON object by loadFromJson and read
 * back through getters; the builder's listMergeVars refers to this type.
 */
package com.meltetec.api;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a merge field variable of a MailChimp list.
 */
public class MergeVar extends GenericJsonConverter {

    /**
     * loadFromJson upper-cases the JSON field_type and matches it to these names, so a value with
     * no matching constant makes valueOf throw IllegalArgumentException.
     */
    public enum MergeFieldType {
        TEXT, NUMBER, RADIO, DROPDOWN, DATE,
        ADDRESS, PHONE, URL, IMAGEURL, ZIP, BIRTHDAY, EMAIL
    }

    private int id;
    private String tag;
    private String name;
    private boolean req;
    private MergeFieldType fieldType;
    private boolean isPublic;
    private boolean show;
    private int order;
    private List<String> choices;
    private String defaultValue;
    private String helptext;
    private String size;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired(){
        return req;
    }

    public MergeFieldType getFieldType() {
        return fieldType;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isShown() {
        return show;
    }

    public int getOrder() {
        return order;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getHelptext() {
        return helptext;
    }

    public String getSize() {
        return size;
    }

    public String getTag() {
        return tag;
    }

    public List<String> getChoices() {
        return choices;
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // The four names passed after true are read by hand below, since "public" and "default"
        // are Java keywords and the other two need conversion.
        populateObjectFromJson(this, json, true, "fieldType", "public", "default", "choices");

        // When the key is absent, the current value is kept as the fallback.
        this.isPublic = json.optBoolean("public", this.isPublic);
        this.defaultValue = json.optString("default", this.defaultValue);


        // getString throws JSONException if field_type is missing; Locale.US keeps the
        // upper-casing independent of the device locale, so "imageurl" becomes IMAGEURL.
        this.fieldType = MergeFieldType.valueOf(json.getString("field_type").toUpperCase(Locale.US));

        // Without a choices key the list is left as it was, null on a new object.
        if (json.has("choices")) {
            this.choices = new ArrayList<String>();
            JSONArray array = json.getJSONArray("choices");
            for (int i = 0; i < array.length(); i++) {
                this.choices.add(array.getString(i));
            }
        }


    }
}
