/*
 * Shows an error view with a retry button and forwards each button press to the hosting activity,
 * which must implement OnRetryClickListener.
 */
package com.meltetec.android.chimpbot2.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meltetec.android.chimpbot2.R;

/**
 * Error message and try again button.
 */
public class WebErrorFragment extends Fragment {

    public interface OnRetryClickListener {
        void onRetryClicked();
    }

    private OnRetryClickListener mListener;

    public static WebErrorFragment newInstance() {
        return new WebErrorFragment();
    }

    public WebErrorFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // OnRetryClickListener, so misuse fails at attach time rather than on click.
        mListener = (OnRetryClickListener) activity;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_error, container, false);

        Button button = (Button) view.findViewById(R.id.fragment_web_error_retry_button);
        // The listener field is read at click time, so the press goes to whichever activity the
        // latest onAttach stored.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRetryClicked();
            }
        });

        return view;
    }
}
