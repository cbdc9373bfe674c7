/*
 * Parses a Text from JSON; if parsing gives null, it returns an empty white monospace Text with
 * the given name.
 */
package com.meltetec.chimpadeedoo;

import android.graphics.Color;

import com.meltetec.chimpadeedoo.data.Serializer;
import com.meltetec.chimpadeedoo.model.Text;

public class PreferencesUtils {
    public static Text getText(String name, String json) {
        Text text = Serializer.fromJson(json, Text.class);
        if (text == null) {
            text = new Text(name, "", Color.WHITE, "monospace");
        }
        return text;
    }
}
