package org.velreren.basecore.widget.ptr.internal;

/**
 * 标记可以交给PtrSimpleLayout.setIAdapter的adapter：
 * ListView用的是ListAdapter，RecyclerView用的是RecyclerView.Adapter
 */
public interface IAdapter {
}
