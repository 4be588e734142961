/*
 * Wraps a RecyclerView as the scrolling content of a pull-to-refresh layout. It builds the
 * RecyclerView, copies the host's background onto it, and answers the base layout's questions
 * about visible positions, padding and whether the list is empty or at either edge. Edge checks
 * need a layout manager (and, for the bottom edge, an adapter) on the content view before they can
 * return true. The public setters pass calls through to mContentView and do nothing while it is
 * null.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import org.velreren.basecore.widget.ptr.internal.IAdapter;
import org.velreren.basecore.widget.ptr.internal.WrapScrollListener;
import org.velreren.basecore.widget.ptr.util.RecyclerViewUtils;
import org.velreren.basecore.widget.ptr.util.ScrollConvertUtils;

public class PtrSimpleRecyclerView extends PtrSimpleLayout<RecyclerView> {

    //构造函数
    public PtrSimpleRecyclerView(Context context) {
        this(context, null);
    }
    //构造函数
    public PtrSimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    //构造函数
    public PtrSimpleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    //Adapter 使用IAdapter的setAdapter的方法，实现在setAdapter的时候把IAdapter转换成RecyclerView的Adapter
    @SuppressWarnings("unchecked")
    @Override
    public void setIAdapter(IAdapter adapter) {
        // Adapters that are not RecyclerView.Adapter subclasses are silently ignored, so the list
        // keeps its previous adapter.
        if (adapter instanceof RecyclerView.Adapter) {
            setAdapter((RecyclerView.Adapter) adapter);
        }
    }

    @Override
    public void addOnScrollListener(WrapScrollListener<RecyclerView> wrapScrollListener) {
        // The wrapped listener is converted to a RecyclerView.OnScrollListener and handed to the
        // overload below, which drops it if the content view is null.
        addOnScrollListener(ScrollConvertUtils.convertWrapToRecyclerScroll(wrapScrollListener));
    }

    @Override
    protected RecyclerView initContentView(Context context) {
        RecyclerView recyclerView = new PinnedSectionRecyclerView(context);
        // Turns off the platform overscroll effect on the content view.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutParams(generateDefaultLayoutParams());
        // Copies the host's background onto the content view; when the host has none, the
        // RecyclerView keeps its own.
        Drawable background = getBackground();
        if (background != null) {
            recyclerView.setBackgroundDrawable(background);
        }
        return recyclerView;
    }

    @Override
    public void scrollToFirstItem(boolean smooth) {
        if (!smooth) {
            RecyclerViewUtils.setSelection(mContentView, 0);
            mContentView.onWindowFocusChanged(false);
        } else {
            int firstIndex = getFirstVisiblePosition();
            // Jumps close to the top before animating, so the smooth scroll covers at most four
            // items; e.g. with item 50 first visible it jumps to 4, then animates to 0.
            if (firstIndex > 4) {
                RecyclerViewUtils.setSelection(mContentView, 4);
            }
            mContentView.smoothScrollToPosition(0);
        }

    }

    /**
     * 这个方法用于确定ContentView是不是空白的
     */
    @Override
    protected boolean emptyContentView() {
        // Counts as empty when the view, its layout manager or its adapter is missing, or the
        // adapter has zero items, so a filled adapter without a layout manager still reads as
        // empty.
        if (mContentView != null && mContentView.getLayoutManager() != null) {
            if (mContentView.getAdapter() != null && mContentView.getAdapter().getItemCount() != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getFirstVisiblePosition() {
        return RecyclerViewUtils.getFirstVisiblePosition(mContentView);
    }

    @Override
    protected boolean seeFirstItemCompletely() {
        // True only when item 0 is fully on screen, not merely partly visible.
        return mContentView != null && mContentView.getLayoutManager() != null &&
                RecyclerViewUtils.getFirstCompletelyVisiblePosition(mContentView) == 0;
    }

    @Override
    public int getLastVisiblePosition() {
        return RecyclerViewUtils.getLastVisiblePosition(mContentView);
    }

    @Override
    protected boolean seeLastItemCompletely() {
        // Compares against the adapter's last index; e.g. with 20 items this is true when position
        // 19 is completely visible.
        return mContentView != null && mContentView.getLayoutManager() != null && mContentView.getAdapter() != null &&
                RecyclerViewUtils.getLastCompletelyVisiblePosition(mContentView) ==
                        mContentView.getAdapter().getItemCount() - 1;
    }

    @Override
    protected int getListPaddingRight() {
        return mContentView.getPaddingRight();
    }

    @Override
    protected int getListPaddingLeft() {
        return mContentView.getPaddingLeft();
    }

    @Override
    protected int getListPaddingBottom() {
        return mContentView.getPaddingBottom();
    }

    @Override
    protected int getListPaddingTop() {
        return mContentView.getPaddingTop();
    }

    @Override
    protected void scrollListBy(int offsetY) {
        // Scrolls vertically only; a positive offset moves toward later items.
        mContentView.scrollBy(0, offsetY);
    }

    /**
     * Like the other setters below, this is a no-op while the content view is null.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (mContentView != null) {
            mContentView.setLayoutManager(layoutManager);
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (mContentView != null) {
            mContentView.setAdapter(adapter);
        }
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        if (mContentView != null) {
            mContentView.addOnScrollListener(onScrollListener);
        }
    }

    public void removeOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        if (mContentView != null) {
            mContentView.removeOnScrollListener(onScrollListener);
        }
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        if (mContentView != null) {
            mContentView.addItemDecoration(decor);
        }
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        if (mContentView != null) {
            mContentView.setItemAnimator(animator);
        }
    }
}
