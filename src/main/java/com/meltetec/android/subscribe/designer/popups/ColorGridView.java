/*
 * Combines a palette grid, a preview swatch and a hex-code text field into one color picker whose
 * accepted color is held in mCurrentColor. A grid tap, or a call to setColor with a new color,
 * writes hex text into the field. The TextWatcher is where that text is validated, parsed, shown
 * in the preview and matched against the palette, and it is also where the color is stored as
 * current and reported to the OnColorChangedByUserListener. The editor action handler rewrites the
 * field only when Done is pressed, either expanding shorthand codes or inserting a marker that the
 * watcher turns into an error message.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.android.subscribe.utils.ColorUtils;
import com.meltetec.chimpadeedoo.R;

public class ColorGridView extends LinearLayout {

    /**
     * Last color accepted by the hex-text watcher; it starts at 0 and changes only when the
     * watcher accepts a full code.
     */
    private int mCurrentColor ;

    private EditText mHexCodeEditText;
    private GridView mColorGridView;
    private ImageView mColorPreviewImageView;
    private ColorPickerAdapter mColorPickerAdapter;
    private ColorGridView.OnColorChangedByUserListener mColorChangedByUserListener;

    public ColorGridView(Context context) {
        this(context, null);
    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.view_popup_colorgrid, this, true);

        mColorGridView = (GridView) findViewById(R.id.view_popup_colorgrid_gridview);
        mColorPreviewImageView = (ImageView) findViewById(R.id.view_popup_colorgrid_selected_color_imageview);
        mHexCodeEditText = (EditText) findViewById(R.id.view_popup_color_grid_hexcode_edittext);

        mColorPickerAdapter = new ColorPickerAdapter(context);
        mColorGridView.setAdapter(mColorPickerAdapter);
        mColorGridView.setOnItemClickListener(mOnItemClickListener);
        mHexCodeEditText.setOnEditorActionListener(mOnEditorActionListener);
        mHexCodeEditText.addTextChangedListener(mTextChangedListener);
    }

    /**
     * Updates the preview right away, but rewrites the hex field only when the color differs from
     * mCurrentColor. That text change runs the watcher, which for a full hex code records the
     * color as current and notifies the listener. Because mCurrentColor starts at 0, setColor(0)
     * on a fresh view changes only the preview.
     */
    public void setColor(int colorCode) {
        GradientDrawable previewBackgroundShape = (GradientDrawable) mColorPreviewImageView.getDrawable();
        previewBackgroundShape.setColor(colorCode);

        if (colorCode != mCurrentColor) {
            mHexCodeEditText.setText(ColorUtils.toString(colorCode));
        }
    }

    /**
     * Replaces the grid's layout params with full width, the given pixel height and a weight of
     * 1.0f inside this LinearLayout.
     */
    public void setGridHeight(int gridHeight) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, gridHeight, 1.0f);
        mColorGridView.setLayoutParams(layoutParams);
    }

    public void setOnColorChangedListener(OnColorChangedByUserListener listener){
        mColorChangedByUserListener = listener;
    }

    /**
     * Returns true after expanding a shorthand code, which consumes the Done action; for all other
     * input it returns false, so the default Done handling still runs.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isHandled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String hexString = v.getText().toString();

                // Three characters without '#', or four starting with '#', count as shorthand; for
                // example "f0a" or "#f0a" becomes "#ff00aa".
                if ((hexString.length()==3 && hexString.charAt(0) != '#')
                        ||(hexString.length()==4 && hexString.charAt(0) == '#')) {
                    String partialHexString = parsePartialHexcodeInput(v);
                    v.setText(partialHexString);
                    isHandled = true;
                } else {
                    // Input that isn't a valid color code is replaced by INVALID_COLOR. The
                    // watcher lets that marker through, fails to parse it, then shows an error
                    // toast and restores the current color's hex text.
                    if (!ColorUtils.isValidColorCode(hexString)) {
                        v.setText(INVALID_COLOR);
                    }
                }
            }
            return isHandled;
        }
    };

    /**
     * Adds a missing '#' and, when the result is four characters, doubles each digit. The regex
     * matches only when all three characters are hex digits, so any other input comes back with
     * just the prefix added.
     */
    private String parsePartialHexcodeInput(TextView textView) {

        EditText editText = (EditText) textView;
        String hexcode = editText.getText().toString();

        if (hexcode.charAt(0) != '#') {
            hexcode = "#" + hexcode;
        }

        if (hexcode.length() == 4) {
            hexcode = hexcode.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "#$1$1$2$2$3$3");
        }
        return hexcode;
    }

    /**
     * Only adds a missing '#'; the watcher calls it once the text is complete, so "12ab34" becomes
     * "#12ab34".
     */
    private String parseSixDigitHexCodeInput(TextView textView) {

        EditText editText = (EditText) textView;
        String hexcode = editText.getText().toString();

        if (hexcode.charAt(0) != '#') {
            hexcode = "#" + hexcode;
        }
        return hexcode;
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GradientDrawable drawable = (GradientDrawable) mColorPreviewImageView.getDrawable();

            int nextColor = (Integer) view.getTag();
            // The start value is the color currently accepted, and the target is the tapped item's
            // color, which the adapter stored as an Integer tag on each circle view.
            Integer colorFrom = mCurrentColor;
            Integer colorTo = nextColor;

            int totalAnimDuration = getResources().getInteger(R.integer.fade_in_duration) + getResources().getInteger(R.integer.fade_out_duration);
            // ObjectAnimator drives the "Color" property through the drawable's setColor(int)
            // setter and blends the two values with ArgbEvaluator over the combined fade-in and
            // fade-out durations.
            ObjectAnimator objectAnimator = ObjectAnimator.ofObject(drawable, COLOR_PROPERTY, new ArgbEvaluator(), colorFrom, colorTo);
            objectAnimator.setDuration(totalAnimDuration);
            objectAnimator.start();

            // Writing the hex text hands the rest to the watcher, which for a full hex code makes
            // the tapped color current, checks its grid cell and notifies the listener.
            mHexCodeEditText.setText(ColorUtils.toString(nextColor));
        }
    };

    private TextWatcher mTextChangedListener = new TextWatcher() {

        // Holds the text as it was just before the current edit, so it can be restored if the edit
        // produces invalid input.
        private String mLastCorrectHexInput;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mLastCorrectHexInput = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher detaches itself because the code below calls setText and edits s, and
            // either would otherwise re-enter the watcher; each exit path adds it back.
            mHexCodeEditText.removeTextChangedListener(this);
            if (ColorUtils.isValidHexInput(s.toString()) ||
                    s.toString().equals(INVALID_COLOR)) {

                // Only complete codes are parsed: six characters without '#', or seven with it.
                // Shorter valid input simply stays in the field while the user types.
                if ((s.length() == 6 && s.charAt(0) != '#')
                        || (s.length() == 7 && s.charAt(0) == '#')) {

                    try {
                        String hexcode = parseSixDigitHexCodeInput(mHexCodeEditText);
                        int colorInt = Color.parseColor(hexcode);

                        // A code equal to the current color returns early without calling the
                        // listener, so entering the same color again never triggers a write.
                        if (colorInt == mCurrentColor) {
                            mHexCodeEditText.addTextChangedListener(this);
                            return;
                        }

                        // Writes back the '#'-prefixed form, so typing "00ff00" leaves "#00ff00"
                        // in the field.
                        mHexCodeEditText.setText(hexcode);

                        GradientDrawable drawable = (GradientDrawable) mColorPreviewImageView.getDrawable();
                        drawable.setColor(colorInt);

                        updateActivatedColorOnHexInput(colorInt);

                        // mCurrentColor is set after the preview and the grid are updated and
                        // before the listener is called, so the listener and any later comparisons
                        // see the new value.
                        mCurrentColor = colorInt;

                        if (mColorChangedByUserListener != null) {
                            mColorChangedByUserListener.onColorChanged(mCurrentColor);
                        }

                    } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) {
                        // On a parse failure, including the INVALID_COLOR marker, the field is
                        // reset to the current color's hex text while the watcher is still
                        // detached.
                        Toast.makeText(getContext(), R.string.color_hexcode_error, Toast.LENGTH_SHORT).show();
                        mHexCodeEditText.setText(ColorUtils.toString(mCurrentColor));
                    }
                }
                // Moves the cursor to the end after any rewrite, since setText would otherwise
                // leave it elsewhere.
                mHexCodeEditText.setSelection(mHexCodeEditText.getText().toString().length());
                mHexCodeEditText.addTextChangedListener(this);
            } else {
                // Rejected input is undone by restoring the text captured in beforeTextChanged.
                s.clear();
                s.append(mLastCorrectHexInput);
                mHexCodeEditText.addTextChangedListener(this);
            }
        }
    };

    /**
     * Unchecks every cell and redraws the grid, then checks the palette cell whose string equals
     * the color's hex text; a result of -1 means the color isn't in the palette, and no cell stays
     * checked.
     */
    private void updateActivatedColorOnHexInput(int colorInt) {
        mColorGridView.clearChoices();
        mColorGridView.invalidateViews();
        int position = mColorPickerAdapter.checkGridForColor(colorInt);
        if (position != -1) {
            mColorGridView.setItemChecked(position, true);
        }
    }

    /**
     * Marker text that the watcher accepts by an explicit equality check but that Color.parseColor
     * cannot parse, which forces the error path.
     */
    private static final String INVALID_COLOR = "#zzzzzz";
    /**
     * Property name that ObjectAnimator resolves to GradientDrawable.setColor.
     */
    private static final String COLOR_PROPERTY = "Color";

    /**
     * Called after the watcher accepts a new full hex code, whether it came from typing, a grid
     * tap or setColor.
     */
    public interface OnColorChangedByUserListener {
        void onColorChanged(int colorCode);
    }
}
