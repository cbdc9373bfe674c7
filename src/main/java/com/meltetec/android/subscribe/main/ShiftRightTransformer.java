package com.meltetec.android.subscribe.main;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ShiftRightTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // right padding of the pager
        ViewPager parent = (ViewPager)view.getParent();
        int pagePadding = parent.getPaddingRight();

        // shift the position by the padding as a fraction of the page width
        float finalPosition = position - ((float)pagePadding / pageWidth);

        // Only pages within one page to the right are changed. Others keep the values they last
        // had.
        if (finalPosition > 0 && finalPosition <= 1) { // To the right of current
            view.setTranslationX(view.getWidth() * (-1 * finalPosition));
            // At finalPosition 0.5 the page is half transparent and moved down half its height.
            view.setAlpha(1.0f - (1 * finalPosition));
            view.setTranslationY(pageHeight * finalPosition);
        }
    }
}
