/*
 * One contract for both list types; onScroll uses ListView's meaning of first visible item and
 * visible count.
 */
package org.velreren.basecore.widget.ptr.internal;

/**
 * ListView与RecyclerView共用的滚动监听，由ScrollConvertUtils转换成各自的监听
 *
 * @param <V> 内容视图
 */
public interface WrapScrollListener<V> {
    void onScrollStateChanged(V view, int scrollState);

    void onScroll(V view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
