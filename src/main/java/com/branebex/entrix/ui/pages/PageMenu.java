/*
 * Abstract base page that puts a header bar at the top and a full-screen option menu over the page
 * content. onCreateView builds the header, a content container 70 dp below it and the menu
 * overlay. It then swaps contentView to that container, so subclasses add their views under the
 * header. Header commands and taps on the dimmed overlay go through clickMenu, which fades the
 * menu in or out. Option taps go through clickMenuOption, which maps the list index to a page jump
 * or a browser intent. updateAdminMode shows the last option only for admin users.
 */
package com.branebex.entrix.ui.pages;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.ui.HeaderListener;
import com.branebex.entrix.ui.HeaderMenu;
import com.sinergia.pageengine.LogUtils;
import com.sinergia.pageengine.PageContext;
import com.sinergia.pageengine.PageEngine;

import java.util.ArrayList;

public abstract class PageMenu extends PageBase {
	/**
	 * Tracks the open or closed state; clickMenu flips it and onRecyclePage resets it, and the
	 * animation end listener reads it.
	 */
	protected boolean menuOpen;
	protected RelativeLayout menu;
	protected HeaderMenu header;
	protected ImageView logo;

	/**
	 * The two separators drawn under the last option, kept so they can be hidden or shown together
	 * with that admin-only option.
	 */
	protected View lastSep1, lastSep2;

	/**
	 * Order matters: each text's index is the value passed to clickMenuOption, and the last entry
	 * is the admin-only option, so inserting one shifts both.
	 */
	protected ArrayList<String> optionsTexts = new ArrayList<String>();
	protected ArrayList<TextView> optionsTextViews = new ArrayList<TextView>();

	@Override
	public ViewGroup onCreateView() {
		menuOpen = false;

		optionsTexts.add(Entrix.theApp.getString(R.string.menu_home));
		optionsTexts.add(Entrix.theApp.getString(R.string.menu_instalaciones));
		optionsTexts.add(Entrix.theApp.getString(R.string.menu_global));
		optionsTexts.add(Entrix.theApp.getString(R.string.menu_legal));
		optionsTexts.add(Entrix.theApp.getString(R.string.menu_privacy));
		optionsTexts.add(Entrix.theApp.getString(R.string.menu_configuracion));

		RelativeLayout parentLayout = (RelativeLayout)super.onCreateView();

		// The original contentView is read before it is replaced at the end of this method; the
		// menu overlay goes in it, not in the container below the header.
		RelativeLayout rlTop = (RelativeLayout)contentView;

		header = new HeaderMenu(getContext(), false);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parentLayout.addView(header,rl);

		header.setHeaderListener(new HeaderListener() {
			@Override
			public void onCommand(int command, String arg) {
				if (command == HeaderMenu.HEADER_CMD_OPENMENU)
					clickMenu();
				else if (command == HeaderMenu.HEADER_CMD_CLOSEMENU)
					clickMenu();
				else if (command == HeaderMenu.HEADER_CMD_BACK)
					clickBack();
			}
		});

		// Container below the header; becomes the page's content view
		RelativeLayout rlcontainer = new RelativeLayout(getContext());
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 70 dp top margin keeps page content from sitting under the header; the menu list
		// uses the same offset.
		rl.topMargin = PageEngine.getPixelsFromDps(70);
		parentLayout.addView(rlcontainer, rl);

		/// MENU
		menu = new RelativeLayout(getContext());

		LinearLayout ll = new LinearLayout(getContext());
		ll.setBackgroundColor(0xFF7039FF);
		ll.setOrientation(LinearLayout.VERTICAL);
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.topMargin = PageEngine.getPixelsFromDps(70);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		menu.addView(ll, rl);

		for (int cnt=0; cnt<optionsTexts.size(); cnt++) {

			// The list gets a 1-pixel line above the first option, then each option is followed by
			// a 3-pixel and a 1-pixel separator.
			if (cnt == 0) {

				View sep = new View(getContext());
				sep.setBackgroundColor(0xff00f400);
				ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

			}

			TextView menutitle = new TextView(getContext());
			menutitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
			menutitle.setGravity(Gravity.CENTER);
			menutitle.setTextColor(Color.WHITE);

			// Option texts pass through Html.fromHtml, so markup in the string resources is
			// rendered rather than shown as text.
			menutitle.setText(Html.fromHtml(optionsTexts.get(cnt)));
			menutitle.setTypeface(Entrix.theApp.Futura_Bold);

			ll.addView(menutitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) PageEngine.getPercentSizeY(10.0)));

			setMenuOptionClick(menutitle, cnt);

			optionsTextViews.add(menutitle);

			//separador
			View sep = new View(getContext());
			sep.setBackgroundColor(0xff00f400);
			ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

			if (cnt == optionsTexts.size()-1) {
				lastSep1 = sep;
			}

