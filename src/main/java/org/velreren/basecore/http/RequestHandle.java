/*
 * Cancels an in-flight AsyncHttpRequest through a weak reference, so the handle does nothing once
 * the request has been garbage-collected.
 */
package org.velreren.basecore.http;

import java.lang.ref.WeakReference;

/**
 * 发出的请求的句柄，用来取消请求。只弱引用请求，不延长它的生命。
 */
public class RequestHandle {
    private final WeakReference<AsyncHttpRequest> request;

    public RequestHandle(AsyncHttpRequest request) {
        this.request = new WeakReference<AsyncHttpRequest>(request);
    }

    /**
     * 请求已结束或句柄不含请求时返回 false
     */
    public boolean cancel(boolean mayInterruptIfRunning, boolean tryDisconnectNet) {
        AsyncHttpRequest _request = request.get();
        // Both flags are passed through unchanged.
        return _request != null && _request.cancel(mayInterruptIfRunning, tryDisconnectNet);
    }
}
