/*
 * Base for observers that are not views; every event except onInit is a no-op. A subclass that
 * overrides onInit should call super, or mPtrLayout and mIndicator stay null.
 */
package org.velreren.basecore.widget.ptr.internal;

/**
 * 空实现的回调，子类只覆盖需要的事件；onInit时保存布局和位置指示器
 */
public class SimplePtrUICallback implements PtrUICallback {
    protected PtrAbstractLayout mPtrLayout;
    protected PtrIndicator mIndicator;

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
