/*
 * The host list forwards its scroll, layout, draw and touch callbacks here, and all item data and
 * child drawing go back through IPinnedSectionView. onScrolled decides which section position
 * needs a shadow. ensureShadowForPosition creates or reuses it and computes mTranslateY, and
 * dispatchDraw and dispatchTouchEvent only read that state. initView should run before touch
 * handling: until then the touch slop is 0, so any vertical move hands a gesture back to the list.
 */
package org.velreren.basecore.widget.ptr.helper;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import org.velreren.basecore.widget.ptr.internal.IPinnedSectionView;
import org.velreren.basecore.widget.ptr.internal.PinnedSection;

/**
 * 吸顶分组的公共逻辑，ListView和RecyclerView都通过IPinnedSectionView使用。
 * 第一个可见条目所在分组的分组条目另建一个视图（影子），画在列表顶部；
 * 下一个分组条目顶上来时影子随之上移；点击影子等于点击该分组条目。
 */
public class PinnedSectionHelper {
    private final ViewGroup mView;
    private final IPinnedSectionView mPinnedView;
    /** 当前吸顶的分组，没有时为null */
    private PinnedSection mPinnedSection;
    /** 销毁后留着复用的分组视图 */
    private PinnedSection mRecycleSection;
    /** 被下一个分组顶起时的上移距离（<=0） */
    private int mTranslateY;
    private int mTouchSlop;
    /**
     * Non-null only while a gesture that began on the shadow is held here; it is the shadow view
     * as it was at the down event.
     */
    private View mTouchTarget;
    private float mTouchDownY;
    /**
     * Copy from MotionEvent.obtain so it outlives the framework's own event; it is replayed to the
     * list when the gesture becomes a scroll, and recycled in clearTouchTarget.
     */
    private MotionEvent mDownEvent;

    public PinnedSectionHelper(ViewGroup view, IPinnedSectionView pinnedView) {
        mView = view;
        mPinnedView = pinnedView;
    }

    public void initView() {
        mTouchSlop = ViewConfiguration.get(mView.getContext()).getScaledTouchSlop();
    }

    public void onScrolled(int firstVisibleItem, int visibleItemCount) {
        if (mPinnedView.adapterNull() || firstVisibleItem < 0 || visibleItemCount <= 0) {
            destroyPinnedShadow();
            return;
        }
        if (isPinned(firstVisibleItem)) {
            // 分组条目正好贴着顶部时不需要影子
            View sectionView = mPinnedView.getListChildAt(0);
            if (sectionView != null && sectionView.getTop() == mPinnedView.getListPaddingTop()) {
                destroyPinnedShadow();
            } else {
                ensureShadowForPosition(firstVisibleItem, firstVisibleItem, visibleItemCount);
            }
        } else {
            int sectionPosition = findCurrentSectionPosition(firstVisibleItem);
            if (sectionPosition > -1) {
                ensureShadowForPosition(sectionPosition, firstVisibleItem, visibleItemCount);
            } else {
                destroyPinnedShadow();
            }
        }
    }

