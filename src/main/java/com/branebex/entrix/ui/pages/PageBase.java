/*
 * Supplies the root view for pages built on the page engine: onCreateView creates a
 * RelativeLayout, keeps it in contentView for later additions and returns it, while
 * onCreateLayoutParams asks the host to fill the whole screen.
 */
package com.branebex.entrix.ui.pages;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sinergia.pageengine.Page;

public abstract class PageBase extends Page
{
    @Override
    public ViewGroup onCreateView()
    {
        contentView = new RelativeLayout(getContext());
        return  contentView;
    }

    @Override
    public ViewGroup.LayoutParams onCreateLayoutParams()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        return  params;
    }
}
