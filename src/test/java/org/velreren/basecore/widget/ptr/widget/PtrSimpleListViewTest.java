/*
 * Robolectric tests for the pull-to-refresh list widget, driven with real touch events and scroll
 * calls. Each test builds the widget through show(), drags or scrolls it, advances time with
 * idle(), and then checks the listener counters, the status and the content view's top offset.
 * Pull-down refresh, pull-up loading, automatic loading, disabled modes, an empty list and both
 * kinds of scroll listener are covered. The refresh header height of 80 is the expected content
 * offset while refreshing and the release threshold.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.R;
import org.velreren.basecore.widget.ptr.PtrTestSupport;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout.PtrStatus;
import org.velreren.basecore.widget.ptr.internal.WrapScrollListener;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.velreren.basecore.widget.ptr.PtrTestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class PtrSimpleListViewTest {
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so the refresh and load counters start fresh
     * every time.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        activity = activity();
    }

    /**
     * The listener is set and the given number of rows is bound before the widget is attached, so
     * each test starts from a laid-out list.
     */
    private PtrSimpleListView show(int rows, AttributeSet attrs) {
        PtrSimpleListView ptr = new PtrSimpleListView(activity, attrs);
        ptr.setOnRefreshListener(listener);
        ptr.setAdapter(new ListRows(rows));
        PtrTestSupport.show(activity, ptr);
        return ptr;
    }

    private static String footerText(PtrSimpleListView ptr) {
        return ((TextView) ptr.getLoadView().findViewById(R.id.footer_hint_text)).getText().toString();
    }

    @Test
    public void pullDownRefreshesAndStopShowsTextAndScrollsBack() {
        PtrSimpleListView ptr = show(30, null);
        // Dragging from 100 to 300 moves 200, which is past the 80 refresh line.
        drag(ptr, 100, 300);
        assertEquals(1, listener.refresh);
        assertEquals(PtrStatus.PTR_STATUS_REFRESHING, ptr.getStatus());
        assertEquals(80, ptr.getContentView().getTop());   // 停在刷新头的高度

        // stop(text) puts the given text in the footer hint view while the header slides back.
        ptr.stop("已更新");
        assertEquals("已更新", footerText(ptr));
        idle(1000);
        assertEquals(0, ptr.getContentView().getTop());
        assertEquals(PtrStatus.PTR_STATUS_INIT, ptr.getStatus());
        // A refresh must not count as a load.
        assertEquals(0, listener.load);
    }

    @Test
    public void pullUpAtTheEndLoadsMore() {
        PtrSimpleListView ptr = show(12, null);
        drag(ptr, 400, 100);   // 先滚到底，再上拉
        drag(ptr, 400, 100);
        // Only the second drag counts, because the first one only reaches the last row.
        assertEquals(1, listener.load);
        assertEquals(PtrStatus.PTR_STATUS_LOADING, ptr.getStatus());
        assertEquals("正在加载…", footerText(ptr));

        // With empty text, the footer falls back to the finished hint that the next line asserts.
        ptr.stopDelay("", 500);
        assertEquals("加载完成", footerText(ptr));
        // This waits well past the 500 delay, so the reset to the initial state has run.
        idle(1500);
        assertEquals(PtrStatus.PTR_STATUS_INIT, ptr.getStatus());
        assertEquals(0, listener.refresh);
    }

    @Test
    public void autoLoadFiresOnceWhenTheLastRowIsReached() {
        // The load_auto attribute turns on loading without a pull once the last row becomes
        // visible.
        PtrSimpleListView ptr = show(12, Robolectric.buildAttributeSet().addAttribute(R.attr.load_auto, "true").build());
        ListView list = ptr.getContentView();
        ListViewCompat.scrollListBy(list, 300);
        idle(500);
        assertEquals(1, listener.load);
        ptr.stop();
        idle(1000);
        ListViewCompat.scrollListBy(list, 300);   // 最后一条没变，不再自动加载
        idle(500);
        assertEquals(1, listener.load);
    }

    @Test
    public void releaseExactlyAtTheLineStartsRefreshOrLoad() {
        PtrSimpleListView ptr = show(12, Robolectric.buildAttributeSet().addAttribute(R.attr.load_auto, "true").build());
        // 180 - 100 = 80, so the release lands on the threshold itself and shows that the check
        // includes equality.
        drag(ptr, 100, 180);   // 正好在刷新线(80)松手
        assertEquals(1, listener.refresh);
        ptr.stop();
        idle(1000);
        // 手指按着时自动加载把加载尾滚到加载线，手指原地抬起
        long down = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        ListViewCompat.scrollListBy(ptr.getContentView(), 300);
        idle(500);
        // The up event uses the same coordinates as the down event, so only the auto-load scroll
        // moved the footer, and the release still starts the load.
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(1, listener.load);
        assertEquals(PtrStatus.PTR_STATUS_LOADING, ptr.getStatus());
    }

    @Test
    public void disabledRefreshAndLoadDoNotFire() {
        // Refresh is turned off through the attribute and load through the setter, so both ways of
        // disabling are covered.
        PtrSimpleListView ptr = show(12, Robolectric.buildAttributeSet().addAttribute(R.attr.refresh_enable, "false").build());
        ptr.setPullLoadEnable(false);
        drag(ptr, 100, 300);
        drag(ptr, 400, 100);
        drag(ptr, 400, 100);
        assertEquals(0, listener.refresh + listener.load);
        assertEquals(PtrStatus.PTR_STATUS_INIT, ptr.getStatus());

        ptr.setPullRefreshEnable(true);
        // After refresh is turned back on, a refresh can start from code without any touch.
        ptr.doAutoRefresh();
        idle(500);
        assertEquals(1, listener.refresh);
        assertEquals(PtrStatus.PTR_STATUS_REFRESHING, ptr.getStatus());
    }

    @Test
    public void pullingAnEmptyListDoesNothing() {
        PtrSimpleListView ptr = show(0, null);
        drag(ptr, 100, 300);
        drag(ptr, 300, 100);
        assertEquals(0, listener.refresh + listener.load);
        // The content stays at offset 0 in both directions when there are no rows.
        assertEquals(0, ptr.getContentView().getTop());
    }

    @Test
    public void scrollListenersAddedBothWaysAreCalled() {
        PtrSimpleListView ptr = show(30, null);
        final List<String> calls = new ArrayList<>();
        // One listener uses the wrapper interface typed to ListView and the other the platform
        // AbsListView interface, and both go through the same addOnScrollListener name.
        ptr.addOnScrollListener(new WrapScrollListener<ListView>() {
            @Override
            public void onScrollStateChanged(ListView view, int scrollState) {
            }

            @Override
            public void onScroll(ListView view, int first, int visible, int total) {
                calls.add("wrap " + first);
            }
        });
        ptr.addOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                calls.add("state " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        drag(ptr, 400, 100);
        assertTrue(calls.toString(), calls.contains("state " + AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        // "wrap 5" means the first visible position after the drag is row 5.
        assertTrue(calls.toString(), calls.contains("wrap 5"));
    }
}
