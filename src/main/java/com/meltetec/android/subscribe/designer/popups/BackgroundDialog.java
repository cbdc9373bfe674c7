package com.meltetec.android.subscribe.designer.popups;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.chimpadeedoo.R;

/**
 * Popup for the form background, with a color tab and an image tab. The container size is passed
 * on to the image tab, which loads new images at that size.
 */
public class BackgroundDialog extends DesignerPopupDialog {

    private static final String ARG_CONTAINER_WIDTH = "BackgroundDialog.ContainerWidth";
    private static final String ARG_CONTAINER_HEIGHT = "BackgroundDialog.ContainerHeight";

    public static BackgroundDialog newInstance(String formId, int containerWidth, int containerHeight) {
        BackgroundDialog backgroundDialog = new BackgroundDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_ID, formId);
        args.putInt(ARG_CONTAINER_WIDTH, containerWidth);
        args.putInt(ARG_CONTAINER_HEIGHT, containerHeight);
        backgroundDialog.setArguments(args);
        return backgroundDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_popup_tabs, container, false);
        // The tab titles name both pages, so this popup has no header.
        view.findViewById(R.id.view_popup_tabs_popupheaderview).setVisibility(View.GONE);

        Bundle args = getArguments();
        // The tabs are child fragments, so the image tab can start the picker on this fragment.
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_popup_tabs_viewpager);
        viewPager.setAdapter(new BackgroundFragmentPagerAdapter(getActivity(),
                getChildFragmentManager(),
                args.getString(ARG_FORM_ID),
                args.getInt(ARG_CONTAINER_WIDTH),
                args.getInt(ARG_CONTAINER_HEIGHT)));

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.view_popup_tabs_tablayout);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * The image tab starts the picker from this fragment, so the picked image arrives here and is
     * handed on to the tabs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
