package com.meltetec.chimpadeedoo.model;

/**
 * A legacy screen text (title, content or button), stored as JSON in the default preferences.
 */
public class Text {
    /**
     * The preference key it is stored under, in lower case.
     */
    public String name;

    public String text;

    /**
     * ARGB.
     */
    public int color;

    /**
     * A font family name, e.g. "monospace".
     */
    public String font;

    public Text(String name, String text, int color, String font) {
        this.name = name;
        this.text = text;
        this.color = color;
        this.font = font;
    }
}
