package org.velreren.basecore.example;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.velreren.basecore.R;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout.PtrStatus;
import org.velreren.basecore.widget.ptr.widget.PtrSimpleListView;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the example, where Robolectric stands in for a device: starts the list
 * screen with the URL given as -Dexample.url, pulls it down to refresh, prints the rows, taps the
 * first row and prints what the web screen shows. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class)
                .putExtra(ItemListActivity.EXTRA_URL, System.getProperty("example.url"));
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        PtrSimpleListView ptr = (PtrSimpleListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = ptr.getContentView();
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            idle();
        }

        // the user's finger pulls the list down and lets go
        long down = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            idle();
            ptr.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 10 + step * 40, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 410, 0));
        waitForRefresh(ptr);

        System.out.println("rows: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        if (list.getChildCount() == 0) {
            return;
        }

        // a tap on the first row opens the web screen; the host starts the activity asked for
        View row = list.getChildAt(0);
        down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 4; i++) {
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 4; i++) {
            idle();
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            System.out.println("the tap opened nothing");
            return;
        }
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, started).setup();
        idle();
        TextView title = (TextView) web.get().findViewById(R.id.wb_title);
        System.out.println("web title: " + title.getText());
        System.out.println("web url: " + web.get().getWebView().getCurrentUrl());
        web.pause().stop().destroy();
    }

    /** Waits, 10 s at most, until a refresh has started and ended. */
    private static void waitForRefresh(PtrSimpleListView ptr) throws InterruptedException {
        boolean started = false;
        for (int i = 0; i < 200 && !(started && ptr.getStatus() == PtrStatus.PTR_STATUS_INIT); i++) {
            idle();
            started |= ptr.getStatus() != PtrStatus.PTR_STATUS_INIT;
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }

    /**
     * Lets 50 ms pass on the main looper, 10 ms a step (the list's scroller posts its next frame at
     * the same moment), and gives the network threads time to answer.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int t = 0; t < 50; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
        Thread.sleep(20);
    }
}
