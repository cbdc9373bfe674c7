package com.meltetec.android.subscribe.designer.popups;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

/**
 * Simple layout with icon and text that represents Popups' headers.
 */
public class PopupHeaderView extends LinearLayout {

  /**
   * Icon {@link ImageView}.
   */
  private ImageView mIconImageView;

  /**
   * Title {@link TextView}.
   */
  private TextView mTitleTextView;

  // Constructors

  public PopupHeaderView(Context context) {
    // With null attrs the styled attributes fall back to their defaults, so icon and title come
    // from setHeader instead.
    this(context, null);
  }

  public PopupHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Attached directly to this layout, so the header views can be found on this view just below.
    layoutInflater.inflate(R.layout.view_popup_header, this, true);

    // attrs may be null when created from code.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PopupHeaderView);
    if (typedArray != null) {
      // Styleable indices: 1 is the header icon, 0 is the header title
      int iconResId = typedArray.getResourceId(R.styleable.PopupHeaderView_headerIcon, -1);
      String title = typedArray.getString(R.styleable.PopupHeaderView_android_title);

      // Setup UI
      mIconImageView = (ImageView) findViewById(R.id.view_popup_header_icon_imageview);
      mTitleTextView = (TextView) findViewById(R.id.view_popup_header_title_textview);
      // The two view fields are assigned only in this block, and setHeader depends on them.
      mIconImageView.setImageResource(iconResId);
      mTitleTextView.setText(title);

      // Recycled once both values are read; the array must not be used after this.
      typedArray.recycle();
    }
  }

  // Attributes

  /**
   * @param headerIconResId Resource ID of the header icon
   * @param headerTitleResId Resource ID of the title {@link android.widget.TextView}
   */
  public void setHeader(int headerIconResId, int headerTitleResId) {
    // Replaces any icon and title given in XML; the title is a string resource ID, not text.
    mIconImageView.setImageResource(headerIconResId);
    mTitleTextView.setText(headerTitleResId);
  }
}
