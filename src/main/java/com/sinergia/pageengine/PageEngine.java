/*
 * Keeps a registry of prototype pages by name and shows one page instance at a time, each made
 * fresh through its prototype's factory. jumpToPage and goBack pass the new page to preload, which
 * asks onPreloadPage whether to wait. endPreloading then calls enter, which leaves the current
 * page, builds and attaches the new view, and calls onEnterPage and onShowPage. Leaving a page
 * either stores its onLeavePage context in the history or clears the history. goBack pops the last
 * entry and either reattaches a cached page or enters a new one with the saved context.
 */
package com.sinergia.pageengine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view that shows one Page at a time, by name, and keeps the history of the pages left
 * behind with the context each returned from onLeavePage.
 */
public class PageEngine extends RelativeLayout {

	/**
	 * Set by initPageEngineMetrics; until it is called the value is 0, so the percent sizes also
	 * return 0.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * Static so loadBitmapFromResource works without an instance; the most recently constructed
	 * engine sets it.
	 */
	private static Context appContext;

	private static class HistoryEntry {
		String pageName;
		PageContext context;
		Page cachedPage;
	}

	/**
	 * Registered instances serve only as factories; the page that is shown is always a new
	 * instance from newPage.
	 */
	private final HashMap<String, Page> registered = new HashMap<String, Page>();
	private final ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();
	private Page curPage;
	private Page preloadingPage;
	private PageContext preloadingContext;
	/**
	 * This and the next field hold jumpToPage's or goBack's flags until endPreloading enters the
	 * page.
	 */
	private boolean preloadingClearsHistory;
	private boolean preloadingFromHistory;

	/**
	 * Page changes are not animated: flags and the animation ids of jumpToPage are not used.
	 */
	public PageEngine(Context context, int flags) {
		super(context);
		appContext = context.getApplicationContext();
	}

	public void addPage(Page page, String name) {
		page.pageName = name;
		page.owner = this;
		registered.put(name, page);
	}

	public void jumpToPage(String name, PageContext context) {
		jumpToPage(name, context, 0, 0, false);
	}

	public void jumpToPage(String name, PageContext context, int animIn, int animOut) {
		jumpToPage(name, context, animIn, animOut, false);
	}

	/**
	 * clearHistory drops the whole history instead of adding the page left to it.
	 */
	public void jumpToPage(String name, PageContext context, int animIn, int animOut, boolean clearHistory) {
		Page page = newPage(name);
		if (page != null) preload(page, context, clearHistory, false);
	}

	public boolean goBack() {
		if (history.isEmpty()) return false;
		// The entry is removed first, so it is used up even when its page name turns out to be
		// unknown.
		HistoryEntry entry = history.remove(history.size() - 1);

		if (entry.cachedPage != null) {
			// fromHistory keeps the page being left from being pushed back onto the history.
			leaveCurrent(null, false, true);
			// The cached page keeps the rootView it had before; show attaches it again without
			// calling onCreateView.
			show(entry.cachedPage);
			entry.cachedPage.onRecyclePage(entry.context);
			entry.cachedPage.onShowPage();
		} else {
			Page page = newPage(entry.pageName);
			if (page != null) preload(page, entry.context, false, true);
		}
		return true;
	}

	public int historyCount() {
		return history.size();
	}

	public Page getCurPage() {
		return curPage;
	}

	public void endPages() {
		preloadingPage = null;
		leaveCurrent(null, true, true);
	}

	void endPreloading(Page page, boolean enter) {
		// A call from a page replaced by a newer preload, or coming after endPages, is ignored.
		if (page != preloadingPage) return;
		preloadingPage = null;
		if (enter) enter(page, preloadingContext, preloadingClearsHistory, preloadingFromHistory);
	}

	private void preload(Page page, PageContext context, boolean clearHistory, boolean fromHistory) {
		preloadingPage = page;
		preloadingContext = context;
		preloadingClearsHistory = clearHistory;
		preloadingFromHistory = fromHistory;
		// A page that does not hold itself back is entered at once.
		if (!page.onPreloadPage(context)) {
			endPreloading(page, true);
		}
	}

	private Page newPage(String name) {
		Page registeredPage = registered.get(name);
		if (registeredPage == null) {
			LogUtils.d("PageEngine", "Unknown page " + name);
			return null;
		}
		Page page = registeredPage.getPageFactory().newPage();
		page.pageName = name;
		page.owner = this;
		return page;
	}

	private void enter(Page page, PageContext context, boolean clearHistory, boolean fromHistory) {
		// The old page is left first, so its view is removed before the new view is attached.
		leaveCurrent(page.pageName, clearHistory, fromHistory);
		page.rootView = page.onCreateView();
		show(page);
		page.onEnterPage(context);
		page.onShowPage();
	}

	/**
	 * Asks the current page for its history context and takes its view away. Going back keeps
	 * nothing of the page left.
	 */
	private void leaveCurrent(String nextPage, boolean clearHistory, boolean fromHistory) {
		if (curPage == null) return;
		Page left = curPage;
		curPage = null;
		PageContext saved = left.onLeavePage(nextPage);
		if (clearHistory) {
			history.clear();
		} else if (!fromHistory && saved != null && saved != Page.HISTORY_NOHISTORY) {
			HistoryEntry entry = new HistoryEntry();
			entry.pageName = left.pageName;
			entry.context = saved;
			// With cachePage set, the instance is kept together with its view, so goBack can
			// recycle it.
			entry.cachedPage = saved.cachePage ? left : null;
			history.add(entry);
		}
		if (left.rootView != null) removeView(left.rootView);
	}

	private void show(Page page) {
		// The view is added only when it is not already attached, so it is never added twice.
		if (page.rootView.getParent() == null) {
			addView(page.rootView, page.onCreateLayoutParams());
		}
		curPage = page;
	}

	public void notifySoftKeyboardStatus(boolean visible) {
		if (curPage != null) curPage.onSoftKeyboardStatus(visible);
	}

	/**
	 * Takes the screen size from the laid out base view, or from the display before layout.
	 */
	public void initPageEngineMetrics(View base) {
		// Before layout, base has a width of 0, so the display's pixel width is used instead.
		screenWidth = base.getWidth() > 0 ? base.getWidth() : getResources().getDisplayMetrics().widthPixels;
		screenHeight = base.getHeight() > 0 ? base.getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	public static int getPixelsFromDps(int dps) {
		// The result is truncated; for example, 10 dp at a density of 2.625 gives 26 px.
		return (int) (dps * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getPercentSizeX(double percent) {
		// For example, 50 percent of a 1080 pixel wide screen gives 540.
		return (int) (screenWidth * percent / 100.0);
	}

	public static int getPercentSizeY(double percent) {
		return (int) (screenHeight * percent / 100.0);
	}

	public static Bitmap loadBitmapFromResource(int resourceId) {
		return BitmapFactory.decodeResource(appContext.getResources(), resourceId);
	}
}
