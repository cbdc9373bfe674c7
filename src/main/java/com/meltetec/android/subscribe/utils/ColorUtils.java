/*
 * Converts color ints with or without an alpha byte to opaque Android colors and to "#RRGGBB"
 * text, and checks hex strings typed as colors.
 */
package com.meltetec.android.subscribe.utils;

public class ColorUtils {
    /**
     * The shift is done in int arithmetic, giving 0xFF000000, which is negative and widens to a
     * long with its upper 40 bits set; removeAlphaMask therefore keeps only the low 24 bits.
     */
    private static final long alphaMask = 0xFFFFFFFF << 24;
    private static final long removeAlphaMask = ~alphaMask;

    public static int toAndroidColorCode(int otherColorCode) {
        long androidColorCode;
        // A color with any alpha bits is kept as is; 0x123456 has none and becomes 0xFF123456,
        // fully opaque.
        if ((otherColorCode & alphaMask) != 0) {
            androidColorCode = otherColorCode;
        } else {
            androidColorCode = otherColorCode | alphaMask;
        }

        return (int) androidColorCode;
    }

    public static String toString(int androidColorInt) {
        // Uses %S to capitalize
        // The .replace() turns the space padding into leading zeroes
        int removedAlpha;
        if ((androidColorInt & alphaMask) != 0) {
            removedAlpha = (int) (androidColorInt & removeAlphaMask);
        } else {
            removedAlpha = androidColorInt;
        }
        // For 0xFF00FF00 the alpha is stripped to 0x00FF00, toHexString gives "ff00", and padding
        // and uppercasing give "#00FF00".
        return ("#" + String.format("%6S", Integer.toHexString(removedAlpha)).replace(" ", "0"));
    }

    public static boolean isValidHexInput(String colorCode) {
        return colorCode.matches("#?[0-9a-fA-F]{0,6}");
    }

    public static boolean isValidColorCode(String colorCode) {
        return colorCode.matches("#?[0-9a-fA-F]{6}+");
    }
}
