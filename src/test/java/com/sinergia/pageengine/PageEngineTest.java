/*
 * These Robolectric tests cover PageEngine with Recorder pages that log each callback as
 * "name.callback" in a shared static list. setUp clears the shared state and adds pages A, B and
 * C. The tests check the history kept by jumpToPage and goBack, including the context a page hands
 * back when left, pages excluded from history and a history-clearing jump. They also check that a
 * cached page is recycled rather than entered again, and that a preloading page only takes over
 * after endPreloading(true).
 */
package com.sinergia.pageengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageEngineTest {

    /** A page that records its callbacks and returns what the test sets from onLeavePage. */
    static class Recorder extends Page {
        /**
         * Static and shared by all pages, so setUp must clear it. The cached-page test clears it
         * mid-test to compare only the calls made by goBack.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Read by the field initializer when a Recorder is built. The preload test sets it after
         * the pages are added and still sees B preload, so it relies on B being built from the
         * factory at jump time. latest then refers to that new page.
         */
        static boolean preloadNext;
        static Recorder latest;
        /**
         * Returned from onLeavePage. Tests replace it or set cachePage on it to steer what the
         * engine keeps.
         */
        PageContext leaveWith = new PageContext();
        boolean preloads = preloadNext;
        { latest = this; }
        PageContext entered;

        @Override public PageFactory getPageFactory() { return Recorder::new; }
        /**
         * Sets contentView; the cached-page test checks that this view is attached to the engine
         * again after goBack.
         */
        @Override public ViewGroup onCreateView() { return contentView = new FrameLayout(getContext()); }
        /**
         * -1 for both dimensions is MATCH_PARENT.
         */
        @Override public ViewGroup.LayoutParams onCreateLayoutParams() { return new ViewGroup.LayoutParams(-1, -1); }
        /**
         * true keeps the page preloading. The engine then leaves the current page in place until
         * endPreloading is called.
         */
        @Override public boolean onPreloadPage(PageContext context) { calls.add(pageName + ".preload"); return preloads; }
        @Override public void onEnterPage(PageContext context) { entered = context; calls.add(pageName + ".enter"); }
        @Override public void onRecyclePage(PageContext context) { calls.add(pageName + ".recycle"); }
        @Override public PageContext onLeavePage(String next) { calls.add(pageName + ".leave"); return leaveWith; }
    }

    PageEngine engine;

    @Before
    public void setUp() {
        Recorder.calls.clear();
        Recorder.preloadNext = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new PageEngine(activity, 0);
        engine.addPage(new Recorder(), "A");
        engine.addPage(new Recorder(), "B");
        engine.addPage(new Recorder(), "C");
    }

    Recorder cur() { return (Recorder) engine.getCurPage(); }

    @Test
    public void goBackEntersTheLeftPageWithTheContextItSaved() {
        engine.jumpToPage("A", new PageContext());
        // The context A returns when left carries the number, and A must be entered again with it
        // after goBack.
        cur().leaveWith = new PageContext().addParam("number", "600111222");
        engine.jumpToPage("B", new PageContext(), 1, 2);
        assertEquals(1, engine.historyCount());
        assertTrue(engine.goBack());
        assertEquals("A", cur().pageName);
        assertEquals("600111222", cur().entered.paramByName("number"));
        assertEquals(0, engine.historyCount());
        assertFalse(engine.goBack());
    }

    @Test
    public void noHistoryPagesAreSkippedAndClearHistoryDropsAll() {
        engine.jumpToPage("A", new PageContext());
        engine.jumpToPage("B", new PageContext());
        // B leaves with HISTORY_NOHISTORY, so only A is kept, and goBack from C lands on A.
        cur().leaveWith = Page.HISTORY_NOHISTORY;
        engine.jumpToPage("C", new PageContext());
        assertEquals(1, engine.historyCount());
        engine.goBack();
        assertEquals("A", cur().pageName);

        engine.jumpToPage("B", new PageContext());
        // The trailing true drops the whole history, so the count is 0 even after two jumps.
        engine.jumpToPage("C", new PageContext(), 2, 1, true);
        assertEquals(0, engine.historyCount());
    }

    @Test
    public void cachedPageIsRecycledNotEnteredAgain() {
        engine.jumpToPage("A", new PageContext());
        Recorder a = cur();
        // With cachePage set, goBack reuses the same A. The calls must be exactly B.leave then
        // A.recycle, with no preload or enter for A.
        a.leaveWith.cachePage = true;
        engine.jumpToPage("B", new PageContext());
        Recorder.calls.clear();
        engine.goBack();
        assertSame(a, engine.getCurPage());
        assertEquals(List.of("B.leave", "A.recycle"), Recorder.calls);
        assertSame(engine, a.contentView.getParent());
    }

    @Test
    public void preloadingPageIsEnteredOnlyOnEndPreloadingTrue() {
        engine.jumpToPage("A", new PageContext());
        Recorder a = cur();
        Recorder.preloadNext = true;
        engine.jumpToPage("B", new PageContext());
        assertSame(a, engine.getCurPage());
        // false leaves A current and adds nothing to history. In the second round, true switches
        // to B and puts A in history.
        Recorder.latest.endPreloading(false);
        assertSame(a, engine.getCurPage());
        assertEquals(0, engine.historyCount());

        engine.jumpToPage("B", new PageContext());
        Recorder.latest.endPreloading(true);
        assertEquals("B", cur().pageName);
        assertEquals(1, engine.historyCount());
    }
}
