package com.meltetec.chimpadeedoo.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.meltetec.api.MergeField;

import java.lang.reflect.Type;

/**
 * JSON of the legacy data: stored subscriptions, texts, merge vars and interest groups. It reads
 * what a plain Gson wrote, except that a merge field's value always comes back as a String: a
 * primitive as its text, anything else (such as the GROUPINGS object) as its JSON.
 */
public class Serializer {
    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(MergeField.class, new MergeFieldDeserializer())
            .create();

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    /**
     * Null for null json, e.g. a preference that was never set.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return sGson.fromJson(json, cls);
    }

    private static class MergeFieldDeserializer implements JsonDeserializer<MergeField> {
        @Override
        public MergeField deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            JsonElement value = object.get("value");
            String valueText = null;
            if (value != null && value.isJsonPrimitive()) {
                valueText = value.getAsString();
            } else if (value != null && !value.isJsonNull()) {
                valueText = value.toString();
            }
            return new MergeField(object.get("key").getAsString(), valueText);
        }
    }
}
