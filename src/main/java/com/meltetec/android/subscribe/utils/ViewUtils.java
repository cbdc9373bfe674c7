/*
 * Helpers for screen geometry, unit conversion, dialog styling, immersive full-screen mode,
 * positioned hint toasts, keyboard hiding and run-time view IDs. getWindowMeasurements,
 * getStatusBarHeight and showHint all read window geometry from the decor view's visible display
 * frame. Orientation, by contrast, is judged from the pixel width and height in the display
 * metrics. The dialog helpers take resources from the dialog's own Context, and generateViewId
 * keeps one process-wide counter shared by all callers.
 */
package com.meltetec.android.subscribe.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetec.android.subscribe.controller.CubicBezierInterpolator;
import com.meltetec.android.subscribe.view.SeparatorView;
import com.meltetec.chimpadeedoo.R;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    /**
     * Pairs each orientation with its Configuration constant, so getOrientation can return a plain
     * int.
     */
    public enum Orientation {

        PORTRAIT(Configuration.ORIENTATION_PORTRAIT),
        LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE);

        int mId;

        Orientation(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

    }

    /**
     * Next ID that generateViewId will hand out; it starts at 1 and stays within 1 to 0x00FFFFFF.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static final float FULL_ALPHA = 1.0f;
    public static final float NO_ALPHA = 0.0f;

    public static final String ELLIPSIS = "\u2026";
    public static final String EN_DASH = "\u2013";

    /**
     * Converts dp to px.
     * @param context The activity Context.
     * @param dp The dp to convert to px.
     * @return The px.
     */
    public static float dpToPx(Context context, float dp) {
        // Scales by the display density; for example, 16dp on a density-2.0 screen gives 32px.
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );

        return px;
    }

    /**
     * Creates a {@link CubicBezierInterpolator} with our standard curve. For use with
     * {@link ViewPropertyAnimator#setInterpolator(TimeInterpolator)}.
     * @return The new CubicBezier interpolator.
     */
    public static CubicBezierInterpolator createBezierInterpolator() {
        return new CubicBezierInterpolator(.2f, 0, 0, .99f);
    }

    /**
     * Creates a {@link CubicBezierInterpolator} with the reverse of our standard curve.
     * See {@link #createBezierInterpolator()}.
     * @return The new CubicBezier interpolator.
     */
    public static CubicBezierInterpolator createReverseBezierInterpolator() {
        return new CubicBezierInterpolator(1, 0, .8f, 1);
    }

    public static Rect getWindowMeasurements(Context c) {
        Rect rect = null;
        // Only an Activity has a window to measure, so any other Context yields null.
        if (c instanceof Activity) {
            Activity a = (Activity) c;
            rect = new Rect();
            Window w = a.getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(rect);
        }

        return rect;
    }

    public static void setupGenericDialogLayout(Dialog dialog) {
        Context context = dialog.getContext();
        // Width comes from the dialog_width dimension, truncated to whole pixels, and height wraps
        // the content.
        int width = (int) context.getResources().getDimension(R.dimen.dialog_width);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        // The visible frame starts below the status bar, so its top edge equals the bar's height.
        return rect.top;
    }

    public static boolean isPortrait(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels < dm.heightPixels;
    }

    public static int getOrientation(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A square display counts as landscape, because only a width strictly less than the height
        // is portrait; isPortrait uses the same test.
        int orientation = (dm.widthPixels < dm.heightPixels)
                ? Orientation.PORTRAIT.getId()
                : Orientation.LANDSCAPE.getId();

        return orientation;
    }

    public static void setupImmersiveMode(final View decorView) {
        setupImmersiveFlags(decorView);
        // The listener reapplies the flags on every system UI visibility change, so the mode is
        // restored whenever the bars reappear.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setupImmersiveFlags(decorView);
            }
        });
    }

    public static void showHint(Context context, View view, int textId) {
        Rect measurements = ViewUtils.getWindowMeasurements(context);

        // Shows nothing for a non-Activity Context or a textId of -1.
        if (measurements != null && textId != -1) {
            int[] coords = new int[2];
            view.getLocationInWindow(coords);
            int top = measurements.top;
            int right = measurements.right;
            int yOffset = (int) context.getResources().getDimension(R.dimen.hint_vertical_offset);
            // With RIGHT gravity, the x offset runs from the window's right edge to the view's
            // centre. For example, right 1080, view left 900 and width 100 give 1080 - 900 - 50 =
            // 130.
            coords[0] = right - coords[0] - view.getWidth() / 2;
            // Places the toast just below the view, raised by the hint offset. For example, view
            // top 300, frame top 60, height 80 and offset 10 give 300 - 60 + 80 - 10 = 310.
            coords[1] = coords[1] - top + view.getHeight() - yOffset;

            Toast t = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP | Gravity.RIGHT, coords[0], coords[1]);
            t.show();
        }
    }

    public static void setupAlertDialogNegativeButton(AlertDialog dialog) {
        // AlertDialog creates its buttons only once it is shown, so call this after show().
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        int color = dialog.getContext().getResources().getColor(R.color.chimp_dark_gray);
        negativeButton.setTextColor(color);
    }

    public static void setupAlertDialogListViewUI(Context context, ListView listView,
                                                  boolean useCustomSeparator) {
        // Zero padding lets the list reach the dialog edges, and the optional footer draws a
        // separator after the last row.
        listView.setPadding(0, 0, 0, 0);
        if (useCustomSeparator) {
            SeparatorView footer = new SeparatorView(context);
            int color = context.getResources().getColor(R.color.subscribe_dark_gray);
            footer.setSeparatorColor(color);
            listView.addFooterView(footer);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, because its window token identifies which
        // window's keyboard to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread moves the counter between the read and the
        // update, the attempt fails and retries with the new value, so no two callers get the same
        // ID.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                // Returns the value read before the increment, so the first call yields 1.
                return result;
            }
        }
    }

    private static void setupImmersiveFlags(final View decorView) {
        // The layout flags lay content out full-screen behind the system bars, the hide flags
        // remove the bars, and the sticky immersive flag makes bars that the user reveals hide
        // again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
