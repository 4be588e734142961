/*
 * The layout talks to one PtrUICallback. This holder keeps the frame and indicator from the first
 * onInit, so a header, footer or callback attached later is initialised on the spot. Each event
 * runs over a fresh list built by all().
 */
package org.velreren.basecore.widget.ptr.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * 把每个事件依次分发给刷新头、加载尾和添加的回调。
 * 布局在头尾之前就调用onInit，所以之后设置或添加的回调在加入时补发onInit。
 */
public class PtrUICallbackHolder implements PtrUICallback {
    private PtrUICallback mHeader;
    private PtrUICallback mFooter;
    private final List<PtrUICallback> mCallbacks = new ArrayList<>();
    private PtrAbstractLayout mFrame;
    private PtrIndicator mIndicator;

    public void setHeader(PtrUICallback header) {
        mHeader = header;
        // Passing null clears the header without any call; a replaced header gets no further
        // events.
        init(header);
    }

    public void setFooter(PtrUICallback footer) {
        mFooter = footer;
        init(footer);
    }

    public void addPtrCallback(PtrUICallback callback) {
        // Null and a callback already present are ignored, so each callback is called once per
        // event.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
            init(callback);
        }
    }

    public void removePtrCallback(PtrUICallback callback) {
        mCallbacks.remove(callback);
    }

    private void init(PtrUICallback callback) {
        if (callback != null && mFrame != null) {
            // Before the layout's own onInit there is nothing to pass; the callback is then
            // initialised by onInit instead.
            callback.onInit(mFrame, mIndicator);
        }
    }

    /**
     * 头、尾和回调的快照，回调中增删回调不影响本次分发
     */
    private List<PtrUICallback> all() {
        List<PtrUICallback> list = new ArrayList<>(mCallbacks.size() + 2);
        if (mHeader != null) list.add(mHeader);
        if (mFooter != null) list.add(mFooter);
        list.addAll(mCallbacks);
        return list;
    }

    @Override
    public void onInit(PtrAbstractLayout frame, PtrIndicator indicator) {
        // Stored before the loop, so a callback added from inside it is initialised once by init
        // and not again by the loop, which runs on the snapshot.
        mFrame = frame;
        mIndicator = indicator;
        for (PtrUICallback callback : all()) {
            callback.onInit(frame, indicator);
        }
    }

    @Override
    public void onPrepare() {
        for (PtrUICallback callback : all()) {
            callback.onPrepare();
        }
    }

    @Override
    public void onBeginRefresh() {
        for (PtrUICallback callback : all()) {
            callback.onBeginRefresh();
        }
    }

    @Override
    public void onPositionChange(boolean isUnderTouch, PtrAbstractLayout.PtrStatus status) {
        for (PtrUICallback callback : all()) {
            callback.onPositionChange(isUnderTouch, status);
        }
    }

    @Override
    public void onComplete(String msg) {
        for (PtrUICallback callback : all()) {
            callback.onComplete(msg);
        }
    }

    @Override
    public void onReset() {
        for (PtrUICallback callback : all()) {
            callback.onReset();
        }
    }
}
