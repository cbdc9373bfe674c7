package com.meltetec.android.subscribe.createform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class DoneEditText extends EditText {
    private OnDoneListener mOnDoneListener;

    public DoneEditText(Context context) {
        this(context, null);
    }

    public DoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Back is caught before the IME handles it and is treated as done once, on its key up. It is
     * always consumed, so the keyboard's own back handling never runs.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                done();
            }
            result = true;
        } else {
            result = super.onKeyPreIme(keyCode, event);
        }

        return result;
    }

    @Override
    public void onEditorAction(int actionCode) {
        // The done callback fires before the default action handling, for Done only.
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            done();
        }
        super.onEditorAction(actionCode);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        mOnDoneListener = listener;
    }

    private void done() {
        if (mOnDoneListener != null) {
            mOnDoneListener.onDone();
        }
    }

    public interface OnDoneListener {
        void onDone();
    }
}
