package com.meltetec.chimpadeedoo;

import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Text;

public class PreferencesUtils {
    public static Text getText(String name, String json) {
        Text text = Serializer.fromJson(json, Text.class);
        if (text == null) {
            text = new Text(name, "", -1, "monospace");
        }
        return text;
    }
}
