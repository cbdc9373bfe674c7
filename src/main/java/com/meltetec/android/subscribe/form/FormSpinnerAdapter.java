/*
 * Supplies strings to a spinner and treats position 0 as the no-selection slot. The closed spinner
 * shows the hint in gray at position 0 and the item text in black elsewhere, while the drop-down
 * list shows each item's own text, including position 0's. Items come from the list handed to the
 * constructor, kept by reference.
 */
package com.meltetec.android.subscribe.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

import java.util.List;

public class FormSpinnerAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mItems;
    private String mHint;

    public FormSpinnerAdapter(Context context, List<String> items, String hint) {
        mContext = context;
        mItems = items;
        mHint = hint;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(R.layout.view_form_spinner_current_textview, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        String text;
        if (position == 0) {
            // The hint replaces the first element's text, so that element never appears in the
            // closed spinner.
            text = mHint;
            // Color is set in both branches because a recycled view may carry the other color.
            textView.setTextColor(mContext.getResources().getColor(R.color.chimp_gray));
        } else {
            text = this.getItem(position);
            textView.setTextColor(mContext.getResources().getColor(R.color.chimp_black));
        }
        textView.setText(text);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(R.layout.view_form_spinner_dropdown_textview, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        // No hint here: the drop-down shows the real first element at position 0.
        String text = this.getItem(position);
        textView.setText(text);
        return textView;
    }
}
