/*
 * Holds one merge field of a list as parsed from JSON by Gson, with each field tied to its JSON
 * key by @SerializedName. Each field has a default that stays in place when its key is absent.
 * Options nests the per-type settings found under "options", and Type turns the raw "type" string
 * into an enum constant through getTypeEnum. MergeFieldsResponse carries a list of these objects,
 * and every type here implements Serializable so instances can be handed around whole.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MergeField implements Serializable {
    @SerializedName("merge_id")
    private int mMergeId;

    @SerializedName("tag")
    private String mTag = "";

    @SerializedName("name")
    private String mName = "";

    /**
     * Raw type string as the server sent it; getTypeEnum converts it on each call rather than
     * caching, so a later setType takes effect at once.
     */
    @SerializedName("type")
    private String mType = "";

    @SerializedName("required")
    private boolean mRequired;

    @SerializedName("default_value")
    private String mDefaultValue = "";

    @SerializedName("public")
    private boolean mPublic;

    @SerializedName("display_order")
    private int mDisplayOrder;

    /**
     * Starts as an empty Options rather than null, so getOptions().getChoices() works on a field
     * whose JSON had no "options" key.
     */
    @SerializedName("options")
    private Options mOptions = new Options();

    @SerializedName("help_text")
    private String mHelpText = "";

    @SerializedName("list_id")
    private String mListId = "";

    public int getMergeId() {
        return mMergeId;
    }

    public void setMergeId(int mergeId) {
        this.mMergeId = mergeId;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public void setPublic(boolean isPublic) {
        this.mPublic = isPublic;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.mDisplayOrder = displayOrder;
    }

    public Options getOptions() {
        return mOptions;
    }

    public void setOptions(Options options) {
        this.mOptions = options;
    }

    public String getHelpText() {
        return mHelpText;
    }

    public void setHelpText(String helpText) {
        this.mHelpText = helpText;
    }

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        this.mListId = listId;
    }

    /**
     * Throws IllegalArgumentException when mType matches no Type server value, and that includes
     * the default empty string; for example "imageurl" yields IMAGE_URL while "image_url" throws.
     */
    public Type getTypeEnum() {
        return Type.fromServerValue(mType);
    }

    public static class Options implements Serializable {
        @SerializedName("default_country")
        private int mDefaultCountry;

        @SerializedName("phone_format")
        private String mPhoneFormat = "";

        @SerializedName("date_format")
        private String mDateFormat = "";

        /**
         * Starts empty so a missing "choices" key gives a zero-length list; the getter returns
         * this same list object, so edits through it change this Options.
         */
        @SerializedName("choices")
        private List<String> mChoices = new ArrayList<String>();

        @SerializedName("size")
        private int mSize;

        public int getDefaultCountry() {
            return mDefaultCountry;
        }

        public void setDefaultCountry(int defaultCountry) {
            this.mDefaultCountry = defaultCountry;
        }

        public String getPhoneFormat() {
            return mPhoneFormat;
        }

        public void setPhoneFormat(String phoneFormat) {
            this.mPhoneFormat = phoneFormat;
        }

        public String getDateFormat() {
            return mDateFormat;
        }

        public void setDateFormat(String dateFormat) {
            this.mDateFormat = dateFormat;
        }

        public List<String> getChoices() {
            return mChoices;
        }

        public void setChoices(List<String> choices) {
            this.mChoices = choices;
        }

        public int getSize() {
            return mSize;
        }

        public void setSize(int size) {
            this.mSize = size;
        }
    }

    /**
     * Each constant is paired with the exact lowercase string the server uses, which can differ
     * from the Java name, as IMAGE_URL does with "imageurl".
     */
    public static enum Type {
        TEXT("text"),
        NUMBER("number"),
        RADIO("radio"),
        DROPDOWN("dropdown"),
        DATE("date"),
        ADDRESS("address"),
        PHONE("phone"),
        URL("url"),
        IMAGE_URL("imageurl"),
        ZIP("zip"),
        BIRTHDAY("birthday");


        private String mServerValue;

        Type(String serverValue) {
            mServerValue = serverValue;
        }

        /**
         * Linear scan over values() using exact, case-sensitive equals; a null argument never
         * matches because equals(null) is false, so it also ends in the exception.
         */
        public static Type fromServerValue(String serverValue) {
            for (Type type : Type.values()) {
                if (type.getServerValue().equals(serverValue)) {
                    return type;
                }
            }
            throw new IllegalArgumentException();
        }

        public String getServerValue() {
            return mServerValue;
        }
    }
}
