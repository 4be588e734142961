/*
 * A ListView that keeps a pinned section header over its rows. It leaves the pinning logic to
 * PinnedSectionHelper and answers the helper's questions about adapter, positions and children
 * through its IPinnedSectionView methods. Scrolling, data changes, state restore, layout, drawing,
 * invalidation and touch are each passed on to the helper. Layout, drawing and invalidation reach
 * it after the ListView's own work, and touch reaches it first. The view keeps its own scroll
 * listener installed and forwards any listener set from outside, and setAdapter moves the
 * DataSetObserver onto the new adapter.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.velreren.basecore.widget.ptr.helper.PinnedSectionHelper;
import org.velreren.basecore.widget.ptr.internal.IPinnedSection;
import org.velreren.basecore.widget.ptr.internal.IPinnedSectionView;

/**
 * ListView with pinned section header view，与PinnedSectionRecyclerView共用PinnedSectionHelper
 */
public class PinnedSectionListView extends ListView implements IPinnedSectionView {

    /** ListView的构造函数会先于赋值调用下面的覆盖方法，所以都判断null */
    private final PinnedSectionHelper mPinnedSectionHelper;
    /** ListView只有一个滚动监听的位置：自己占用它，外部设置的监听由它转发 */
    private OnScrollListener mDelegateOnScrollListener;

    /**
     * Any change or invalidation of the adapter's data rebuilds the pinned shadow. setAdapter
     * keeps this observer registered only on the current adapter.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedSectionHelper.recreatePinnedShadow();
        }

        @Override
        public void onInvalidated() {
            mPinnedSectionHelper.recreatePinnedShadow();
        }
    };

    /**
     * This is the one listener the ListView holds. The outside listener sees each event first,
     * then the helper updates its pinned state from the first visible position and the visible
     * count, so pinning keeps working when no outside listener is set.
     */
    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            mPinnedSectionHelper.onScrolled(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // initView calls into the helper, so in every constructor it must run after this
        // assignment.
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }

    private void initView() {
        // Calls super directly so the view's own listener takes the ListView's single slot,
        // instead of being stored as the delegate by the override below.
        super.setOnScrollListener(mOnScrollListener);
        mPinnedSectionHelper.initView();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only the view's own listener reaches the ListView. Anything else, null included, just
        // replaces the delegate, so passing null stops forwarding while the helper still gets
        // scroll events.
        if (listener == mOnScrollListener) {
            super.setOnScrollListener(listener);
        } else {
            mDelegateOnScrollListener = listener;
        }
    }

    /**
     * 有header/footer时getAdapter()是包装过的adapter，分组信息要问被包装的那个
     */
    private ListAdapter getWrappedAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Nullable
    public View getListChildAt(int index) {
        return getChildAt(index);
    }

    public int getItemCount() {
        // Uses the outer adapter, so when header or footer views exist the count includes those
        // rows and positions match the ones the ListView reports.
        ListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    public int getItemViewType(int position) {
        // Header and footer rows get their view type from the outer adapter, while the pinned
        // check below asks only the wrapped adapter about a type.
        ListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getItemViewType(position) : 0;
    }

    public boolean isItemViewTypePinned(int viewType) {
        // False when there is no adapter or the wrapped adapter does not implement IPinnedSection,
        // since instanceof is false for null.
        ListAdapter adapter = getWrappedAdapter();
        return adapter instanceof IPinnedSection && ((IPinnedSection) adapter).isItemTypePinned(viewType);
    }

    @Nullable
    public SectionIndexer getSectionIndexer() {
        ListAdapter adapter = getWrappedAdapter();
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    @Nullable
    public View createViewAt(int position, View convertView) {
        ListAdapter adapter = getAdapter();
        // The row view is built by the outer adapter with this list as its parent; without an
        // adapter the result is null.
        return adapter != null ? adapter.getView(position, convertView, this) : null;
    }

    /**
     * Protected in the framework; overridden only to widen access to public, with behavior
     * unchanged.
     */
    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    public long getItemId(int position) {
        ListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getItemId(position) : 0L;
    }

    /**
     * Same as above: public access to the framework's drawChild, nothing added.
     */
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public void superDispatchTouchEvent(MotionEvent ev) {
        // Runs the ListView's touch handling without going through the override below, so the
        // event is not handed to the helper a second time.
        super.dispatchTouchEvent(ev);
    }

    /**
     * 和点击列表条目一样交给OnItemClickListener
     */
    public boolean performPinnedItemClick(View pinnedItem, int pinnedPosition, long pinnedId) {
        // Returns what performItemClick returns: true only when an item click listener was called.
        return performItemClick(pinnedItem, pinnedPosition, pinnedId);
    }

    @Override
    public boolean adapterNull() {
        // True with no adapter and also with an empty one. Header and footer views count as items
        // here, so a list holding only headers is not treated as empty.
        return getAdapter() == null || getItemCount() == 0;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // The rebuild is posted to a later main-thread pass, after the restored state has been
        // taken in, rather than run inside the restore call.
        post(new Runnable() {
            @Override
            public void run() {
                mPinnedSectionHelper.recreatePinnedShadow();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        // Unregistering before registering lets the same adapter be set again without a second
        // registration, which Android's Observable rejects with an exception.
        if (old != null) {
            old.unregisterDataSetObserver(mDataSetObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // Dropped only when the adapter really changes; setting the same adapter again keeps the
        // current shadow.
        if (old != adapter && mPinnedSectionHelper != null) {
            mPinnedSectionHelper.destroyPinnedShadow();
        }
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The helper works on children that super has already placed.
        super.onLayout(changed, l, t, r, b);
        if (mPinnedSectionHelper != null) {
            mPinnedSectionHelper.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the pinned view sits on top of the rows.
        super.dispatchDraw(canvas);
        if (mPinnedSectionHelper != null) {
            mPinnedSectionHelper.dispatchDraw(canvas);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mPinnedSectionHelper != null) {
            mPinnedSectionHelper.invalidate();
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
        if (mPinnedSectionHelper != null) {
            mPinnedSectionHelper.postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees every touch first. When it reports the event handled, the short-circuit
        // skips super and the rows never receive that event.
        boolean result = false;
        if (mPinnedSectionHelper != null) {
            result = mPinnedSectionHelper.dispatchTouchEvent(ev);
        }
        return result || super.dispatchTouchEvent(ev);
    }
}
