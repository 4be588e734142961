package org.velreren.basecore.widget.ptr.internal;

/**
 * Marks which adapter item view types count as pinned sections.
 */
public interface IPinnedSection {
    /**
     * Return true if you want item view type provided refer to pinned section
     * @param itemViewType item view type provided by adapter
     */
     boolean isItemTypePinned(int itemViewType);
}
