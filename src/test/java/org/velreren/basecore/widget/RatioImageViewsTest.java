/*
 * Checks the measured sizes of two ratio image views. KeepHeightRatioImageView takes its width as
 * the height times wh_ratio. RoundRectImageView takes its height as the width times ratio and
 * clips its drawing to a path. ClipCanvas records the bounds of the last clip path so the clip can
 * be compared with the laid-out bounds.
 */
package org.velreren.basecore.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RatioImageViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int exactly(int size) {
        // An EXACTLY spec. The tests use it to show which dimension each view overrides and which
        // it keeps.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void keepHeightRatioWidthIsHeightTimesRatio() {
        // The view is built from a Fresco state left by no earlier test, and without native
        // libraries, matching the drawee tests' setup.
        Fresco.shutDown();
        SoLoader.setInTestMode();
        KeepHeightRatioImageView view = new KeepHeightRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.wh_ratio, "1.5").build());
        view.measure(exactly(100), exactly(200));
        // 200 × 1.5 = 300, so the exact width spec of 100 is overridden while the height of 200 is
        // kept.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        view.setRatio(2f);
        view.measure(exactly(100), exactly(200));
        assertEquals(400, view.getMeasuredWidth());

        view.setRatio(0f);
        view.measure(exactly(100), exactly(200));
        // A ratio of 0 falls back to the width spec, 100.
        assertEquals(100, view.getMeasuredWidth());
    }

    private static class ClipCanvas extends Canvas {
        final RectF clip = new RectF();

        @Override
        public boolean clipPath(Path path) {
            // computeBounds with exact=true gives the tight bounds of the path; each clip call
            // overwrites the previous bounds.
            path.computeBounds(clip, true);
            return super.clipPath(path);
        }
    }

    @Test
    public void roundRectHeightIsWidthTimesRatioAndClipsToItsBounds() {
        RoundRectImageView view = new RoundRectImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "0.5").build());
        // The height spec of 999 is ignored: 300 × 0.5 = 150.
        view.measure(exactly(300), exactly(999));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        view.layout(0, 0, 300, 150);
        ClipCanvas canvas = new ClipCanvas();
        view.draw(canvas);
        // The clip path covers exactly the laid-out 300×150 bounds.
        assertEquals(new RectF(0, 0, 300, 150), canvas.clip);

        // 没有 ratio：正常测量
        view = new RoundRectImageView(activity, Robolectric.buildAttributeSet().build());
        view.measure(exactly(300), exactly(80));
        // Without a ratio attribute, the exact height spec of 80 is kept.
        assertEquals(80, view.getMeasuredHeight());
    }
}
