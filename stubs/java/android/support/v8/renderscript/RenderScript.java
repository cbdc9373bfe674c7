/*
 * Stand-in for the support RenderScript library (android.support.v8.renderscript), which no
 * registry serves and which has no runtime under Robolectric. This small replacement does the
 * work in plain Java: ScriptIntrinsicBlur really blurs the pixels of the bitmap.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
