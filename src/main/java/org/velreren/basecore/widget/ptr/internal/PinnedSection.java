package org.velreren.basecore.widget.ptr.internal;

import android.view.View;

/**
 * Model object for a pinned section.
 * Contains its view, adapter position and item id.
 */
public class PinnedSection {
    /**
     * Holds no logic; callers set and read all three fields directly.
     */
    public View view;
    public int position;
    public long id;
}
