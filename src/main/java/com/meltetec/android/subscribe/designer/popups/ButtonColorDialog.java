/*
 * Builds a tabbed color popup for one form. newInstance stores the form id in the fragment
 * arguments, and onCreateView reads it back to build the pager adapter whose pages fill the shared
 * tabs layout.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.chimpadeedoo.R;

/**
 * Popup for the form button's colors, with a tab for the button color and one for its text color.
 */
public class ButtonColorDialog extends DesignerPopupDialog {

    /**
     * The form id goes into the arguments rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static ButtonColorDialog newInstance(String formId) {
        ButtonColorDialog buttonColorDialog = new ButtonColorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        buttonColorDialog.setArguments(args);
        return buttonColorDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_popup_tabs, container, false);
        PopupHeaderView popupHeaderView = (PopupHeaderView) view.findViewById(R.id.view_popup_tabs_popupheaderview);
        // The shared tabs layout contains a header view; here it is kept and filled with an icon
        // and a title.
        popupHeaderView.setHeader(R.drawable.color, R.string.button_colors);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_popup_tabs_viewpager);
        // The child fragment manager makes the tab pages belong to this dialog, so they are
        // removed along with it.
        viewPager.setAdapter(new ButtonColorFragmentPagerAdapter(getActivity(),
                getChildFragmentManager(),
                getArguments().getString(ARG_FORM_ID)));

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.view_popup_tabs_tablayout);
        // The tabs take their titles from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
