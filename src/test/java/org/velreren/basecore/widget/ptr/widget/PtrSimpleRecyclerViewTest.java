/*
 * Robolectric tests for the RecyclerView variant of the pull-to-refresh widget, mirroring the list
 * tests. Refresh and load-more run in one sequence, auto-load is checked to fire once per last
 * row, and the wrapper and native scroll listeners are checked side by side.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
public class PtrSimpleRecyclerViewTest {
    private Activity activity;
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        activity = activity();
    }

    private PtrSimpleRecyclerView show(int rows, AttributeSet attrs) {
        PtrSimpleRecyclerView ptr = new PtrSimpleRecyclerView(activity, attrs);
        ptr.setOnRefreshListener(listener);
        // A RecyclerView lays out no rows without a LayoutManager, so one is set before the
        // adapter is bound.
        ptr.setLayoutManager(new LinearLayoutManager(activity));
        ptr.setIAdapter(new RecyclerRows(rows));
        PtrTestSupport.show(activity, ptr);
        return ptr;
    }

    @Test
    public void pullDownRefreshesAndPullUpAtTheEndLoadsMore() {
        PtrSimpleRecyclerView ptr = show(12, null);
        drag(ptr, 100, 300);
        assertEquals(1, listener.refresh);
        assertEquals(80, ptr.getContentView().getTop());
        ptr.stop("已更新");
        idle(1000);
        // After stop and the idle period, the content returns from the header offset of 80 to 0.
        assertEquals(0, ptr.getContentView().getTop());
        assertEquals(PtrStatus.PTR_STATUS_INIT, ptr.getStatus());

        drag(ptr, 400, 100);   // 滚到底
        // The first upward drag only scrolls to the end, so no load has started yet.
        assertEquals(0, listener.load);
        drag(ptr, 400, 100);
        assertEquals(1, listener.load);
        assertEquals(PtrStatus.PTR_STATUS_LOADING, ptr.getStatus());
        ptr.stop();
        idle(1000);
        assertEquals(PtrStatus.PTR_STATUS_INIT, ptr.getStatus());
        // The refresh count is still 1, so the load cycle did not trigger a refresh.
        assertEquals(1, listener.refresh);
    }

    @Test
    public void autoLoadFiresOnceWhenTheLastRowIsReached() {
        PtrSimpleRecyclerView ptr = show(12, Robolectric.buildAttributeSet().addAttribute(R.attr.load_auto, "true").build());
        RecyclerView list = ptr.getContentView();
        list.scrollBy(0, 300);
        idle(500);
        assertEquals(1, listener.load);
        ptr.stop();
        idle(1000);
        // The last visible row is the same as before, so this scroll must not start a second auto
        // load.
        list.scrollBy(0, 300);
        idle(500);
        assertEquals(1, listener.load);
    }

    @Test
    public void scrollListenersAddedBothWaysAreCalled() {
        PtrSimpleRecyclerView ptr = show(30, null);
        final List<String> calls = new ArrayList<>();
        ptr.addOnScrollListener(new WrapScrollListener<RecyclerView>() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
            }

            @Override
            public void onScroll(RecyclerView view, int first, int visible, int total) {
                // This records the first position, the last position (first + visible - 1) and the
                // total.
                calls.add("wrap " + first + " " + (first + visible - 1) + " " + total);
            }
        });
        ptr.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                calls.add("state " + newState);
            }
        });
        // Starting from the top makes the positions reached by the drag predictable.
        ptr.getContentView().scrollToPosition(0);
        drag(ptr, 400, 100);
        assertTrue(calls.toString(), calls.contains("state " + RecyclerView.SCROLL_STATE_DRAGGING));
        // A first position of 5 with a last of 13 means 9 rows are visible out of 30.
        assertTrue(calls.toString(), calls.contains("wrap 5 13 30"));
    }
}
