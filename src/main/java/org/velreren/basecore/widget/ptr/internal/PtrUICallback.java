/*
 * Implemented by the refresh header, the load footer and other observers; PtrUICallbackHolder fans
 * each event out to all of them.
 */
package org.velreren.basecore.widget.ptr.internal;

/**
 * 下拉刷新/上拉加载过程中UI收到的回调
 */
public interface PtrUICallback {
    /**
     * 加到布局上时调用，拿到布局和位置指示器
     */
    void onInit(PtrAbstractLayout frame, PtrIndicator indicator);

    /**
     * 内容刚离开起始位置
     */
    void onPrepare();

    /**
     * 开始刷新或加载
     */
    void onBeginRefresh();

    void onPositionChange(boolean isUnderTouch, PtrAbstractLayout.PtrStatus status);

    /**
     * 刷新或加载结束，msg为要显示的文字（可能为空）
     */
    void onComplete(String msg);

    /**
     * 回到起始位置，状态重置
     */
    void onReset();
}
