/*
 * Supplies FormFieldChoice entries to a spinner, with position 0 as the no-selection slot. The
 * closed spinner shows the hint in gray at position 0 and a choice's value in black elsewhere. The
 * drop-down list shows each choice's value, including position 0's, in rows of one fixed
 * single-line height. Choices are read from the list given to the constructor, kept by reference.
 */
package com.meltetec.android.subscribe.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

import java.util.List;

public class MultiChoiceSpinnerAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private String mHint;
    private int mSingleLineHeight;
    private List<FormFieldChoice> mFormFieldChoices;

    public MultiChoiceSpinnerAdapter(Context context, List<FormFieldChoice> formFieldChoices, String hint) {
        mContext = context;
        mFormFieldChoices = formFieldChoices;
        mHint = hint;
        mInflater = LayoutInflater.from(context);
        // Pixel height every drop-down row is given in getDropDownView.
        mSingleLineHeight = (int) context.getResources().getDimension(R.dimen.single_line_height);
    }

    @Override
    public int getCount() {
        return mFormFieldChoices.size();
    }

    @Override
    public FormFieldChoice getItem(int position) {
        return mFormFieldChoices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not anything taken from the choice.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(R.layout.view_multi_choice_spinner_current_textview, parent, false);
        } else {
            textView = (TextView) convertView;
        }



        // Fetched for every position, though at position 0 its value is replaced by the hint.
        FormFieldChoice formFieldChoice = this.getItem(position);
        String text;
        if (position == 0) {
            text = mHint;
            // Both branches set a color because recycled views may hold the other one.
            textView.setTextColor(mContext.getResources().getColor(R.color.chimp_gray));
        } else {
            text = formFieldChoice.getValue();
            textView.setTextColor(mContext.getResources().getColor(R.color.chimp_black));
        }
        textView.setText(text);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(R.layout.view_multi_choice_spinner_dropdown_textview, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        FormFieldChoice formFieldChoice = this.getItem(position);
        // New params on each call so recycled rows also get full width and the single-line height,
        // whatever the layout declared.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSingleLineHeight);
        textView.setLayoutParams(params);
        textView.setText(formFieldChoice.getValue());
        return textView;
    }
}