			sep = new View(getContext());
			sep.setBackgroundColor(0xffffffff);
			ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

			if (cnt == optionsTexts.size()-1) {
				lastSep2 = sep;
			}

		}

		// Same admin check as updateAdminMode, applied once here because the views were just
		// created.
		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo != null && uinfo.phoneInfo != null && uinfo.phoneInfo.esAdmin) {
			optionsTextViews.get(optionsTextViews.size()-1).setVisibility(View.VISIBLE);
			lastSep1.setVisibility(View.VISIBLE);
			lastSep2.setVisibility(View.VISIBLE);
		}
		else {
			optionsTextViews.get(optionsTextViews.size()-1).setVisibility(View.GONE);
			lastSep1.setVisibility(View.GONE);
			lastSep2.setVisibility(View.GONE);
		}

		// The overlay starts fully transparent and GONE, and clicks on its dimmed area close the
		// menu through clickMenu.
		menu.setAlpha(0);
		menu.setBackgroundColor(0x40000000);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickMenu();
			}
		});
		menu.setVisibility(View.GONE);
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlTop.addView(menu, rl);

		// From here on, contentView is the container below the header, so subclasses add their
		// layouts there.
		contentView = rlcontainer;

		return parentLayout;
	}

	protected void setMenuOptionClick(final TextView tv, final int cnt) {
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tapped option is recolored right away; onRecyclePage restores white, but
				// only if the menu was still open.
				tv.setTextColor(0xff00f400);
				clickMenuOption(cnt);
			}
		});
	}

	protected void clickMenu() {
		LogUtils.d("ENC", "CLICKED ICON");

		ObjectAnimator animator;
		// When opening, the menu is made visible before fading in. When closing, it is hidden only
		// after the fade ends, so the fade-out stays visible.
		if (!menuOpen) {
			Log.d("ENC", "OPENING MENU");
			menu.setVisibility(View.VISIBLE);
			animator = ObjectAnimator.ofFloat(menu, "alpha", 1.0f);
		} else {
			Log.d("ENC", "CLOSING MENU");
			animator = ObjectAnimator.ofFloat(menu, "alpha", 0.0f);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// a menu opened again during the fade stays
					if (!menuOpen) menu.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
		}

		// The flag is flipped before the animation starts, so the end listener sees the new state
		// if the menu is reopened mid-fade.
		menuOpen = !menuOpen;

		animator.setDuration(200);
		animator.start();
	}

	protected void clickBack() {
		owner.goBack();
	}

	protected void clickMenuOption(int option) {
		LogUtils.d("ENC", "SALTANDO A " + optionsTexts.get(option));
		switch (option) {
			case 0:
				owner.jumpToPage("PORTADA", new PageContext());
				break;
			case 1:
				owner.jumpToPage("INSTALLS", new PageContext());
				break;
			case 2:
				owner.jumpToPage("GLOBAL", new PageContext());
				break;
			case 3:
				owner.jumpToPage("LEGAL", new PageContext());
				break;
			case 4:
				// Option 4 opens an external page in a browser without changing pages or closing
				// the menu.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/politica-privacidad-app.asp"));
				Entrix.theApp.startActivity(browserIntent);
				break;
			case 5:
				Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company-cloud.example"));
				Entrix.theApp.startActivity(browserIntent2);
				// After opening the browser, option 5 also calls clickMenu, which closes the menu
				// on this page.
				clickMenu();
				break;
		}
	}


	@Override
	public void onRecyclePage(PageContext currentPage) {
		// An open menu is closed instantly, without animation, and the option colors set by
		// setMenuOptionClick are reset before the page is reused.
		if (menuOpen) {
			menu.setAlpha(0.0f);
			menu.setVisibility(View.GONE);
			for (int cnt=0; cnt<optionsTextViews.size(); cnt++) {
				optionsTextViews.get(cnt).setTextColor(0xffffffff);
			}
			menuOpen = false;
			header.onRecycle();
		}
		// The header position is reset on every recycle, whether or not the menu was open.
		header.setTop(0);
	}

	public void activateEasternEgg() {
		header.activateEasternEgg();
	}

	/**
	 * Requires onCreateView to have run; with empty optionsTextViews, get(size - 1) would throw.
	 * Subclasses call it after session data may have changed.
	 */
	public void updateAdminMode() {

		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo != null && uinfo.phoneInfo != null && uinfo.phoneInfo.esAdmin) {
			optionsTextViews.get(optionsTextViews.size() - 1).setVisibility(View.VISIBLE);
			lastSep1.setVisibility(View.VISIBLE);
			lastSep2.setVisibility(View.VISIBLE);
		} else {
			optionsTextViews.get(optionsTextViews.size() - 1).setVisibility(View.GONE);
			lastSep1.setVisibility(View.GONE);
			lastSep2.setVisibility(View.GONE);
		}

	}
}
