/*
 * Each lookup checks the layout manager type. A LinearLayoutManager, which GridLayoutManager
 * extends, answers directly. A StaggeredGridLayoutManager gives one position per span, which min
 * or max folds into a single value. getVisibleItemCount builds on these lookups, and setSelection
 * follows the same type split.
 */
package org.velreren.basecore.widget.ptr.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * 按ListView的方式读取RecyclerView的可见位置，支持LinearLayoutManager（含Grid）与StaggeredGridLayoutManager；
 * 其它或没有LayoutManager时返回RecyclerView.NO_POSITION
 */
public class RecyclerViewUtils {

    public static int getFirstVisiblePosition(RecyclerView view) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            // Passing null lets the layout manager allocate an array with one entry per span.
            return min(((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null));
        }
        return RecyclerView.NO_POSITION;
    }

    public static int getLastVisiblePosition(RecyclerView view) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            return max(((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null));
        }
        return RecyclerView.NO_POSITION;
    }

    public static int getFirstCompletelyVisiblePosition(RecyclerView view) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            return min(((StaggeredGridLayoutManager) lm).findFirstCompletelyVisibleItemPositions(null));
        }
        return RecyclerView.NO_POSITION;
    }

    public static int getLastCompletelyVisiblePosition(RecyclerView view) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastCompletelyVisibleItemPosition();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            return max(((StaggeredGridLayoutManager) lm).findLastCompletelyVisibleItemPositions(null));
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * 可见条目数，与ListView一样等于 最后可见位置 - 第一个可见位置 + 1
     */
    public static int getVisibleItemCount(RecyclerView view) {
        int first = getFirstVisiblePosition(view);
        // Example: first 3 and last 9 give 7; with no first position the count is 0, rather than
        // the 1 that -1 - -1 + 1 would give.
        return first == RecyclerView.NO_POSITION ? 0 : getLastVisiblePosition(view) - first + 1;
    }

    /**
     * 像ListView.setSelection一样把该位置放到顶部
     */
    public static void setSelection(RecyclerView view, int position) {
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        // Offset 0 puts the item's top at the list's top edge; plain scrollToPosition in the
        // fallback only brings it into view.
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            view.scrollToPosition(position);
        }
    }

    private static int min(int[] positions) {
        int result = RecyclerView.NO_POSITION;
        for (int p : positions) {
            // Spans with no visible item report NO_POSITION and are skipped; e.g. [5, -1, 3] gives
            // 3, and all -1 stays -1.
            if (p != RecyclerView.NO_POSITION && (result == RecyclerView.NO_POSITION || p < result)) {
                result = p;
            }
        }
        return result;
    }

    private static int max(int[] positions) {
        int result = RecyclerView.NO_POSITION;
        for (int p : positions) {
            // No special case is needed because NO_POSITION is -1 and every real position is
            // larger; e.g. [-1, 7, 6] gives 7.
            if (p > result) {
                result = p;
            }
        }
        return result;
    }
}
