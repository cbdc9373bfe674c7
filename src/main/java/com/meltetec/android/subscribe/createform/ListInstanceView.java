/*
 * Shows one list instance as a compound row that inflates its layout into itself. The constructor
 * looks up the child views once, and setup fills them from a
 * ChooseListInstanceFragment.ListInstanceData. A rating of 0 is treated as no rating: a
 * placeholder text replaces the rating bar. An empty formatted date hides the date line.
 */
package com.meltetec.android.subscribe.createform;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.chimpadeedoo.R;

public class ListInstanceView extends FrameLayout {

	private TextView mNameTextView;
	private TextView mDateCreatedTextView;
	private RatingBar mListRatingRatingBar;
	private TextView mNoRatingYetTextView;
	private TextView mMemberCountTextView;

	public ListInstanceView(Context context) {
		this(context, null);
	}

	/**
	 * Inflating with attachToRoot true adds the layout's views as children of this FrameLayout, so
	 * findViewById can reach them next.
	 */
	public ListInstanceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(getContext()).inflate(R.layout.view_list_instance, this, true);

		mNameTextView = (TextView) findViewById(R.id.view_list_instance_name_textview);
		mDateCreatedTextView = (TextView) findViewById(R.id.view_list_instance_date_created_textview);
		mListRatingRatingBar = (RatingBar) findViewById(R.id.view_list_instance_list_ratingbar);
		mNoRatingYetTextView = (TextView) findViewById(R.id.view_list_instance_no_rating_yet_textview);
		mMemberCountTextView = (TextView) findViewById(R.id.view_list_instance_member_count_textview);
	}

	public void setup(ChooseListInstanceFragment.ListInstanceData data) {
		String name = data.getName();
		String dateCreated = data.getDateCreated();
		// The raw date is replaced by its formatted form, and the emptiness check below tests that
		// formatted value.
		dateCreated = FormatUtils.mediumDateFormat(dateCreated);
		int listRating = data.getListRating();
		int memberCount = data.getMemberCount();

		if (listRating == 0) {
			// INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift
			// between rated and unrated lists.
			mListRatingRatingBar.setVisibility(INVISIBLE);
			mNoRatingYetTextView.setVisibility(VISIBLE);
		} else {
			mListRatingRatingBar.setVisibility(VISIBLE);
			mNoRatingYetTextView.setVisibility(INVISIBLE);
		}

		mNameTextView.setText(name);

		if (TextUtils.isEmpty(dateCreated)) {
			mDateCreatedTextView.setVisibility(INVISIBLE);
		} else {
			mDateCreatedTextView.setVisibility(VISIBLE);
			mDateCreatedTextView.setText(getContext().getString(R.string.created_message, dateCreated));
		}

		mListRatingRatingBar.setRating(listRating);
		// The count goes through FormatUtils.commaFormat before display rather than being shown
		// raw.
		mMemberCountTextView.setText(FormatUtils.commaFormat(memberCount));
	}
}
