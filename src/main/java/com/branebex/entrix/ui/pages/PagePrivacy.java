/*
 * Shows the privacy text as a full-width page: onEnterPage inflates the legal layout into
 * contentView, loads a language-specific HTML asset into its WebView and wires the bottom button
 * to go back.
 */
package com.branebex.entrix.ui.pages;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PagePrivacy extends PageMenu {

    View content;

    @Override
    public Page.PageFactory getPageFactory() {
        return new Page.PageFactory() {
            @Override
            public Page newPage() {
                return new PagePrivacy();
            }
        };
    }

    /**
     * Reads a text asset from the app's assets. readLine strips line terminators, so each line
     * gets its '\n' back.
     */
    private String readAssetString(String filename) {
        // This value is what comes back when opening the asset throws, so a missing file gives an
        // empty page instead of an exception.
        String strReturn="";
        try {
            InputStream input=Entrix.theApp.getAssets().open(filename);
            StringBuilder buf = new StringBuilder();
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(input, "UTF-8"));
            while ((strReturn = in.readLine()) != null) {
                buf.append(strReturn).append('\n');
            }
            in.close();
            strReturn = buf.toString();

        }catch (IOException e) {
            e.printStackTrace();
        }
        return strReturn;
    }

    @Override
    public void onEnterPage(PageContext extra) {
        // The layout is inflated without a parent, so the params below decide its size when it is
        // added: full width, and the height of its content.
        content=Entrix.theApp.getLayoutInflater().inflate(R.layout.page_legal, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,params);
        WebView web = (WebView)content.findViewById(R.id.legal_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());

        // The file name follows the lang string resource, so a value of xx reads
        // www/entrix_privacy_xx.html. The assets www folder as base lets relative references in
        // that HTML resolve to other assets.
        web.loadDataWithBaseURL("file:///android_asset/www/", readAssetString("www/entrix_privacy_"+Entrix.theApp.getString(R.string.lang)+".html"), "text/html", "utf-8", null);
        Button btnBegin = (Button)content.findViewById(R.id.go_to_begin);
        btnBegin.setTypeface(Entrix.theApp.Futura_Bold);
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Entrix.theApp.pages.goBack();
            }
        });
    }

    @Override
    public void onShowPage() {

    }

    @Override
    public PageContext onLeavePage(String newPageName) {
        return HISTORY_NOHISTORY;
    }
}
