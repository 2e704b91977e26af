/*
 * Displays help text from the help_html string resource, rendered as styled text in a TextView,
 * with a button that goes back to the previous page. onEnterPage inflates the page_help layout
 * into contentView each time the page is entered, applies the app's fonts and wires the button.
 * onShowPage does nothing, and onLeavePage returns an empty context.
 */
package com.branebex.entrix.ui.pages;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

public class PageHelp extends PageMenu
{
    View content;

    @Override
    public PageFactory getPageFactory()
    {
        return new PageFactory()
        {
            @Override
            public Page newPage()
            {
                return new PageHelp();
            }
        };
    }

    @Override
    public void onEnterPage(PageContext context)
    {
        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();
        content = inflater.inflate(R.layout.page_help, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content, params);

        TextView tv = (TextView) content.findViewById(R.id.global_html);
        tv.setTypeface(Entrix.theApp.Futura_Regular);
        // Html.fromHtml turns the resource's markup into spans, so only the basic tags a TextView
        // can render take effect; nothing is loaded or scripted as it would be in a WebView.
        tv.setText(Html.fromHtml(Entrix.theApp.getString(R.string.help_html)));

        Button goBackBtn = (Button) content.findViewById(R.id.go_to_begin);
        goBackBtn.setTypeface(Entrix.theApp.Futura_Bold);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Entrix.theApp.pages.goBack();
            }
        });

    }

    @Override
    public void onShowPage()
    {
    }

    @Override
    public PageContext onLeavePage(String targetPage)
    {
        // Nothing from this page is handed back to the engine, since it keeps no parameters.
        return new PageContext();
    }
}
