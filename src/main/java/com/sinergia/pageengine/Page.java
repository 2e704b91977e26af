package com.sinergia.pageengine;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

/**
 * One screen of the PageEngine. The engine makes a new instance through getPageFactory() each
 * time the page is entered (unless the history cached it), builds its view with onCreateView and
 * then calls onEnterPage and onShowPage.
 */
public abstract class Page {

	/**
	 * Returned by onLeavePage to leave no entry in the history.
	 */
	public static final PageContext HISTORY_NOHISTORY = new PageContext();

	public interface PageFactory {
		Page newPage();
	}

	public PageEngine owner;
	public String pageName;
	public ViewGroup contentView;

	ViewGroup rootView;

	public abstract PageFactory getPageFactory();

	public abstract ViewGroup onCreateView();

	public abstract ViewGroup.LayoutParams onCreateLayoutParams();

	public abstract void onEnterPage(PageContext context);

	/**
	 * Returning true holds the page back until it calls endPreloading; the page shown before
	 * stays until then.
	 */
	public boolean onPreloadPage(PageContext context) {
		return false;
	}

	public void onShowPage() {
	}

	/**
	 * The returned context is kept in the history and handed to onEnterPage (or onRecyclePage)
	 * when going back to this page.
	 */
	public PageContext onLeavePage(String nextPage) {
		return new PageContext();
	}

	public void onRecyclePage(PageContext context) {
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onSoftKeyboardStatus(boolean visible) {
	}

	public void onHardBackButton() {
		owner.goBack();
	}

	/**
	 * Ends the preloading started by onPreloadPage: true enters the page, false drops it.
	 */
	public void endPreloading(boolean enter) {
		owner.endPreloading(this, enter);
	}

	/**
	 * The activity that holds the engine.
	 */
	public Activity getContext() {
		return (Activity) owner.getContext();
	}
}
