/*
 * Default pull-down header: a spinner whose visible height follows the pull distance. The 80dp
 * original height serves as the spinner's threshold, the spinner's height and the indicator's
 * offset to refresh. onPositionChange starts the spinner animation as the content leaves its start
 * position and feeds it the current offset, and onReset clears the spinner. Subclasses extend
 * initView, which runs from the constructor.
 */
package org.velreren.basecore.widget.ptr.header;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.velreren.basecore.utils.ScreenTool;
import org.velreren.basecore.widget.CircleLoadingView;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;
import org.velreren.basecore.widget.ptr.internal.PtrIndicator;
import org.velreren.basecore.widget.ptr.internal.SimplePtrUICallbackView;

/**
 * 默认的下拉头
 *
 */
public class HeaderView extends SimplePtrUICallbackView {
    /**
     * 80dp in pixels. It is the pull distance needed to trigger a refresh.
     */
    protected final int mOriginHeight;
    protected CircleLoadingView mCircleLoadingView;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This must be assigned before initView, because initView and subclass overrides read it.
        mOriginHeight = ScreenTool.dip2px(context, 80);
        initView(context);
    }

    protected void initView(Context context) {

        mCircleLoadingView = new CircleLoadingView(context);
        mCircleLoadingView.setHeaderThresh(mOriginHeight);
        // The spinner is 22dp wide and as tall as the refresh threshold, centred horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ScreenTool.dip2px(getContext(), 22),
                mOriginHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(mCircleLoadingView, layoutParams);
    }

    public void setAnimColor(int color) {
        mCircleLoadingView.setAnimColor(color);
    }

    @Override
    public void onInit(PtrAbstractLayout frame, PtrIndicator indicator) {
        super.onInit(frame, indicator);
        indicator.setOffsetToRefresh(mOriginHeight);
    }

    @Override
    public void onReset() {
        mCircleLoadingView.setVisibleHeight(0);
        mCircleLoadingView.reset();
    }

    @Override
    public void onPositionChange(boolean isUnderTouch, PtrAbstractLayout.PtrStatus status) {
        // For example, after a 50px pull the spinner is told to show 50px of itself, and the
        // animation starts only on the frame that first leaves the start position.
        int currentPos = mIndicator.getCurrentPosY();
        // 触发开始动画
        if (mIndicator.justLeftStartPosition()) {
            mCircleLoadingView.startAnimation();
        }
        mCircleLoadingView.setVisibleHeight(currentPos);
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCircleLoadingView.setVisibleHeight(0);
    }
}
