/*
 * Implements a FrameLayout whose content view can be dragged down to refresh or up to load more,
 * with a header and a footer placed around it. Touch events go through dispatchTouchEvent, which
 * records every press and release on the shared PtrIndicator. They then go through
 * onInterceptTouchEvent, which takes over a vertical drag using the subclass's canPullDown and
 * canPullUp, and onTouchEvent, which feeds moves into doMovePos. updatePos then shifts the views
 * and advances the PtrStatus state machine. On release, ScrollChecker animates either to the
 * refresh or load offset or back to zero, and its frames also pass through doMovePos. Callers end
 * work with stop or stopDelay, and returning to the start position resets the state to INIT.
 */
package org.velreren.basecore.widget.ptr.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.basecore.R;

/*
 * ptr抽象类，定义了pull to refresh的通用流程。
 */
public abstract class PtrAbstractLayout<V extends View> extends FrameLayout {
    private static final String TAG = "PtrAbstract";
    /**
     * Animation lengths in milliseconds: this one settles on the refresh or load offset, and
     * CLOSE_DURATION scrolls back to zero.
     */
    private static final int BACK_REFRESH_DURATION = 500;
    private static final int CLOSE_DURATION = 500;
    /**
     * performRefresh, performLoadMore, stop and stopDelay compare ordinals of this value, so the
     * declaration order of PtrStatus is part of the logic.
     */
    protected PtrStatus mStatus = PtrStatus.PTR_STATUS_INIT;
    /**
     * Set by doAutoRefresh so that, when the animation ends, releaseWhenAutoRefresh runs onRelease
     * in place of a lifted finger.
     */
    protected boolean isAutoRefreshing = false;
    /**
     * Set by doAutoLoad and cleared in tryToNotifyReset.
     */
    protected boolean isAutoLoading = false;
    protected boolean enableRefresh = true;
    protected boolean enableAutoLoad = false;
    protected boolean enableLoad = true;
    /**
     * Returned by onInterceptTouchEvent; once true, later events of the gesture go to
     * onTouchEvent.
     */
    protected boolean isBeingDragged = false;
    protected V mContentView;
    protected View mRefreshView;
    protected View mLoadView;
    /**
     * Pixels cut from the bottom of the content during layout; set through moveBottomUp.
     */
    protected int mBottomMoveUpValue = 0;
    protected PtrUICallbackHolder mPtrUICallbackHolder;
    protected OnRefreshListener mOnRefreshListener;
    protected PtrIndicator mPtrIndicator;
    private PtrAbstractLayout<V>.ScrollChecker mScrollChecker;
    /**
     * Posted by stopDelay and removed in onDetachedFromWindow, so a pending delayed stop does not
     * run after detach.
     */
    private PtrAbstractLayout<V>.StopRunnable mStopRunnable = new PtrAbstractLayout.StopRunnable();
    /**
     * Minimum vertical travel, in pixels, before a drag may be intercepted.
     */
    private int mTouchSlop = 0;
    /**
     * Start point of a possible drag, recorded on ACTION_DOWN and refreshed when the drag is
     * taken.
     */
    private float mLastMotionY;
    private float mLastMotionX;
    /**
     * Makes sure the content receives only one synthetic ACTION_CANCEL per gesture; cleared on up
     * or cancel.
     */
    private boolean mCancelEventSent = false;
    /**
     * Extra views from addToLayoutView, laid out at the top-left and never shifted by the pull.
     */
    private List<View> mLayoutViewList = new ArrayList<View>();

    public PtrAbstractLayout(Context context) {
        this(context, null);
    }

