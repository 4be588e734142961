/*
 * Each setCurrentPosY call moves the old position into mLastPos, so every just* check compares the
 * two most recent positions. The ready checks read only the current position against the
 * thresholds set by the layout.
 */
package org.velreren.basecore.widget.ptr.internal;

/**
 * 记录下拉/上拉的位置、偏移和阈值，回答当前处于什么状态。
 * 位置为正表示下拉（露出刷新头），为负表示上拉（露出加载尾）。
 */
public class PtrIndicator {
    private int mCurrentPos = 0;
    private int mLastPos = 0;
    private int mOffsetY = 0;
    private int mLastMoveY = 0;
    private int mOffsetToRefresh = 0;
    private int mOffsetToLoad = 0;
    private boolean mIsUnderTouch = false;

    public void onPressDown(int y) {
        mIsUnderTouch = true;
        mLastMoveY = y;
        mOffsetY = 0;
    }

    public void onRelease() {
        mIsUnderTouch = false;
    }

    /**
     * 手指相对上一次位置移动的距离
     */
    public void calculateOffset(int y) {
        // Example: last y 200 and new y 215 give +15, a finger moving down; onPressDown resets the
        // base, so the first move of a gesture is measured from the press.
        mOffsetY = y - mLastMoveY;
        mLastMoveY = y;
    }

    public boolean isUnderTouch() {
        return mIsUnderTouch;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public void setCurrentPosY(int current) {
        mLastPos = mCurrentPos;
        mCurrentPos = current;
    }

    public int getOffsetToRefresh() {
        return mOffsetToRefresh;
    }

    public void setOffsetToRefresh(int offsetToRefresh) {
        mOffsetToRefresh = offsetToRefresh;
    }

    public int getOffsetToLoad() {
        return mOffsetToLoad;
    }

    public void setOffsetToLoad(int offsetToLoad) {
        mOffsetToLoad = offsetToLoad;
    }

    public boolean isInStartPosition() {
        return mCurrentPos == 0;
    }

    public boolean leftStartPosition() {
        return mCurrentPos != 0;
    }

    /**
     * 这一步刚离开起始位置
     */
    public boolean justLeftStartPosition() {
        return mLastPos == 0 && mCurrentPos != 0;
    }

    public boolean isPullingDown() {
        return mCurrentPos > 0;
    }

    public boolean isPullingUp() {
        return mCurrentPos < 0;
    }

    public boolean readyRefresh() {
        // With the default threshold of 0 this is already true at the start position, so it only
        // means something once a threshold is set.
        return mCurrentPos >= mOffsetToRefresh;
    }

    public boolean readyLoad() {
        // Compares the pull-up distance, the negated position; e.g. position -90 against a
        // threshold of 80 is ready.
        return -mCurrentPos >= mOffsetToLoad;
    }

    /**
     * 这一步到达或越过刷新位置（松手后回到刷新位置，或自动刷新滚到刷新位置）
     */
    public boolean justReadyRefresh() {
        return justReached(mLastPos, mCurrentPos, mOffsetToRefresh);
    }

    public boolean justReadyLoad() {
        return justReached(-mLastPos, -mCurrentPos, mOffsetToLoad);
    }

    /**
     * 上拉之后这一步回到了起始位置
     */
    public boolean justBackFromLoad() {
        return mLastPos < 0 && mCurrentPos >= 0;
    }

    public boolean isAlreadyHere(int to) {
        return mCurrentPos == to;
    }

    private static boolean justReached(int last, int current, int line) {
        return last != current && (current == line || (last < line) != (current < line));
    }
}
