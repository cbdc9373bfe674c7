package com.meltetec.android.subscribe.main;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ShiftLeftTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // right padding and page margin of the pager
        ViewPager parent = (ViewPager)view.getParent();
        int pagePadding = parent.getPaddingRight();
        int pageMargins = parent.getPageMargin();

        // shift the position by the padding as a fraction of the page width
        float finalPosition = position - ((float)pagePadding / pageWidth);

        // Pages right of current get no changes here.
        if (finalPosition < -1) { // more than one page to the left
            view.setTranslationX(view.getWidth() * (-1 * finalPosition) - view.getWidth() - pageMargins);
        } else if (finalPosition <= 0) { // up to one page to the left
            view.setTranslationX(view.getWidth() * (-1 * finalPosition));
            // At finalPosition -0.5 the page is half transparent and shifted half its width.
            view.setAlpha(1.0f - (-1 * finalPosition));
            view.setTranslationY(-1 * pageHeight * finalPosition);
        }
    }
}
