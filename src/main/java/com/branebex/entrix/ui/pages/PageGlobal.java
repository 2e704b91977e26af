/*
 * Shows a localized HTML document from the app's assets inside a WebView, with a button that
 * returns to the previous page. When the page is entered, onEnterPage inflates the layout into
 * contentView and builds the asset name from the lang string resource. It reads that asset whole
 * through readAssetString and loads it with the asset folder as base. getPageFactory lets the page
 * engine create fresh instances, and onLeavePage hands back an empty context, so nothing carries
 * over when the page is left.
 */
package com.branebex.entrix.ui.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PageGlobal extends PageMenu
{
    /**
     * Root of the inflated page_global layout, set again on each onEnterPage call.
     */
    View content;

    @Override
    public PageFactory getPageFactory()
    {
        // Each call to newPage yields a new, separate PageGlobal, so no view state is shared
        // between instances.
        return new PageFactory()
        {
            @Override
            public Page newPage()
            {
                return new PageGlobal();
            }
        };
    }

    /**
     * Returns "" when the asset can't be opened or read, so a missing file yields an empty page.
     * readLine drops line terminators, so each line gets its '\n' back.
     */
    private String readAssetString(String fileName)
    {
        String text = "";
        try
        {
            InputStream inputStream = Entrix.theApp.getAssets().open(fileName);
            StringBuilder buf = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            in.close();

            text = buf.toString();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        return text;
    }

    @Override
    public void onEnterPage(PageContext context)
    {
        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();
        content = inflater.inflate(R.layout.page_global, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Width fills the parent while height wraps the content, so the page is as tall as the
        // WebView and button need rather than being stretched to the parent's height.
        contentView.addView(content, params);

        WebView wv = (WebView) content.findViewById(R.id.global_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        wv.setWebViewClient(new WebViewClient());
        // With a lang string of en, the asset read is www/entrix_global_en.html; an unreadable
        // asset leaves html empty and the WebView blank.
        String html = readAssetString("www/entrix_global_" + Entrix.theApp.getString(R.string.lang) + ".html");
        // The base URL lets relative links, images and stylesheets in the HTML resolve against the
        // same www folder in the assets.
        wv.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", null);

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
        // A fresh empty context means no parameters are handed back to the engine when leaving.
        return new PageContext();
    }
}
