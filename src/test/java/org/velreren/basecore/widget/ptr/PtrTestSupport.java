/*
 * Shared Robolectric helpers for the pull-to-refresh widget tests: a started Activity, a loop that
 * steps the simulated clock and runs due main-looper tasks, synthetic drag and tap gestures, and
 * two adapters (ListView and RecyclerView) whose rows mark every tenth position as a pinned
 * section. Each gesture calls idle between its events, so scroll and animation work posted by the
 * widget runs while simulated time moves forward. Rows record clicks and off-tree draws into their
 * adapter's events list, which tests clear before each step they assert on.
 */
package org.velreren.basecore.widget.ptr;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.velreren.basecore.widget.ptr.internal.IPinnedSection;
import org.velreren.basecore.widget.ptr.internal.IAdapter;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** 测试共用：Activity、手势、50px高的行（每10行的第一行是分组行） */
public class PtrTestSupport {
    /**
     * Row height in pixels; tests derive scroll distances from it, e.g. 660px is 13.2 rows, which
     * leaves position 13 first on screen.
     */
    public static final int ROW = 50;

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * 时间每次前进10ms再执行到期的任务。ScrollChecker每帧用post()重排自己，idleFor在同一时刻会一直执行它，
     * 所以每步最多执行20个任务
     */
    public static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Time moves in 10ms steps, so ms values round up to the next multiple of 10: idle(16)
        // runs the loop for t=0 and t=10 and advances 20ms.
        for (long t = 0; t < ms; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // The cap stops a task that reposts itself at the same time from looping forever; any
            // tasks left over run after the next 10ms advance.
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    public static void show(Activity activity, View view) {
        activity.setContentView(view);
        // Lets the first layout pass and its posted work finish before the test reads sizes or
        // positions.
        idle(100);
    }

    /** 手指从fromY按下，分10步移到toY后抬起，再等滚动动画结束 */
    public static void drag(View view, float fromY, float toY) {
        drag(view, fromY, toY, true);
    }

    public static void drag(View view, float fromY, float toY, boolean release) {
        long down = SystemClock.uptimeMillis();
        // Every event reuses this down time so the sequence forms one gesture; x stays fixed at
        // 100 because only vertical movement matters.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Move i reaches i/10 of the distance, e.g. 100 to 300 gives 120 at i=1 and exactly 300 at
        // i=10.
        for (int i = 1; i <= 10; i++) {
            idle(16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    100, fromY + (toY - fromY) * i / 10, 0));
        }
        idle(16);
        // With release false the finger stays down, so the widget stays pulled and the test can
        // inspect or draw it mid-pull.
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, toY, 0));
            // Allows one second for the spring-back or refresh scroll animation to finish after
            // the finger lifts.
            idle(1000);
        }
    }

    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 50ms hold is well below the platform's default long-press timeout, so the up event
        // counts as a click.
        idle(50);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    /** 行视图；点击和不在视图树上时（吸顶的影子）的绘制记在events里 */
    public static TextView row(ViewGroup parent, int position, final List<String> events) {
        final TextView view = new TextView(parent.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // A row has no parent only when it is drawn outside the view tree (the pinned copy
                // drawn over the list), so ordinary on-screen rows never add "drawn" events.
                if (getParent() == null) {
                    events.add("drawn " + getText());
                }
            }
        };
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
        view.setText((position % 10 == 0 ? "section " : "row ") + position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the click happens, so a RecyclerView row that has been
                // rebound reports its current position.
                events.add("click " + view.getText());
            }
        });
        return view;
    }

    /** 记下回调次数 */
    public static class Listener implements PtrAbstractLayout.OnRefreshListener {
        /**
         * Incremented once per callback; tests assert exact counts, e.g. one refresh after a
         * single pull.
         */
        public int refresh, load;

        @Override
        public void onRefresh() {
            refresh++;
        }

        @Override
        public void onLoadMore() {
            load++;
        }
    }

    public static class ListRows extends BaseAdapter implements IPinnedSection, IAdapter {
        public final List<String> events = new ArrayList<>();
        private final int mCount;

        public ListRows(int count) {
            mCount = count;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0, 10, 20, ... get type 1, and isItemTypePinned treats only type 1 as a
            // pinned section.
            return position % 10 == 0 ? 1 : 0;
        }

        @Override
        public boolean isItemTypePinned(int itemViewType) {
            return itemViewType == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call builds a fresh row that writes to this
            // adapter's events list.
            return row(parent, position, events);
        }
    }

    public static class RecyclerRows extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IPinnedSection, IAdapter {
        public final List<String> events = new ArrayList<>();
        private final int mCount;

        public RecyclerRows(int count) {
            mCount = count;
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 10 == 0 ? 1 : 0;
        }

        @Override
        public boolean isItemTypePinned(int itemViewType) {
            return itemViewType == 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The text written by row() here is replaced in onBindViewHolder, which sets the label
            // for the position actually bound.
            return new RecyclerView.ViewHolder(row(parent, 0, events)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText((position % 10 == 0 ? "section " : "row ") + position);
        }
    }
}
