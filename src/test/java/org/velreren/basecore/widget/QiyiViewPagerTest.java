/*
 * Checks that QiyiViewPager follows touch swipes only while scrolling is enabled. A 400×400 pager
 * with three plain pages gets the same synthetic left swipe twice, first disabled and then
 * enabled, and the current item is checked after each swipe.
 */
package org.velreren.basecore.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QiyiViewPagerTest {

    /** 从右向左滑过大半个页面 */
    private static void swipeLeft(View view) {
        // Every event shares the down time t, and the event times step forward by 10 ms.
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 380, y, 0));
        // Ten moves of 35 px take x from 380 down to 30, a drag of 350 px across a 400 px page, so
        // it passes the halfway point.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 380 - i * 35, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 30, y, 0));
        // Advancing the paused main looper by one second lets the scroll posted after ACTION_UP
        // run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void swipeChangesThePageOnlyWhileScrollIsEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QiyiViewPager pager = new QiyiViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view serves as its own key object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // A fixed 400×400 size keeps the x coordinates used by swipeLeft inside one page.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();

        pager.setScrollEnable(false);
        swipeLeft(pager);
        // While scrolling is disabled the swipe is ignored and the pager stays on page 0.
        assertEquals(0, pager.getCurrentItem());

        pager.setScrollEnable(true);
        swipeLeft(pager);
        // Once enabled, the same swipe moves the pager one page forward.
        assertEquals(1, pager.getCurrentItem());
    }
}
