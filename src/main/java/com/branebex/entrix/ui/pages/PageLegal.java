/*
 * Displays a legal HTML page read from the app's assets in a WebView, with a button that returns
 * to the previous page. The file name is built from the "lang" string resource, so each language
 * resource picks its own asset.
 */
package com.branebex.entrix.ui.pages;

import android.view.LayoutInflater;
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

public class PageLegal extends PageMenu {

	View content;

	public PageLegal()
	{
	}

	@Override
	public Page.PageFactory getPageFactory() {
		return new Page.PageFactory() {
			@Override
			public Page newPage() { return new PageLegal(); }
		};
	}

	/**
	 * Lines are joined with their line breaks kept. On IOException it returns out, which is
	 * empty if open failed, otherwise the last line read.
	 */
	private String readAssetString(String filename) {
		String out = "";
		try {
			InputStream is = Entrix.theApp.getAssets().open(filename);
			StringBuilder buf = new StringBuilder();
			BufferedReader in =
					new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while ((out=in.readLine()) != null) {
				buf.append(out).append('\n');
			}

			in.close();
			return buf.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return out;
	}

	@Override
	public void onEnterPage(PageContext currentPage) {
		LayoutInflater linf = Entrix.theApp.getLayoutInflater();

		content = linf.inflate(R.layout.page_legal, null);
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		contentView.addView(content, rlp);

		// Setting a plain WebViewClient keeps link loads inside this WebView. The asset base URL
		// lets relative links and images in the HTML resolve to files under the assets "www"
		// folder.
		WebView wv = (WebView)content.findViewById(R.id.legal_webview);
		wv.setWebViewClient(new WebViewClient());
		wv.loadDataWithBaseURL("file:///android_asset/www/", readAssetString("www/entrix_legal_"+Entrix.theApp.getString(R.string.lang)+".html"), "text/html", "utf-8", null);
		
		Button b0 = (Button)content.findViewById(R.id.go_to_begin);
		b0.setTypeface(Entrix.theApp.Futura_Bold);
		b0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrix.theApp.pages.goBack();
			}
		});
	}

	@Override
	public void onShowPage() {
	}

	@Override
	public PageContext onLeavePage(String nexPage) {
		// Leaving returns the engine's no-history context instead of a cached one, so the page is
		// built anew on each visit.
		return HISTORY_NOHISTORY;
	}
}
