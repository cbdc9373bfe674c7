/*
 * Draws a row of dots for a ViewPager's pages, plus a filled dot placed at the current page plus
 * the scroll offset, so the fill slides between dots. It registers itself as the pager's
 * page-change listener and records position, offset and scroll state from the callbacks. It then
 * redraws and passes each callback on to its own listener list. The size comes from the adapter's
 * page count: dots and gaps plus padding. With no pager or adapter the count is 0 and nothing is
 * drawn.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one dot per page of a ViewPager, with the current page's dot filled. The fill follows the
 * pager while it scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Dot radius and the space between neighbouring dots, in dp; both are converted to pixels once
     * in the constructor.
     */
    private static final float RADIUS_DP = 4;
    private static final float GAP_DP = 8;

    private final Paint mPagePaint;
    private final Paint mFillPaint;
    private final float mRadius;
    private final float mGap;

    private ViewPager mViewPager;
    private List<ViewPager.OnPageChangeListener> mListeners = new ArrayList<>();
    /**
     * The page left of the fill and the fraction toward the next page, as onPageScrolled reports
     * them.
     */
    private int mCurrentPage;
    private float mPageOffset;
    /**
     * Last state from onPageScrollStateChanged. It starts at 0, which is
     * ViewPager.SCROLL_STATE_IDLE.
     */
    private int mScrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRadius = ViewUtils.dpToPx(context, RADIUS_DP);
        mGap = ViewUtils.dpToPx(context, GAP_DP);

        mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPagePaint.setColor(getResources().getColor(R.color.chimp_gray));
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setColor(getResources().getColor(R.color.chimp_dark_gray));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing, so this view is not added as its listener
        // twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the previous pager so it stops driving this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        // The pager keeps its other listeners, so the host can listen to it directly as well.
        mViewPager.addOnPageChangeListener(this);
        // Starts on the pager's current page. requestLayout is needed because the new page count
        // can change the measured width.
        mCurrentPage = mViewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Order matters: setCurrentItem uses mViewPager, which setViewPager must set first.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager already set, or mViewPager is null here.
        mViewPager.setCurrentItem(item);
        // Also set directly, so the fill moves even when no scroll callback follows.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Listeners added here receive every pager callback that this indicator forwards.
        mListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly during a swipe. Position 1 with offset 0.5 puts the fill halfway
        // between dots 1 and 2.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();

        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager scrolls, onPageScrolled moves the fill. A jump without scrolling is
        // drawn here.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPageOffset = 0;
            invalidate();
        }

        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Recorded so that onPageSelected can tell a swipe from a jump.
        mScrollState = state;

        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example with 3 pages, radius 4 px and gap 8 px: 3*2*4 + 2*8 + 1 = 41 px plus padding.
        // The 1 is added before the int cast truncates the sum.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mGap + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);

        // resolveSize keeps the wanted size unless the parent's spec fixes it exactly or caps it
        // lower.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                             resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getCount();
        // With no pager, no adapter or an empty adapter nothing is drawn, which also keeps count -
        // 1 below from going negative.
        if (count == 0) {
            return;
        }

        // The dots are centred in the view.
        float step = 2 * mRadius + mGap;
        float dotsWidth = count * 2 * mRadius + (count - 1) * mGap;
        // left is the centre x of the first dot: the leftover width split evenly on both sides,
        // plus one radius.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2 + mRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, centerY, mRadius, mPagePaint);
        }

        // The fill is drawn last, over the dots. Page 0 with offset 0.25 puts its centre a quarter
        // step right of the first dot.
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * step, centerY, mRadius, mFillPaint);
    }

    private int getCount() {
        // No pager or no adapter counts as zero pages.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }
}
