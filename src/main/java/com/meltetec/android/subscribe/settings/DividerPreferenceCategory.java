/*
 * A preference category whose row is drawn as a separator in the dark gray color instead of a
 * titled category header.
 */
package com.meltetec.android.subscribe.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.android.subscribe.view.SeparatorView;
import com.meltetec.chimpadeedoo.R;

public class DividerPreferenceCategory extends PreferenceCategory {

  public DividerPreferenceCategory(Context context) {
    // Delegates with no attributes, so it behaves like a category created in code without XML.
    this(context, null);
  }

  public DividerPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected View onCreateView(ViewGroup parent) {
    SeparatorView separatorView = new SeparatorView(getContext());
    // Read from resources each time a row view is created, so the color follows the current theme
    // resources.
    int separatorColor = getContext().getResources().getColor(R.color.subscribe_dark_gray);
    separatorView.setSeparatorColor(separatorColor);
    return separatorView;
  }
}
