/*
 * A RelativeLayout that also receives pull events, so a header or footer can arrange its children
 * in XML and override only the events it needs. The three constructors pass straight through to
 * RelativeLayout for code and inflation. An override of onInit should call super, or mPtrLayout
 * and mIndicator stay null.
 */
package org.velreren.basecore.widget.ptr.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 作为刷新头/加载尾的视图基类，事件默认不处理；onInit时保存布局和位置指示器
 */
public class SimplePtrUICallbackView extends RelativeLayout implements PtrUICallback {
    protected PtrAbstractLayout mPtrLayout;
    protected PtrIndicator mIndicator;

    public SimplePtrUICallbackView(Context context) {
        super(context);
    }

    public SimplePtrUICallbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePtrUICallbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInit(PtrAbstractLayout frame, PtrIndicator indicator) {
        mPtrLayout = frame;
        mIndicator = indicator;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onBeginRefresh() {
    }

    @Override
    public void onPositionChange(boolean isUnderTouch, PtrAbstractLayout.PtrStatus status) {
    }

    @Override
    public void onComplete(String msg) {
    }

    @Override
    public void onReset() {
    }
}
