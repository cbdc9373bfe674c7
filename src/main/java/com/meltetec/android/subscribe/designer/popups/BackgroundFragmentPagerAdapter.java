/*
 * Supplies the two pages of the background popup's tab strip. Page 0 builds a color tab and page 1
 * builds an image tab, both for the same form id. The image tab also gets the container size
 * passed in at construction.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltetec.chimpadeedoo.R;

public class BackgroundFragmentPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * Must match the cases handled in getItem and getPageTitle, because the pager only asks for
     * positions below this count.
     */
    private static final int PAGE_COUNT = 2;
    
    private String mFormId;
    private Context mContext;
    private int mContainerWidth;
    private int mContainerHeight;
    
    public BackgroundFragmentPagerAdapter(Context context, FragmentManager fragmentManager, String formId, int containerWidth, int containerHeight) {
        super(fragmentManager);
        mContext = context;
        mFormId = formId;
        mContainerWidth = containerWidth;
        mContainerHeight = containerHeight;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 falls through to the color tab, so position 0 and out-of-range
        // values give the same page.
        switch (position) {
            case 0:
            default:
                return BackgroundTabColorFragment.newInstance(mFormId);
            case 1:
                return BackgroundTabImageFragment.newInstance(mFormId, mContainerWidth, mContainerHeight);
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.color_allcaps);
            case 1:
                return mContext.getString(R.string.image_allcaps);
            default:
                return "error";
        }
    }

}
