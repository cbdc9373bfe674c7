/*
 * Supplies the two tabs of the button color popup, both created by ButtonColorTabFragment for the
 * same form id. Page 0 comes from newBackgroundColorInstance and page 1 from newTextColorInstance,
 * and titles come from string resources.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltetec.chimpadeedoo.R;

public class ButtonColorFragmentPagerAdapter extends FragmentPagerAdapter {

    private String mFormId;
    private Context mContext;

    public ButtonColorFragmentPagerAdapter(Context context, FragmentManager fragmentManager, String formId) {
        super(fragmentManager);
        mContext = context;
        mFormId = formId;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 1 fall through to the newBackgroundColorInstance tab.
        switch (position) {
            case 0:
            default:
                return ButtonColorTabFragment.newBackgroundColorInstance(mFormId);
            case 1:
                return ButtonColorTabFragment.newTextColorInstance(mFormId);
        }
    }

    @Override
    public int getCount() {
        // This hard-coded count must match the two cases in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.button_color_allcaps);
            case 1:
                return mContext.getString(R.string.text_color_allcaps);
            default:
                return "error";
        }
    }

}
