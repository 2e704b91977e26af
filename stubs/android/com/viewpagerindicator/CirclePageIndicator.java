/*
 * Stand-in for com.viewpagerindicator.CirclePageIndicator (the served apklib is built on the old
 * support ViewPager and has no setOnRadius). Only what PageTour calls: one dot per page of the
 * ViewPager, the current one filled, page changes handed on to the listener set.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius = 3;
    private float onRadius = 3;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        super(context);
    }

    /**
     * A pager without an adapter is accepted here and simply draws no dots, unlike the library's
     * indicator, which throws IllegalStateException.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener = pageChangeListener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setOnRadius(float onRadius) {
        this.onRadius = onRadius;
        requestLayout();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(2 * Math.max(radius, onRadius)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        float step = 4 * Math.max(radius, onRadius);
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getPaddingTop() + Math.max(radius, onRadius);
        for (int page = 0; page < count; page++, x += step) {
            if (page == currentPage) {
                canvas.drawCircle(x, y, onRadius, fillPaint);
            } else {
                canvas.drawCircle(x, y, radius, pagePaint);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    /**
     * Scroll offsets are only passed on here, whereas the library's indicator also moves the
     * filled dot with the offset and redraws.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
