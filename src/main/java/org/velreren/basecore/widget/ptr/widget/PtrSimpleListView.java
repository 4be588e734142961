/*
 * ListView implementation of the pull-to-refresh layout. It builds a PinnedSectionListView with no
 * dividers, scrollbar, selector highlight, fading edge or overscroll, and gives it one internal
 * scroll listener. That listener passes each event first to the deprecated forward listener and
 * then to every registered listener in the order added. Content queries such as visibility,
 * padding and emptiness read the ListView, and header or footer rows can be added only before an
 * adapter is set.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.velreren.basecore.widget.ptr.internal.IAdapter;
import org.velreren.basecore.widget.ptr.internal.WrapScrollListener;
import org.velreren.basecore.widget.ptr.util.ScrollConvertUtils;

public class PtrSimpleListView extends PtrSimpleLayout<ListView>  {
    /**
     * Has no initializer, like mScrollListeners, so values stored while the superclass constructor
     * runs are not reset by field initialization afterwards.
     */
    private AbsListView.OnScrollListener mForwardScrollListener;

    /**
     * Created lazily because the superclass constructor adds its auto-load listener before this
     * class's own construction begins.
     */
    private List<AbsListView.OnScrollListener> mScrollListeners;

    public PtrSimpleListView(Context context) {
        super(context);
    }

    public PtrSimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrSimpleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setIAdapter(IAdapter ia) {
        // Adapters that are not ListAdapters are ignored without error.
        if (ia instanceof ListAdapter) {
            setAdapter((ListAdapter) ia);
        }
    }

    @Override
    public void addOnScrollListener(WrapScrollListener<ListView> onScrollListener) {
        ensureScrollListeners();
        // Wraps the typed listener for the content view, which the superclass constructor has
        // already set before it adds its listener.
        mScrollListeners.add(ScrollConvertUtils.convertWrapToAbsScroll(onScrollListener, getContentView()));
    }

    public void addOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        ensureScrollListeners();
        mScrollListeners.add(scrollListener);
    }

    public void removeOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        ensureScrollListeners();
        mScrollListeners.remove(scrollListener);
    }

    private void ensureScrollListeners() {
        if (mScrollListeners == null) {
            mScrollListeners = new ArrayList<>();
        }
    }

    @Override
    protected ListView initContentView(Context context) {
        ListView listView = new PinnedSectionListView(context);
        // no dividers
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);

        listView.setLayoutParams(generateDefaultLayoutParams());
        listView.setSelector(new ColorDrawable());
        listView.setScrollingCacheEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only a background present when the content view is built is copied onto the list.
        Drawable background = getBackground();
        if (background != null) {
            listView.setBackgroundDrawable(background);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(mForwardScrollListener != null) {
                    mForwardScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (mScrollListeners != null) {
                    for (AbsListView.OnScrollListener l : mScrollListeners) {
                        l.onScrollStateChanged(view, scrollState);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(mForwardScrollListener != null) {
                    mForwardScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (mScrollListeners != null) {
                    for (AbsListView.OnScrollListener l : mScrollListeners) {
                        l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            }
        });

        return listView;
    }

    @Override
    public void scrollToFirstItem(boolean smooth) {
        if(smooth) {
            // From far down, for example at position 120, the list jumps to row 4 first so the
            // smooth scroll covers only a few rows.
            if(getFirstVisiblePosition() > 4) {
                // jump near the top first, then scroll smoothly
                mContentView.setSelection(4);
            }

            mContentView.smoothScrollToPosition(0);
        } else {
            mContentView.setSelection(0);
            mContentView.onWindowFocusChanged(false);

        }

    }

    @Override
    protected int getListPaddingRight() {
        return mContentView.getListPaddingRight();
    }

    @Override
    protected int getListPaddingLeft() {
        return mContentView.getListPaddingLeft();
    }

    @Override
    protected int getListPaddingBottom() {
        return mContentView.getListPaddingBottom();
    }

    @Override
    protected int getListPaddingTop() {
        return mContentView.getListPaddingTop();
    }

    @Override
    protected void scrollListBy(int offset) {
        ListViewCompat.scrollListBy(mContentView, offset);
    }

    @Override
    protected boolean emptyContentView() {
        // Empty means no adapter or no laid-out children, which also covers an adapter with zero
        // rows.
        return mContentView == null || mContentView.getAdapter() == null || mContentView.getChildCount() == 0 || mContentView.getChildAt(0) == null;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mContentView.getFirstVisiblePosition();
    }

    @Override
    protected boolean seeFirstItemCompletely() {
        // True only when adapter position 0 is the first child and its top edge sits at exactly
        // zero.
        View topChild = mContentView.getChildAt(0);
        // top visible view top position is equal to top coordinate
        return (topChild != null && mContentView.getFirstVisiblePosition() == 0 && topChild.getTop() == 0);
    }

    @Override
    public int getLastVisiblePosition() {
        return mContentView.getLastVisiblePosition();
    }

    @Override
    protected boolean seeLastItemCompletely() {
        // The last index, e.g. 20 items give 19. It counts header and footer rows, because
        // getAdapter() returns the wrapping adapter when those are present.
        int lastItemPosition = mContentView.getAdapter().getCount() - 1;
        View bottomChildView = mContentView.getChildAt(mContentView.getChildCount() - 1);
        // The last child must end at or above the list's height. A row whose bottom is 1010 in a
        // 1000-pixel list is not seen completely.
        boolean seeBottomCompletely = bottomChildView != null && bottomChildView.getBottom() <= mContentView.getHeight();

        return mContentView.getLastVisiblePosition() == lastItemPosition && seeBottomCompletely;
    }

    public ListAdapter getAdapter() {
        if(mContentView != null) {
            return mContentView.getAdapter();
        } else {
            return null;
        }
    }

    public void setAdapter(ListAdapter adapter) {
        if(mContentView != null) {
            mContentView.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if(mContentView != null) {
            mContentView.setOnItemClickListener(listener);
        }
    }

    public void addHeaderView(View view) {
        if(view == null || mContentView == null) {
            return;
        }

        // Once an adapter is set, the call is ignored.
        if(mContentView.getAdapter() != null) {
            // header views are only added before the adapter is set
            return;
        }

        try {
            // A view the list already places at a position is not added twice.
            if (mContentView.getPositionForView(view) != AdapterView.INVALID_POSITION) {
                return;
            }
        } catch (NullPointerException e) {
            // ignore and add the view
        }

        mContentView.addHeaderView(view);

    }

    public void addFooterView(View view) {
        if(view == null || mContentView == null) {
            return;
        }

        // Footers follow the same rules as headers: only before an adapter, and no duplicates.
        if(mContentView.getAdapter() != null) {
            // footer views are only added before the adapter is set
            return;
        }

        try {
            if (mContentView.getPositionForView(view) != AdapterView.INVALID_POSITION) {
                return;
            }
        } catch (NullPointerException e) {
            // ignore and add the view
        }

        mContentView.addFooterView(view);
    }


    /**
     *
     * Use addOnScrollListener instead
     */
    @Deprecated
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // Holds a single listener, so a second call replaces the first. It runs before the
        // listeners added through addOnScrollListener.
        mForwardScrollListener = onScrollListener;
    }
}
