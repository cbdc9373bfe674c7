/*
 * Compound view around a DetachableSpinner that lists the form_actions string array and reports
 * taps by index rather than through the spinner's selection callbacks. The collapsed spinner shows
 * the same inflated item whatever is selected, while each dropdown row gets its own click
 * listener. That listener forwards the row position to OnFormActionClickListener and then detaches
 * the spinner so its popup closes.
 */
package com.meltetec.android.subscribe.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class FormActionsSpinner extends LinearLayout {

    public interface OnFormActionClickListener {
        void onFormActionClick(int formActionIndex);
    }

    private DetachableSpinner mSpinner;
    private OnFormActionClickListener mOnFormActionClickListener;

    public FormActionsSpinner(Context context) {
        this(context, null);
    }
    
    public FormActionsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_form_actions_spinner, this, true);

        mSpinner = (DetachableSpinner) findViewById(R.id.view_form_actions_spinner_spinner);
        
        CharSequence[] actions = context.getResources().getTextArray(R.array.form_actions);
        
        FormActionsAdapter adapter = new FormActionsAdapter(getContext(), actions);
        mSpinner.setAdapter(adapter);
    }

    public void setOnFormActionClickListener(OnFormActionClickListener formActionClickListener) {
        mOnFormActionClickListener = formActionClickListener;
    }

    private class FormActionsAdapter extends ArrayAdapter<CharSequence> {

        public FormActionsAdapter(Context context, CharSequence[] actions) {
            // Resource id 0 is enough because getView and getDropDownView both inflate their own
            // layouts, so ArrayAdapter's default view creation is never used.
            super(context, 0, actions);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a fresh row with a fresh listener
            // bound to its own position.
            TextView itemTextView = (TextView) inflater.inflate(R.layout.spinner_item_form_action_dropdown, parent, false);

            itemTextView.setText(getItem(position));

            itemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No null check: the listener must be set before any row is tapped; position
                    // is final so the closure reports the row it was built for.
                    mOnFormActionClickListener.onFormActionClick(position);

                    // Detach the spinner so that the dropdown popup is dismissed.
                    mSpinner.detach();
                }
            });

            return itemTextView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Position is ignored, so the closed spinner looks the same for every item.
            View hiddenSpinnerItem = inflater.inflate(R.layout.spinner_item_form_action, parent, false);

            return hiddenSpinnerItem;
        }
    }
}
