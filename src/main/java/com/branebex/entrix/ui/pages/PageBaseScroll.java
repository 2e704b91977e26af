/*
 * Wraps a page's content in a vertical scroller. onCreateView first lets the parent class build
 * its hierarchy, then inserts a full-size ScrollView into the current contentView and points
 * contentView at it. Views that later code adds to contentView then scroll, while the engine still
 * receives the outer root returned by the parent.
 */
package com.branebex.entrix.ui.pages;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public abstract class PageBaseScroll extends PageMenu
{
    @Override
    public ViewGroup onCreateView()
    {
        ViewGroup vg = super.onCreateView();

        ScrollView scrollView = new ScrollView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(scrollView, params);
        // From here on contentView is the ScrollView, which accepts only one direct child, so a
        // subclass should add a single container rather than several sibling views.
        contentView = scrollView;
        return vg;
    }

    @Override
    public ViewGroup.LayoutParams onCreateLayoutParams()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        return  params;
    }
}
