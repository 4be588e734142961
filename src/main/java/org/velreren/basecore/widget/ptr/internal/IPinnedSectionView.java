/*
 * Declares the operations a list-like view offers to pinned-section code: reading children,
 * counts, padding, item types and ids, the visible range and section index, building item views,
 * drawing a child, forwarding touches and reporting pinned-item clicks.
 */
package org.velreren.basecore.widget.ptr.internal;

import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

public interface IPinnedSectionView {
    @Nullable
    View getListChildAt(int index);
    int getItemCount();
    int getListPaddingTop();
    int getListPaddingLeft();
    int getListPaddingRight();
    int getListPaddingBottom();
    int getItemViewType(int position);
    boolean isItemViewTypePinned(int viewType);
    @Nullable
    SectionIndexer getSectionIndexer();
    int getFirstVisiblePosition();
    int getLastVisiblePosition();
    @Nullable
    View createViewAt(int position, View recycle);
    ViewGroup.LayoutParams generateDefaultLayoutParams();
    long getItemId(int position);
    boolean drawChild(Canvas canvas, View child, long drawingTime);
    void superDispatchTouchEvent(MotionEvent ev);
    boolean performPinnedItemClick(View pinnedItem, int pinnedPosition, long pinnedId);
    boolean adapterNull();
}