    /**
     * 宽度变了就按新宽度重建影子
     */
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPinnedSection != null) {
            // Same width rule as createPinnedShadow, e.g. r - l = 1080 with 16 px padding on each
            // side gives 1048; a mismatch, for instance after rotation, rebuilds the shadow.
            int width = r - l - mPinnedView.getListPaddingLeft() - mPinnedView.getListPaddingRight();
            if (mPinnedSection.view.getWidth() != width) {
                recreatePinnedShadow();
            }
        }
    }

    public void dispatchDraw(Canvas canvas) {
        if (mPinnedSection == null) {
            return;
        }
        View view = mPinnedSection.view;
        int left = mPinnedView.getListPaddingLeft();
        int top = mPinnedView.getListPaddingTop();
        canvas.save();
        // The clip covers the shadow's unshifted slot, so a negative mTranslateY cuts off the part
        // pushed above the padding: a 60 px shadow at -20 shows only its lower 40 px.
        canvas.clipRect(left, top, left + view.getWidth(), top + view.getHeight());
        canvas.translate(left, top + mTranslateY);
        mPinnedView.drawChild(canvas, view, mView.getDrawingTime());
        canvas.restore();
    }

    /**
     * 按在影子上的手势由影子处理并返回true；滑动超过touchSlop时把手势交还给列表
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN && mTouchTarget == null && mPinnedSection != null
                && isPinnedViewTouched(mPinnedSection.view, ev.getX(), ev.getY())) {
            mTouchTarget = mPinnedSection.view;
            mTouchDownY = ev.getY();
            mDownEvent = MotionEvent.obtain(ev);
            mTouchTarget.setPressed(true);
        }
        if (mTouchTarget == null) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The click fires only if the pinned shadow is still the view that was pressed; if
            // scrolling destroyed it meanwhile, the release is dropped.
            if (mPinnedSection != null && mPinnedSection.view == mTouchTarget) {
                mPinnedView.performPinnedItemClick(mTouchTarget, mPinnedSection.position, mPinnedSection.id);
            }
            clearTouchTarget();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            clearTouchTarget();
        } else if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mTouchDownY) > mTouchSlop) {
            // 变成滑动：按下事件补发给列表，之后的事件照常由列表处理
            mPinnedView.superDispatchTouchEvent(mDownEvent);
            // The stored down goes first so the list sees a whole gesture before this move; with a
            // slop of 8 px and a down at y = 30, a move to y = 39 hands over while y = 38 does
            // not.
            mPinnedView.superDispatchTouchEvent(ev);
            clearTouchTarget();
        }
        // Every event of a held gesture counts as consumed, including the one that hands it to the
        // list.
        return true;
    }

    /**
     * 影子不在视图树上，列表重绘时让它也重绘
     */
    public void invalidate() {
        if (mPinnedSection != null) {
            mPinnedSection.view.invalidate();
        }
    }

    public void postInvalidate() {
        if (mPinnedSection != null) {
            mPinnedSection.view.postInvalidate();
        }
    }

    /**
     * Recomputes from the list's current range, e.g. first 3 and last 10 give a visible count of
     * 8; with no adapter or no valid range no shadow remains.
     */
    public void recreatePinnedShadow() {
        destroyPinnedShadow();
        if (mPinnedView.adapterNull()) {
            return;
        }
        int first = mPinnedView.getFirstVisiblePosition();
        int last = mPinnedView.getLastVisiblePosition();
        if (first < 0 || last < first) {
            return;
        }
        onScrolled(first, last - first + 1);
    }

    /**
     * The section and its view are parked in mRecycleSection so createPinnedShadow can hand that
     * view back to createViewAt for reuse; with no shadow, the earlier parked section is kept.
     */
    public void destroyPinnedShadow() {
        if (mPinnedSection != null) {
            mRecycleSection = mPinnedSection;
            mPinnedSection = null;
        }
    }

    private void ensureShadowForPosition(int sectionPosition, int firstVisibleItem, int visibleItemCount) {
        // A shadow for another section is dropped; one already for this position is kept and only
        // its offset is recomputed.
        if (mPinnedSection != null && mPinnedSection.position != sectionPosition) {
            destroyPinnedShadow();
        }
        if (mPinnedSection == null) {
            createPinnedShadow(sectionPosition);
            if (mPinnedSection == null) {
                return;
            }
        }
        // 下一个可见的分组条目顶到影子时，影子跟着上移
        mTranslateY = 0;
        int next = sectionPosition + 1;
        // The search runs from just after the pinned section to the last visible position: with
        // first = 5, 10 visible and the section at 5, it covers 6 to 14.
        int nextSection = findFirstVisibleSectionPosition(next, visibleItemCount - (next - firstVisibleItem));
        if (nextSection > -1) {
            View nextView = mPinnedView.getListChildAt(nextSection - firstVisibleItem);
            if (nextView != null) {
                // The shadow was laid out at y = 0, so its bottom is its height; with top padding
                // 0 and height 60, a next section at top 40 gives -20, while one at 100 gives 40,
                // clamped to 0.
                int distance = nextView.getTop() - (mPinnedSection.view.getBottom() + mPinnedView.getListPaddingTop());
                mTranslateY = Math.min(distance, 0);
            }
        }
    }

    private void createPinnedShadow(int position) {
        PinnedSection section = mRecycleSection;
        mRecycleSection = null;
        if (section == null) {
            section = new PinnedSection();
        }
        View view = mPinnedView.createViewAt(position, section.view);
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = mPinnedView.generateDefaultLayoutParams();
            view.setLayoutParams(lp);
        }
        int maxHeight = mView.getHeight() - mPinnedView.getListPaddingTop() - mPinnedView.getListPaddingBottom();
        // A positive fixed height is used exactly but capped at the list's inner height;
        // MATCH_PARENT and WRAP_CONTENT are negative and fall to AT_MOST of that height.
        int hs = lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(Math.min(lp.height, maxHeight), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        int ws = View.MeasureSpec.makeMeasureSpec(
                mView.getWidth() - mPinnedView.getListPaddingLeft() - mPinnedView.getListPaddingRight(),
                View.MeasureSpec.EXACTLY);
        view.measure(ws, hs);
        // Laid out at the origin because it is never added to the list; dispatchDraw places it
        // with a canvas translate.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        mTranslateY = 0;

        section.view = view;
        section.position = position;
        section.id = mPinnedView.getItemId(position);
        mPinnedSection = section;
    }

    /**
     * 从fromPosition往前找所在分组的分组条目，有SectionIndexer时先问它
     */
    private int findCurrentSectionPosition(int fromPosition) {
        SectionIndexer indexer = mPinnedView.getSectionIndexer();
        if (indexer != null) {
            // The indexer's answer counts only if it is a valid position holding a section item;
            // otherwise the backward scan decides.
            int position = indexer.getPositionForSection(indexer.getSectionForPosition(fromPosition));
            if (position >= 0 && position < mPinnedView.getItemCount() && isPinned(position)) {
                return position;
            }
        }
        // Starts at the last item if fromPosition is past the end; e.g. from 7 with section items
        // at 0 and 4 it checks 7, 6, 5 and 4 and returns 4. Items before the first section give
        // -1.
        for (int position = Math.min(fromPosition, mPinnedView.getItemCount() - 1); position >= 0; position--) {
            if (isPinned(position)) {
                return position;
            }
        }
        return -1;
    }

    private int findFirstVisibleSectionPosition(int firstVisibleItem, int visibleItemCount) {
        int end = Math.min(firstVisibleItem + visibleItemCount, mPinnedView.getItemCount());
        for (int position = firstVisibleItem; position < end; position++) {
            if (isPinned(position)) {
                return position;
            }
        }
        return -1;
    }

    private boolean isPinned(int position) {
        return mPinnedView.isItemViewTypePinned(mPinnedView.getItemViewType(position));
    }

    private boolean isPinnedViewTouched(View view, float x, float y) {
        int left = mPinnedView.getListPaddingLeft();
        // Shifted by mTranslateY so the touch area follows a shadow that is being pushed up.
        int top = mPinnedView.getListPaddingTop() + mTranslateY;
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    private void clearTouchTarget() {
        mTouchTarget.setPressed(false);
        mTouchTarget = null;
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }
}
