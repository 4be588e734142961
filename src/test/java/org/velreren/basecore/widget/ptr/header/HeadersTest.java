/*
 * Robolectric tests for three refresh header variants on a PtrSimpleListView showing 30 rows. Most
 * tests show the view, pull it 200px to start a refresh, then call stop(...) and check the
 * header's text, size, alpha or layering. The skin test instead pulls only partway without
 * releasing and checks what gets drawn. The skin drawable is set through a static setter, so
 * tearDown clears it to keep it from carrying into later tests.
 */
package org.velreren.basecore.widget.ptr.header;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.widget.ptr.PtrTestSupport;
import org.velreren.basecore.widget.ptr.widget.PtrSimpleListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velreren.basecore.widget.ptr.PtrTestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class HeadersTest {
    private Activity activity;
    private PtrSimpleListView ptr;
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        activity = activity();
        ptr = new PtrSimpleListView(activity);
        ptr.setOnRefreshListener(listener);
        ptr.setAdapter(new ListRows(30));
    }

    @After
    public void tearDown() {
        HeaderWithSkin.setSkinBg(null);
    }

    private void refresh() {
        PtrTestSupport.show(activity, ptr);
        // A released 200px pull must go past the refresh threshold; the assertion confirms
        // onRefresh fired exactly once.
        drag(ptr, 100, 300);
        assertEquals(1, listener.refresh);
    }

    @Test
    public void stickTopShowsTheCompletionTextAtItsHeight() {
        HeaderStickTop header = new HeaderStickTop(activity);
        ptr.setRefreshView(header);
        refresh();
        ptr.stop("已更新");
        // Gives work posted by stop() one 10ms step to run before the header is measured.
        idle(10);
        TextView text = (TextView) header.getChildAt(0);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("已更新", text.getText().toString());
        assertEquals(40, header.getHeight());
        assertEquals(40, text.getHeight());
    }

    @Test
    public void floatTopShowsItsMessageOverTheList() {
        ptr.addPtrCallback(new HeaderFloatTop(activity));
        refresh();
        // The float header adds its message view as the layout's last child, so it is drawn above
        // the list content.
        TextView message = (TextView) ptr.getChildAt(ptr.getChildCount() - 1);
        // While refreshing, the message stays fully transparent until stop() supplies text.
        assertEquals(0f, message.getAlpha(), 0f);
        ptr.stop("有10条更新");
        assertEquals("有10条更新", message.getText().toString());
        assertEquals(1f, message.getAlpha(), 0f);
        // A higher child index means the message is drawn after, and therefore over, the content
        // view.
        assertTrue(ptr.indexOfChild(message) > ptr.indexOfChild(ptr.getContentView()));
        // After five simulated seconds the message has faded back to fully transparent.
        idle(5000);
        assertEquals(0f, message.getAlpha(), 0f);
    }

    @Test
    public void skinAndGrowingCircleAreDrawnWhilePulled() {
        final int[] draws = {0};
        // Counts draw calls on a 320x100 skin so the test can tell whether the header painted it.
        HeaderWithSkin.setSkinBg(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                draws[0]++;
            }

            @Override
            public int getIntrinsicWidth() {
                return 320;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        });
        PtrTestSupport.show(activity, ptr);
        Canvas canvas = new Canvas(Bitmap.createBitmap(ptr.getWidth(), ptr.getHeight(), Bitmap.Config.ARGB_8888));
        ptr.draw(canvas);
        // With nothing pulled, the skin is not drawn at all.
        assertEquals(0, draws[0]);
        // 没拉之前圆圈什么也不画
        Canvas circle = new Canvas(Bitmap.createBitmap(22, 80, Bitmap.Config.ARGB_8888));
        ((HeaderView) ptr.getRefreshHeader()).mCircleLoadingView.draw(circle);
        assertEquals(0, shadowOf(circle).getArcPaintHistoryCount());
        // A 40px drag with the finger kept down leaves the header partly revealed.
        drag(ptr, 100, 140, false);
        ptr.draw(canvas);
        assertEquals(1, draws[0]);
        // 圆圈的弧随下拉高度变长：拉到刷新头高度(80)时为270度
        ((HeaderView) ptr.getRefreshHeader()).mCircleLoadingView.draw(circle);
        // The content view's top is how far the list has actually moved down, which is what the
        // arc length follows.
        int pulled = ptr.getContentView().getTop();
        assertTrue(pulled > 0 && pulled < 80);
        // Sweep grows linearly to 270 degrees at 80px, e.g. pulled=40 gives 270*40/80 = 135
        // degrees.
        assertEquals(270f * pulled / 80, shadowOf(circle).getDrawnArc(0).sweepAngle, 0.01f);
    }
}
