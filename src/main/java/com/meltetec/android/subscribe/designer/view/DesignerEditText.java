/*
 * Edit text that drops its background and ignores touches until edit mode is switched on.
 * setEditModeActive(true) focuses it and asks for the soft keyboard; false hides the keyboard;
 * losing focus switches edit mode off. A back press, and Enter when doneOnEnter is set, are
 * reported to an OnDoneListener, which is a no-op until setOnDoneListener is called.
 */
package com.meltetec.android.subscribe.designer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.meltetec.chimpadeedoo.R;

public class DesignerEditText extends EditText {

    public interface OnDoneListener {

        void onDone();

    }

    private OnDoneListener mDummyOnDoneListener = new OnDoneListener() {

        @Override public void onDone() { }

    };

    private OnDoneListener mOnDoneListener = mDummyOnDoneListener;

    private boolean mEditModeActive;
    /**
     * Read from the doneOnEnter attribute, and false when it is absent.
     */
    private boolean mIsDoneOnEnter;

    public DesignerEditText(Context context) {
        this(context, null);
    }

    public DesignerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackground(null);
        } else {
            setBackgroundDrawable(null);
        }
        // Focusing selects all the text, so the first key typed replaces the current value.
        setSelectAllOnFocus(true);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DesignerEditText);
        if (typedArray != null) {
            mIsDoneOnEnter = typedArray.getBoolean(R.styleable.DesignerEditText_doneOnEnter, false);
            typedArray.recycle();
        }

    }

    /**
     * Only this method changes the mode, and onFocusChanged calls it. Touches therefore work only
     * between setEditModeActive(true) and the next false or loss of focus.
     */
    public void setEditModeActive(boolean editModeActive) {
        mEditModeActive = editModeActive;
        if (mEditModeActive) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result;

        // Matches every back key event, down and up alike, before the keyboard sees it. Back
        // therefore ends editing rather than only closing the keyboard, and onDone runs once per
        // press, on the down event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mOnDoneListener.onDone();
            }
            result = true;
        } else {
            result = super.onKeyPreIme(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        // Acts on key up only, so one Enter press fires onDone once. Without doneOnEnter, Enter
        // goes to the normal handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && mIsDoneOnEnter) {
            mOnDoneListener.onDone();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unhandled, so it goes to the parent views instead of
        // placing the cursor.
        return mEditModeActive ? super.onTouchEvent(event) : false;
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        // Losing focus hides the keyboard and ends editing, so touches are ignored again.
        if (!hasFocus) {
            setEditModeActive(false);
        }
    }

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        mOnDoneListener = onDoneListener;
    }

}
