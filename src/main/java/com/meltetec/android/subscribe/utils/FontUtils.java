/*
 * Builds a one-time, in-memory catalogue of the font files under the app's fonts asset folder,
 * grouped by family name and indexed by Typeface style, and encodes text style choices as compact
 * description strings. loadFonts must run before any lookup, because every getter reads
 * sTypefacesMap or sFontFamiliesArray, and both stay null until then. A description is one style
 * digit (0 to 3), then one underline digit, then the family name. toFontDescription writes it, and
 * the parse helpers, isBold, isItalic, isUnderline and getTypefaceFromFontDescription read it
 * back.
 */
package com.meltetec.android.subscribe.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FontUtils {

    private static final String TAG = "FontUtils";

    /**
     * Size of each family's array, with one slot per Typeface style value: NORMAL 0, BOLD 1,
     * ITALIC 2 and BOLD_ITALIC 3.
     */
    private static final int NUM_STYLES = 4;
    private static final int SUFFIX_LENGTH = 4; // ".ttf".length()

    /**
     * Maps a family name to its four style slots, where a null slot means no file of that style
     * was found. After loading, every family kept here has a NORMAL face.
     */
    private static HashMap<String, Typeface[]> sTypefacesMap;
    /**
     * Sorted keys of sTypefacesMap, filled once at the end of loadFonts.
     */
    private static String[] sFontFamiliesArray;

    public static void loadFonts(Context context) {

        // Loading happens only on the first call; later calls return at once, whatever Context
        // they pass.
        if (sTypefacesMap == null) {
            sTypefacesMap = new HashMap<String, Typeface[]>();

            String[] paths;
            try {
                paths = context.getAssets().list("fonts");
            } catch (IOException e) {
                Log.e(TAG, "Error loading fonts.");
                // An unreadable asset folder leaves an empty map and, further down, an empty
                // family array rather than null.
                paths = new String[0];
            }

            for (String path : paths) {
                Typeface typeface = TypefaceUtils.load(context.getAssets(), "fonts/" + path);
                if (typeface != null) {

                    int style = typeface.getStyle();

                    // The family name comes from the file name. For example,
                    // "OpenSans-BoldItalic.ttf" loses its four-character extension and its hyphen
                    // to give "OpenSansBoldItalic", splits into Open, Sans, Bold and Italic, drops
                    // the style words and becomes "Open Sans".
                    String fontFamily = path.substring(0, path.length() - SUFFIX_LENGTH);
                    fontFamily = fontFamily.replace("-", "");
                    // Splits before an uppercase letter that follows a non-uppercase character,
                    // and before an uppercase letter followed by a lowercase one, so a run of
                    // capitals stays together; neither split fires at the start.
                    String camelCaseTokenizer = "(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])";
                    String[] tokens = fontFamily.split(camelCaseTokenizer);
                    fontFamily = "";
                    for (String t : tokens) {
                        if (!(t.toLowerCase().equals("bold") |
                            t.toLowerCase().equals("italic") |
                            t.toLowerCase().equals("regular"))) {
                            fontFamily += t + " ";
                        }
                    }
                    // Removes the trailing space added after the last kept token.
                    fontFamily = fontFamily.substring(0, fontFamily.length() - 1);

                    // On API 23+ Open Sans Semibold is registered as the normal style.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fontFamily.equals("Open Sans Semibold")) {
                        style = Typeface.NORMAL;
                    }

                    // Typeface[] with style indexes.
                    Typeface[] fileToTypefaceArray = sTypefacesMap.get(fontFamily);
                    if (fileToTypefaceArray == null) {
                        fileToTypefaceArray = new Typeface[NUM_STYLES];
                        sTypefacesMap.put(fontFamily, fileToTypefaceArray);
                    }
                    // The style reported by the loaded Typeface picks the slot, so a later file
                    // with the same family and style replaces an earlier one.
                    fileToTypefaceArray[style] = typeface;
                }
            }

            // strip out all the font families that don't have a normal font file
            final Iterator it = sTypefacesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Typeface[] faces = (Typeface[]) pair.getValue();
                // Dropping families without a NORMAL face means getTypefaceFromFontFamily never
                // returns null for any listed family.
                if (faces[Typeface.NORMAL] == null) {
                    it.remove();
                }
            }

            Set<String> fontFamiliesSet = sTypefacesMap.keySet();
            sFontFamiliesArray = fontFamiliesSet.toArray(new String[fontFamiliesSet.size()]);
            Arrays.sort(sFontFamiliesArray);
        }

    }

    /**
     * Example: ("Open Sans", true, true, false) gives style 1 + 2 = 3 and yields "30Open Sans".
     */
    public static String toFontDescription(String fontFamily, boolean bold,
                                           boolean italic, boolean underline) {

        String description = Integer.toString(parseStyleFromFlags(bold, italic));
        description += (underline) ? "1" : "0";
        description += fontFamily;

        return description;
    }

    public static Typeface getTypefaceFromFontDescription(String fontDescription) {
        String fontFamily = getFontFamily(fontDescription);
        int style = parseStyleFromFontDescription(fontDescription);
        // Returns null when the family has no file for that style; the family itself must be a
        // loaded key.
        return sTypefacesMap.get(fontFamily)[style];
    }

    public static Typeface getTypefaceFromFontFamily(String fontFamily) {
        return sTypefacesMap.get(fontFamily)[Typeface.NORMAL];
    }

    public static Boolean isTypefaceAvailable(String fontFamily, boolean bold, boolean italic) {
        int style = parseStyleFromFlags(bold, italic);
        // fontFamily must be a loaded family, since get returns null for a missing key.
        return sTypefacesMap.get(fontFamily)[style] != null;
    }

    public static String[] getFontFamilyArray() {
        return sFontFamiliesArray;
    }

    public static String getFontFamily(String fontDescription) {
        // Takes everything after the two leading digits, so a family name may contain any
        // characters.
        return fontDescription.substring(2, fontDescription.length());
    }

    public static boolean isBold(String fontDescription) {
        int style = parseStyleFromFontDescription(fontDescription);
        return (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC);
    }

    public static boolean isItalic(String fontDescription) {
        int style = parseStyleFromFontDescription(fontDescription);
        return (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC);
    }

    public static boolean isUnderline(String fontDescription) {
        int underline = parseUnderlineFromFontDescription(fontDescription);
        return (underline == 1);
    }

    private static int parseStyleFromFontDescription(String fontDescription) {
        String styleSegment = fontDescription.substring(0, 1);
        // Reads a single character, so the styles it handles are 0 to 3, as written by
        // parseStyleFromFlags.
        return Integer.parseInt(styleSegment);
    }

    private static int parseUnderlineFromFontDescription(String fontDescription) {
        String underlineSegment =  fontDescription.substring(1, 2);
        return Integer.parseInt(underlineSegment);
    }

    /**
     * Adding the flag values gives the Typeface style constants: 0 plain, 1 bold, 2 italic and 3
     * both.
     */
    private static int parseStyleFromFlags(boolean bold, boolean italic) {
        int style = 0;
        if (bold) {
            style += Typeface.BOLD;
        }
        if (italic) {
            style += Typeface.ITALIC;
        }

        return style;
    }

}
