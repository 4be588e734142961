/*
 * Adapts one WrapScrollListener to the scroll listener of either a RecyclerView or an AbsListView,
 * so code written once against the ListView-style onScroll(first visible, visible count, total)
 * callback can follow both widgets. Each method returns a new platform listener. It passes state
 * changes through unchanged and hands the three position values on at every scroll callback,
 * computing them itself for RecyclerView.
 */
package org.velreren.basecore.widget.ptr.util;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

import org.velreren.basecore.widget.ptr.internal.WrapScrollListener;

/**
 * 把WrapScrollListener转换成ListView或RecyclerView自己的滚动监听
 */
public class ScrollConvertUtils {

    /**
     * RecyclerView的onScrolled转换成ListView式的onScroll(第一个可见位置, 可见数, 总数)
     */
    public static RecyclerView.OnScrollListener convertWrapToRecyclerScroll(final WrapScrollListener<RecyclerView> listener) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                listener.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The scroll deltas are dropped. The positions are worked out again from the view
                // on each call, and with no adapter set the total is reported as 0.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                listener.onScroll(recyclerView, RecyclerViewUtils.getFirstVisiblePosition(recyclerView),
                        RecyclerViewUtils.getVisibleItemCount(recyclerView), adapter == null ? 0 : adapter.getItemCount());
            }
        };
    }

    /**
     * 回调里传的是绑定的view本身（而不是AbsListView）
     */
    public static <V extends AbsListView> AbsListView.OnScrollListener convertWrapToAbsScroll(final WrapScrollListener<V> listener, final V view) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        };
    }
}
