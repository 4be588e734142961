/*
 * Pairs a RecyclerView with a PinnedSectionHelper so a section header can stay pinned at the top
 * while the list scrolls. The view answers the list-style questions the helper asks through
 * IPinnedSectionView: visible positions, child views, padding, view types, item ids and pinned
 * types. It forwards layout, drawing, invalidation and touch events to the helper. The pinned
 * shadow is rebuilt when the adapter reports a full change or after state is restored, and dropped
 * when a different adapter is set. Each constructor builds the helper before initView, so the
 * scroll listener and the helper's setup always find it.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import org.velreren.basecore.widget.ptr.helper.PinnedSectionHelper;
import org.velreren.basecore.widget.ptr.internal.IPinnedSection;
import org.velreren.basecore.widget.ptr.internal.IPinnedSectionView;
import org.velreren.basecore.widget.ptr.util.RecyclerViewUtils;

/**
 * RecyclerView with pinned section header view
 */
public class PinnedSectionRecyclerView extends RecyclerView implements IPinnedSectionView {

    private final PinnedSectionHelper mPinnedSectionHelper;
    /**
     * Only onChanged is overridden, so notifyDataSetChanged rebuilds the shadow; item-range
     * notifications fall to the base observer's empty methods.
     */
    private final AdapterDataObserver mDataSetObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            mPinnedSectionHelper.recreatePinnedShadow();
        }
    };

    /**
     * Turns each scroll into a first-visible position and a visible count. For example, rows 12 to
     * 17 on screen give 12 and 6, which are passed to the helper.
     */
    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int firstVisibleItem = RecyclerViewUtils.getFirstVisiblePosition(view);
            int visibleItemCount = RecyclerViewUtils.getVisibleItemCount(view);
            mPinnedSectionHelper.onScrolled(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionRecyclerView(Context context) {
        super(context);
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }

    public PinnedSectionRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }

    public PinnedSectionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPinnedSectionHelper = new PinnedSectionHelper(this, this);
        initView();
    }


    private void initView() {
        addOnScrollListener(mOnScrollListener);
        mPinnedSectionHelper.initView();
    }

    @Nullable
    public View getListChildAt(int position) {
        return getLayoutManager() != null ? getLayoutManager().getChildAt(position)
                : null;
    }

    public int getItemCount() {
        Adapter adapter = getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public int getListPaddingTop() {
        return getPaddingTop();
    }

    public int getListPaddingLeft() {
        return getPaddingLeft();
    }

    public int getListPaddingRight() {
        return getPaddingRight();
    }

    public int getListPaddingBottom() {
        return getPaddingBottom();
    }

    public int getItemViewType(int position) {
        Adapter adapter = getAdapter();
        return adapter != null ? adapter.getItemViewType(position) : 0;
    }

    public boolean isItemViewTypePinned(int viewType) {
        Adapter adapter = getAdapter();
        return adapter instanceof IPinnedSection
                && ((IPinnedSection) adapter).isItemTypePinned(viewType);
    }

    @Nullable
    public SectionIndexer getSectionIndexer() {
        return getAdapter() instanceof SectionIndexer ? (SectionIndexer) getAdapter() : null;
    }

    public int getFirstVisiblePosition() {
        return RecyclerViewUtils.getFirstVisiblePosition(this);
    }

    @Override
    public int getLastVisiblePosition() {
        return RecyclerViewUtils.getLastVisiblePosition(this);
    }

    @Nullable
    public View createViewAt(int position, View convertView) {
        View view = null;
        Adapter adapter = getAdapter();
        if (adapter != null) {
            ViewHolder holder = adapter.createViewHolder(this, adapter.getItemViewType(position));
            if (holder != null) {
                adapter.bindViewHolder(holder, position);
                view = holder.itemView;
            }
        }
        return view;
    }

    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public long getItemId(int position) {
        Adapter adapter = getAdapter();
        return adapter != null ? adapter.getItemId(position) : 0L;
    }

    /**
     * Lets the helper reach the base dispatch directly, skipping the override below that would
     * route the event back to the helper.
     */
    public void superDispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
    }

    public boolean performPinnedItemClick(View v, int pos, long id) {
        return v != null && v.performClick();
    }

    @Override
    public boolean adapterNull() {
        // Treats an adapter with zero items the same as having no adapter.
        return getAdapter() == null || getItemCount() == 0;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Posted, so the shadow is rebuilt on a later pass of the message queue rather than in the
        // middle of the restore.
        post(new Runnable() {
            @Override
            public void run() {
                // The null checks in these overrides cover calls made from the superclass
                // constructor, when the final helper field is not assigned yet.
                if (mPinnedSectionHelper != null) {
                    mPinnedSectionHelper.recreatePinnedShadow();
                }
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Read before super.setAdapter replaces it, so the observer is taken off the adapter that
        // is going away. Setting the same adapter again unregisters and re-registers it, which
        // leaves one registration.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mDataSetObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataSetObserver);
        }

        if (old != adapter && mPinnedSectionHelper != null) {
            mPinnedSectionHelper.destroyPinnedShadow();
        }

        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPinnedSectionHelper != null) {
            mPinnedSectionHelper.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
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
        boolean result = false;
        if (mPinnedSectionHelper != null) {
            // The helper sees the event first; when it consumes it, the list's own dispatch is
            // skipped entirely.
            result = mPinnedSectionHelper.dispatchTouchEvent(ev);
        }
        return result || super.dispatchTouchEvent(ev);
    }
}
