/*
 * Shows a section heading as a compound view whose text and enabled state come from XML attributes
 * or later setter calls. Enabling and disabling is forwarded to the inner text view so its
 * appearance follows.
 */
package com.meltetec.android.subscribe.createform;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class SectionHeaderView extends FrameLayout {

	private TextView mTextView;

	public SectionHeaderView(Context context) {
		this(context, null);
	}

	public SectionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(getContext()).inflate(R.layout.view_section_header, this, true);
		mTextView = (TextView) findViewById(R.id.view_section_header_textview);

		// Enabled defaults to true.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SectionHeaderView);

		if (typedArray != null) {
			boolean enabled = typedArray.getBoolean(R.styleable.SectionHeaderView_headerEnabled, true);
			String headerText = typedArray.getString(R.styleable.SectionHeaderView_android_text);
			
			mTextView.setEnabled(enabled);
			mTextView.setText(headerText);
			// Recycling releases the styled attributes, so the array must not be read after this.
			typedArray.recycle();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Keeps the inner text view's enabled look in step with this container.
		mTextView.setEnabled(enabled);
	}

	/**
	 * Takes a string resource id, not literal text.
	 */
	public void setHeaderText(int resId) {
		mTextView.setText(resId);
	}

}