    public PtrAbstractLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrAbstractLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mPtrIndicator = new PtrIndicator();
        this.mPtrUICallbackHolder = new PtrUICallbackHolder();
        // The holder receives the layout and the indicator before any header or footer callback is
        // registered.
        this.mPtrUICallbackHolder.onInit(this, this.mPtrIndicator);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PtrAbstractLayout, 0, 0);
        if (null != arr) {
            // Attribute defaults are load enabled, auto load off and refresh enabled; these apply
            // when the attribute is absent.
            this.enableLoad = arr.getBoolean(R.styleable.PtrAbstractLayout_load_enable, true);
            this.enableAutoLoad = arr.getBoolean(R.styleable.PtrAbstractLayout_load_auto, false);
            this.enableRefresh = arr.getBoolean(R.styleable.PtrAbstractLayout_refresh_enable, true);
            arr.recycle();
        }

        // Created here because the Scroller inside it needs the context.
        this.mScrollChecker = new PtrAbstractLayout.ScrollChecker();
        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Stops a running scroll animation and a pending delayed stop, so neither calls back into a
     * detached view.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mScrollChecker != null) {
            this.mScrollChecker.destroy();
        }

        if (this.mStopRunnable != null) {
            this.removeCallbacks(this.mStopRunnable);
        }

    }

    /**
     * FrameLayout measures every child first. Then the header is re-measured with its margins, the
     * content with the custom spec, and the footer plainly, without margins.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.mRefreshView != null) {
            this.measureChildWithMargins(this.mRefreshView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (this.mContentView != null) {
            this.measureContentView(this.mContentView, widthMeasureSpec, heightMeasureSpec);
        }
        if (this.mLoadView != null) {
            this.measureChild(this.mLoadView, widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Only the top margin is subtracted from the available height, so the bottom margin does not
     * shrink the content. Example: parent height exactly 1000, no padding, top margin 20, bottom
     * margin 30 and MATCH_PARENT give a content height of 980.
     */
    private void measureContentView(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, this.getPaddingTop() + this.getPaddingBottom() + lp.topMargin, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.layoutChildren();
    }

    /**
     * The header stays fixed at the top and is covered by the content, which moves by the
     * indicator's current position (negative when pulled up). Example: measured height 1000,
     * offset 120 and zero margins and padding give a top of 120 and a bottom of 1120;
     * moveBottomUp(50) makes the bottom 1070.
     */
    private void layoutChildren() {
        int offsetY = this.mPtrIndicator.getCurrentPosY();
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        if (this.mRefreshView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) this.mRefreshView.getLayoutParams();
            int left = paddingLeft + lp.leftMargin;
            int top = paddingTop + lp.topMargin;
            int right = left + this.mRefreshView.getMeasuredWidth();
            int bottom = top + this.mRefreshView.getMeasuredHeight();
            this.mRefreshView.layout(left, top, right, bottom);
        }

        if (this.mContentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) this.mContentView.getLayoutParams();
            int left = paddingLeft + lp.leftMargin;
            int top = paddingTop + lp.topMargin + offsetY;
            int right = left + this.mContentView.getMeasuredWidth();
            int bottom = top + this.mContentView.getMeasuredHeight() - mBottomMoveUpValue;
            this.mContentView.layout(left, top, right, bottom);
        }

        // The footer sits just below the content's current bottom and uses the content's margins,
        // not its own.
        if (this.mLoadView != null && this.mContentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) this.mContentView.getLayoutParams();
            int left = paddingLeft + lp.leftMargin;
            int top = this.mContentView.getBottom() + lp.topMargin;
            int right = left + this.mLoadView.getMeasuredWidth();
            int bottom = top + this.mLoadView.getMeasuredHeight();
            this.mLoadView.layout(left, top, right, bottom);
        }

        // These views keep their place whatever the pull offset is, and they are laid out only
        // while a content view exists.
        if (this.mContentView != null) {
            for (View view : mLayoutViewList) {
                MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                int left = paddingLeft + lp.leftMargin;
                int top = paddingTop + lp.topMargin;
                int right = left + view.getMeasuredWidth();
                int bottom = top + view.getMeasuredHeight();
                view.layout(left, top, right, bottom);
            }

        }

    }

    /**
     * Runs before interception and child dispatch, so the indicator sees each down and up even
     * when a child consumes them.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                this.mCancelEventSent = false;
                this.isBeingDragged = false;
                this.mPtrIndicator.onRelease();
                if (this.mPtrIndicator.leftStartPosition()) {
                    // Only a gesture that displaced the content needs settling; onRelease chooses
                    // between the refresh offset, the load offset or zero.
                    this.onRelease();
                }
            }
        } else {
            // Aborting a running animation here goes through finish, so an auto refresh that is
            // interrupted still gets released.
            this.mPtrIndicator.onPressDown((int) ev.getY());
            this.mScrollChecker.abortIfWorking();
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The start point is recorded only if a pull is possible in at least one
                // direction.
                if (canPullUp() || canPullDown()) {
                    mLastMotionY = ev.getY();
                    mLastMotionX = ev.getX();
                    isBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPtrIndicator.isInStartPosition()) {
                    // Once the content is displaced, every move is taken so the ongoing pull keeps
                    // moving it.
                    return true; // 如果当前处在内容有拉动的状态下，拦截所有的事件
                }
                float x = ev.getX();
                float y = ev.getY();
                float verticalDiff = y - mLastMotionY;
                float horizontalDiff = x - mLastMotionX;
                // 检查是否可以下拉/上拉
                boolean canDragDown = verticalDiff > mTouchSlop && canPullDown();
                boolean canDragUp = verticalDiff < -mTouchSlop && canPullUp();
                boolean canDrag = mPtrIndicator.isInStartPosition() &&
                        (canDragDown || canDragUp);
                // 如果可以下拉并且水平的位移小于竖直的位移，就拦截事件。
                if (canDrag) {
                    // A mostly horizontal gesture stays with the children even past the slop.
                    if (Math.abs(verticalDiff) > Math.abs(horizontalDiff)) {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        isBeingDragged = true;
                    }
                }
                break;
            default:
                break;
        }

        return isBeingDragged;
    }

    public boolean onTouchEvent(MotionEvent e) {
        if (mContentView == null) {
            return false;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the rest of the gesture in this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The indicator works out the change since the last Y, which is read back as
                // getOffsetY.
                mPtrIndicator.calculateOffset((int) e.getY());
                float offsetY = mPtrIndicator.getOffsetY();
                boolean moveDown = offsetY > 0;

                // Moving down is also allowed while the content is pulled up, so a pull-up can be
                // pushed back toward zero; the same holds in the other direction.
                boolean canPullDown = canPullDown() || mPtrIndicator.isPullingUp();
                boolean canPullUp = canPullUp() || mPtrIndicator.isPullingDown();
                if ((moveDown && canPullDown) || (!moveDown && canPullUp)) {
                    // The first accepted move cancels the content's own touch handling, so it
                    // drops any pressed or scrolling state.
                    sendCancelEvent(e);
                    doMovePos(offsetY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return false;
    }

    public void moveBottomUp(int value) {
        // Takes effect on the next layoutChildren pass.
        mBottomMoveUpValue = value;
        requestLayout();
    }

    /**
     * Clamps the new position and passes on only the movement actually applied.
     */
    protected void doMovePos(float deltaY) {
        if (deltaY == 0) {
            return;
        }

        int to = (int) (mPtrIndicator.getCurrentPosY() + deltaY);

        // A move may not cross zero: pulling up from -30 with +50 gives 20, which becomes 0, so
        // the real change is +30.
        if ((mPtrIndicator.isPullingUp() && to > 0) ||
                (mPtrIndicator.isPullingDown() && to < 0)) {
            to = 0;
        }

        int maxOffset = getMaxPullOffset();

        // Example: height 900 gives a limit of 300; a position of 280 plus 50 gives 330, which is
        // clamped to 300, so the applied change is 20.
        if (to > 0 && to > maxOffset) {
            to = maxOffset;
        } else if (to < 0 && -to > maxOffset) {
            to = -maxOffset;
        }

        deltaY = to - mPtrIndicator.getCurrentPosY();

        mPtrIndicator.setCurrentPosY(to);
        // The stored offset is replaced by the clamped change, so the indicator matches what the
        // views actually moved.
        mPtrIndicator.setOffsetY((int) deltaY);

        updatePos((int) deltaY);
    }

    /**
     * A cancel at the current coordinates with no meta state, sent straight to the content and not
     * through this view.
     */
    private void sendCancelEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        if (!mCancelEventSent) {
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, x, y, 0);
            mContentView.dispatchTouchEvent(e);
            mCancelEventSent = true;
        }
    }

    /**
     * 获取拖动的最大偏移量，包括加载和刷新
     */
    private int getMaxPullOffset() {
        int maxOffset = getHeight() / 3;
        if (maxOffset < mPtrIndicator.getOffsetToLoad() + 1) {
            maxOffset = mPtrIndicator.getOffsetToLoad() + 1;
        }
        if (maxOffset < mPtrIndicator.getOffsetToRefresh() + 1) {
            maxOffset = mPtrIndicator.getOffsetToRefresh() + 1;
        }
        return maxOffset;
    }

    /**
     * Changes the status from the new indicator state, then shifts the views and reports the
     * change.
     */
    private void updatePos(int change) {
        if (change == 0) {
            return;
        }

        boolean isUnderTouch = mPtrIndicator.isUnderTouch();

        switch (mStatus) {
            case PTR_STATUS_INIT:
                // INIT becomes PREPARE on the first move that takes the content off its start
                // position.
                if (mPtrIndicator.justLeftStartPosition()) {  // 首次滑动超过最小间隔
                    mStatus = PtrStatus.PTR_STATUS_PREPARE;
                    mPtrUICallbackHolder.onPrepare();
                }
                break;
            case PTR_STATUS_PREPARE:
                // 在释放后根据状态进行刷新或是加载
                if (!mPtrIndicator.isUnderTouch()) {
                    if (enableRefresh && mPtrIndicator.isPullingDown()
                            && mPtrIndicator.justReadyRefresh()) {
                        performRefresh();
                    } else if (enableLoad && mPtrIndicator.isPullingUp()
                            && mPtrIndicator.justReadyLoad()) {
                        performLoadMore();
                    }
                }
                if (mPtrIndicator.isInStartPosition()) {
                    tryToNotifyReset();
                }
                break;
            case PTR_STATUS_REFRESHING:  // 在刷新状态中进行滑动,进行重置了.
            case PTR_STATUS_LOADING:
                // Dragging the content back to start with a finger during refresh or loading
                // resets the status to INIT without stop.
                if (mPtrIndicator.isInStartPosition() && mPtrIndicator.isUnderTouch()) {
                    mPtrUICallbackHolder.onReset();
                    mStatus = PtrStatus.PTR_STATUS_INIT;
                }
                break;
            case PTR_STATUS_COMPLETE:
                if (mPtrIndicator.isInStartPosition()) {
                    tryToNotifyReset();
                }
                break;
        }

        if (mContentView != null) {
            // Views are offset directly, without a new layout; layoutChildren recomputes the same
            // places from the current position.
            mContentView.offsetTopAndBottom(change);
        }
        // 只有当满足上拉状态，或者上拉加载完成返回时，才改变加载视图的位置
        if (mLoadView != null && (mPtrIndicator.isPullingUp() || mPtrIndicator.justBackFromLoad())) {
            mLoadView.offsetTopAndBottom(change);
        }

        invalidate();
        // The touch flag is the value read before the status changes, while the status passed is
        // the updated one.
        mPtrUICallbackHolder.onPositionChange(isUnderTouch, mStatus);
    }

    protected abstract boolean canPullDown();

    protected abstract boolean canPullUp();

    /**
     * Chooses where the content settles once no finger holds it.
     */
    protected void onRelease() {
        switch (mStatus) {
            case PTR_STATUS_PREPARE:
                // 在释放后根据状态进行刷新或是加载,所有的释放结束后,都会由内容恢复动画到start位置
                // 如果是loading/refresh状态,不会发送回调,但是会有滚动动画
                // 已经停在刷新/加载位置时不会有滚动，也就不会经过updatePos，直接开始
                if (!tryScrollBackToOffset()) {
                    scrollBack();
                } else if (enableRefresh && mPtrIndicator.isAlreadyHere(mPtrIndicator.getOffsetToRefresh())) {
                    performRefresh();
                } else if (enableLoad && mPtrIndicator.isAlreadyHere(-mPtrIndicator.getOffsetToLoad())) {
                    performLoadMore();
                }
                break;
            case PTR_STATUS_LOADING:
            case PTR_STATUS_REFRESHING:
                // Returns to the refresh or load offset if the content is past it; otherwise the
                // position is kept until stop scrolls it back.
                tryScrollBackToOffset();
                break;
            default:
                scrollBack();
        }
    }

    /*
    * 如果不在complete/init状态下，都会去回到指定的位置
    */
    private boolean tryScrollBackToOffset() {
        if (mStatus == PtrStatus.PTR_STATUS_COMPLETE || mStatus == PtrStatus.PTR_STATUS_INIT) {
            return false;
        }
        if (mPtrIndicator.readyRefresh() && mPtrIndicator.isPullingDown()) {
            mScrollChecker.tryToScrollTo(mPtrIndicator.getOffsetToRefresh(), BACK_REFRESH_DURATION);
            return true;
        } else if (enableLoad && mPtrIndicator.readyLoad() && mPtrIndicator.isPullingUp()) {
            mScrollChecker.tryToScrollTo(-mPtrIndicator.getOffsetToLoad(), BACK_REFRESH_DURATION);
            return true;
        }
        return false;
    }

    protected void scrollBack() {
        // Returning to zero through updatePos later triggers tryToNotifyReset.
        mScrollChecker.tryToScrollTo(0, CLOSE_DURATION);
    }

    protected void performRefresh() {
        // The ordinal check lets a refresh begin only from INIT or PREPARE.
        if (mStatus.ordinal() >= PtrStatus.PTR_STATUS_REFRESHING.ordinal()) {
            DebugLog.d(TAG, "refresh failed because loading");
            return;
        }
        mStatus = PtrStatus.PTR_STATUS_REFRESHING;
        mPtrUICallbackHolder.onBeginRefresh();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    protected void performLoadMore() {
        // The ordinal check lets a load begin from INIT, PREPARE or REFRESHING.
        if (mStatus.ordinal() >= PtrStatus.PTR_STATUS_LOADING.ordinal()) {
            DebugLog.d(TAG, "load more failed because loading");
            return;
        }
        mStatus = PtrStatus.PTR_STATUS_LOADING;
        // Loading reports the same begin callback as refreshing.
        mPtrUICallbackHolder.onBeginRefresh();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onLoadMore();
        }
    }

    /**
     * 回到起始位置时重置状态
     */
    protected void tryToNotifyReset() {
        // Clears the drag flags along with the status, so a new gesture starts fresh.
        if (mPtrIndicator.isInStartPosition()) {
            mPtrUICallbackHolder.onReset();
            mStatus = PtrStatus.PTR_STATUS_INIT;
            isAutoLoading = false;
            isBeingDragged = false;
        }
    }

    /**
     * Called when ScrollChecker finishes. An auto refresh has no finger-up, so this runs onRelease
     * once and then clears the flag.
     */
    protected void releaseWhenAutoRefresh() {
        if (mPtrIndicator.leftStartPosition() && isAutoRefreshing) {
            onRelease();
            isAutoRefreshing = false;
        }
    }

    public final void stop() {
        // Stops with an empty message.
        stop("");
    }

    public final void stop(String msg) {
        // Nothing happens when the layout is idle at start. In PREPARE with displaced content,
        // onComplete still fires, but notifyRefreshComplete returns early.
        if (mStatus.ordinal() < PtrStatus.PTR_STATUS_REFRESHING.ordinal()) {  // 不属于刷新或者加载
            if (mPtrIndicator.isInStartPosition()) {  // 已经在原来的位置，就返回
                return;
            }
        }
        DebugLog.d(TAG, "stop immediately in " + mStatus.name());
        mPtrUICallbackHolder.onComplete(msg);
        notifyRefreshComplete();
    }

    /**
     * Uses the same idle check as stop.
     */
    public final void stopDelay(String msg, long delay) {
        if (mStatus.ordinal() < PtrStatus.PTR_STATUS_REFRESHING.ordinal()) {
            if (mPtrIndicator.isInStartPosition()) {
                return;
            }
        }
        DebugLog.d(TAG, "stop delay " + delay + "ms in " + mStatus.name());
        // One runnable is reused, so a second call replaces the message of any pending one.
        if (mStopRunnable == null) {
            mStopRunnable = new StopRunnable();
        }
        mStopRunnable.msg = msg;
        // onComplete fires now and again when the runnable later calls stop with the same message.
        mPtrUICallbackHolder.onComplete(msg);
        postDelayed(mStopRunnable, delay);
    }

    /**
     * Acts only while refreshing or loading, and moves to COMPLETE.
     */
    protected void notifyRefreshComplete() {
        if (mStatus != PtrStatus.PTR_STATUS_LOADING && mStatus != PtrStatus.PTR_STATUS_REFRESHING) {
            return;
        }
        mStatus = PtrStatus.PTR_STATUS_COMPLETE;
        // No scroll back while a finger holds the content. If the content is already home, the
        // reset below applies at once; otherwise updatePos resets it when the animation reaches
        // start.
        if (!mPtrIndicator.isUnderTouch() && !mPtrIndicator.isInStartPosition()) {
            scrollBack();
        }
        tryToNotifyReset();
    }


    /**
     * Works only from INIT, enters PREPARE and animates to the refresh offset in 200 ms. With no
     * finger down, updatePos starts the refresh when the threshold is crossed.
     */
    public void doAutoRefresh() {
        DebugLog.i(TAG, "call doAutoRefresh status: " + mStatus.name());
        if (mStatus != PtrStatus.PTR_STATUS_INIT) { // 只有在init状态下才去自动刷新
            return;
        }

        mStatus = PtrStatus.PTR_STATUS_PREPARE;
        isAutoRefreshing = true;
        mPtrUICallbackHolder.onPrepare();
        mScrollChecker.tryToScrollTo(mPtrIndicator.getOffsetToRefresh(), 200);  // 这里不需要发送回调
    }


    /**
     * Same as doAutoRefresh but toward the negative load offset; isAutoRefreshing is not set, so
     * the end of the animation does not run onRelease.
     */
    public void doAutoLoad() {
        if (mStatus != PtrStatus.PTR_STATUS_INIT) {
            return;
        }
        mStatus = PtrStatus.PTR_STATUS_PREPARE;
        isAutoLoading = true;
        mPtrUICallbackHolder.onPrepare();
        mScrollChecker.tryToScrollTo(-mPtrIndicator.getOffsetToLoad(), 200);
    }


    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setPullRefreshEnable(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void setPullLoadEnable(boolean enableLoad) {
        this.enableLoad = enableLoad;
    }

    public void setEnableAutoLoad(boolean enableAutoLoad) {
        this.enableAutoLoad = enableAutoLoad;
    }

    public V getContentView() {
        return mContentView;
    }

    /*
    * 设置contentView的时候直接去替换,替换掉的不会自动在处理滚动/回调.
    * */
    protected void setContentView(V content) {
        if (null != mContentView && null != content && mContentView != content) {
            removeView(mContentView);
        }
        mContentView = content;
        addView(content);
    }

    /*
    * 设置刷新view后,会移除并替换旧的刷新头.
    * 如果刷新头部实现了PtrUICallback,会将其设为头部回调.
    * */
    public void setRefreshView(View header) {
        if (null != mRefreshView && null != header && mRefreshView != header) {
            removeView(mRefreshView);
        }
        mRefreshView = header;
        addView(header);
        if (mContentView != null) {
            // Keeps the content drawn above the header, which it covers until pulled.
            mContentView.bringToFront();
        }
        if (header instanceof PtrUICallback) {
            // A header that implements PtrUICallback receives state and position callbacks through
            // the holder.
            this.mPtrUICallbackHolder.setHeader((PtrUICallback) header);
        }
    }

    public View getRefreshHeader(){
        return mRefreshView;
    }

    public View getLoadView() {
        return mLoadView;
    }

    public void setLoadView(View footer) {
        if (null != mLoadView && null != footer && mLoadView != footer) {
            removeView(mLoadView);
        }
        mLoadView = footer;
        addView(footer);
        if (mContentView != null) {
            // Same ordering for the footer, which stays hidden under the content until pulled.
            mContentView.bringToFront(); // 谁在前面谁画在上面，在内容视图前面的view会被下拉刷新的头部或者底部盖着
        }
        if (footer instanceof PtrUICallback) {
            mPtrUICallbackHolder.setFooter((PtrUICallback) footer);
        }
    }

    public void abortScrollChecker() {
        mScrollChecker.abortIfWorking();
    }

    /**
     * Only this class's LayoutParams pass; ViewGroup converts other params through
     * generateLayoutParams.
     */
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null && p instanceof LayoutParams;
    }

    protected LayoutParams generateDefaultLayoutParams() {
        // Children without params fill the layout in both directions.
        return new LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(this.getContext(), attrs);
    }

    public PtrStatus getStatus() {
        return this.mStatus;
    }

    public void addPtrCallback(PtrUICallback callback) {
        if (this.mPtrUICallbackHolder != null) {
            this.mPtrUICallbackHolder.addPtrCallback(callback);
        }

    }

    public void removePtrCallback(PtrUICallback callback) {
        if (this.mPtrUICallbackHolder != null) {
            this.mPtrUICallbackHolder.removePtrCallback(callback);
        }

    }

    /**
     * Animates the position with a Scroller that starts at 0 and applies frame-to-frame
     * differences through doMovePos, so the same clamping applies as for touch. It re-posts itself
     * each frame until done.
     */
    class ScrollChecker implements Runnable {
        private int mLastFlingY;
        private Scroller mScroller;
        private boolean mIsRunning = false;

        ScrollChecker() {
            this.mScroller = new Scroller(PtrAbstractLayout.this.getContext());
        }

        /**
         * Example: a distance of 120 with frames at 30, 75 and 120 gives steps of 30, 45 and 45.
         */
        public void run() {
            boolean finish = !this.mScroller.computeScrollOffset() || this.mScroller.isFinished();
            int curY = this.mScroller.getCurrY();
            int deltaY = curY - this.mLastFlingY;
            this.mLastFlingY = curY;
            PtrAbstractLayout.this.doMovePos(deltaY);
            if (!finish) {
                PtrAbstractLayout.this.post(this);
            } else {
                this.finish();
            }

        }

        private void finish() {
            this.reset();
            // Ending an animation is where an auto refresh turns into a release.
            PtrAbstractLayout.this.releaseWhenAutoRefresh();
        }

        private void reset() {
            this.mIsRunning = false;
            this.mLastFlingY = 0;
            PtrAbstractLayout.this.removeCallbacks(this);
        }

        /**
         * Unlike abortIfWorking, this does not call releaseWhenAutoRefresh.
         */
        private void destroy() {
            this.reset();
            if (!this.mScroller.isFinished()) {
                this.mScroller.forceFinished(true);
            }

        }

        void abortIfWorking() {
            // Does nothing when no animation was started.
            if (this.mIsRunning) {
                if (!this.mScroller.isFinished()) {
                    this.mScroller.forceFinished(true);
                }

                this.finish();
            }

        }

        void tryToScrollTo(int to, int duration) {
            // A target already reached starts nothing and leaves mIsRunning unchanged.
            if (!PtrAbstractLayout.this.mPtrIndicator.isAlreadyHere(to)) {
                int start = PtrAbstractLayout.this.mPtrIndicator.getCurrentPosY();
                int distance = to - start;
                PtrAbstractLayout.this.removeCallbacks(this);
                // The Scroller counts from 0 to distance, so the steps add up to the move from the
                // current position.
                this.mLastFlingY = 0;
                if (!this.mScroller.isFinished()) {
                    this.mScroller.abortAnimation();
                    this.mScroller.forceFinished(true);
                }
                DebugLog.i(TAG, "startScroll: to" + to + " distance: " + distance + " " + duration);
                this.mScroller.startScroll(0, 0, 0, distance, duration);
                PtrAbstractLayout.this.post(this);
                this.mIsRunning = true;
            }
        }
    }

    /**
     * Holds the message for the delayed stop.
     */
    class StopRunnable implements Runnable {
        public String msg;

        public void run() {
            PtrAbstractLayout.this.stop(msg);
        }
    }

    /**
     * Order matters: the ordinal checks treat REFRESHING, LOADING and COMPLETE as busy.
     */
    public static enum PtrStatus {
        PTR_STATUS_INIT,
        PTR_STATUS_PREPARE,
        PTR_STATUS_REFRESHING,
        PTR_STATUS_LOADING,
        PTR_STATUS_COMPLETE;

    }

    /**
     * Own subclass so checkLayoutParams can recognise it; it remains a MarginLayoutParams, which
     * the layout code casts to.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * onRefresh comes from performRefresh and onLoadMore from performLoadMore.
     */
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * The view joins the fixed overlay list and is also added as a child with the given params.
     */
    public void addToLayoutView(View view, LayoutParams layoutParams) {
        mLayoutViewList.add(view);
        addView(view, layoutParams);
    }

}
