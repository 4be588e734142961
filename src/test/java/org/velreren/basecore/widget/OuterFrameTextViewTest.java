/*
 * Tests that OuterFrameTextView chooses its padding and its frame drawing from the frame type and
 * the colours. FrameCanvas overrides drawRect and drawPath to record each call as a "shape style
 * colour" string instead of painting. Each check measures the view at its natural size, lays it
 * out, draws it onto such a canvas and compares the recorded list. One test drives all five frame
 * types through XML attributes; the other uses the setters on one view.
 */
package org.velreren.basecore.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.R;
import org.velreren.basecore.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OuterFrameTextViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** 记下画出的框：形状（rect/path）、画笔样式与颜色 */
    private static class FrameCanvas extends Canvas {
        /**
         * Entries look like "rect [l,t][r,b] STROKE ff00ff00" or "path FILL ffff0000". super is
         * never called, so nothing is actually painted onto the bitmap.
         */
        final List<String> drawn = new ArrayList<>();
        float stroke;

        FrameCanvas(int w, int h) {
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            drawn.add("rect " + r.toShortString() + " " + paint.getStyle() + " " + Integer.toHexString(paint.getColor()));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Only the width of the last path drawn is kept.
            stroke = paint.getStrokeWidth();
            drawn.add("path " + paint.getStyle() + " " + Integer.toHexString(paint.getColor()));
        }
    }

    private static List<String> layoutAndDraw(OuterFrameTextView view) {
        // UNSPECIFIED on both axes lets the view size itself from its text plus the padding the
        // frame type sets.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The canvas matches the laid-out size; the bitmap only backs the canvas, because the
        // overridden calls just record.
        FrameCanvas canvas = new FrameCanvas(view.getWidth(), view.getHeight());
        view.draw(canvas);
        return canvas.drawn;
    }

    @Test
    public void eachFrameTypeFromXmlSetsItsPaddingAndDrawsItsFrame() {
        // 0.75 dp in pixels, the frame line width. The padding and inset assertions below are
        // derived from it.
        int line = UIUtils.dip2px(activity, 0.75f);
        // Indexed by frame type; index 0 is unused because type 0 draws nothing.
        String[] shapes = {null, "rect", "path", "path", "rect"};
        for (int type = 0; type <= 4; type++) {
            OuterFrameTextView view = new OuterFrameTextView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.outer_frame, String.valueOf(type))
                    .addAttribute(R.attr.out_frame_color, "#ff00ff00")
                    .addAttribute(android.R.attr.padding, "7px").build());
            view.setText("tag");
            List<String> drawn = layoutAndDraw(view);
            if (type == 0) {
                // 无框：不画框，内边距清零
                assertEquals(0, drawn.size());
                assertEquals(0, view.getPaddingLeft());
            } else if (type <= 2) {
                // RECT、ROUND：左右为首次测量高度的一半，上下由线宽算出
                assertTrue(view.getPaddingLeft() > 7);
                assertEquals(view.getPaddingLeft(), view.getPaddingRight());
                // With a line of L pixels the top padding is 2L + 1 and the bottom padding is 3L,
                // whatever padding the XML gave.
                assertEquals(line * 2 + 1, view.getPaddingTop());
                assertEquals(line * 3, view.getPaddingBottom());
            } else {
                // 两种 PADDING：保留调用方的内边距
                assertEquals(7, view.getPaddingLeft());
                assertEquals(7, view.getPaddingTop());
            }
            if (type > 0) {
                // 只有描边，颜色为 out_frame_color；直角框向内收缩一个线宽
                assertEquals(1, drawn.size());
                assertTrue(drawn.get(0), drawn.get(0).startsWith(shapes[type]));
                assertTrue(drawn.get(0).endsWith("STROKE ff00ff00"));
            }
            // The RECT frame is inset by one line width on every side. For example, a 100×40 view
            // with a 1 px line records "rect [1,1][99,39] STROKE ff00ff00".
            if (type == 1) {
                assertEquals("rect [" + line + "," + line + "][" + (view.getWidth() - line) + ","
                        + (view.getHeight() - line) + "] STROKE ff00ff00", drawn.get(0));
            }
        }
    }

    @Test
    public void settersChangeTypeAndColours() {
        OuterFrameTextView view = new OuterFrameTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.outer_frame, "1").build());
        view.setText("tag");
        // The view was built with type 1 from XML, so this shows the setter replacing the XML
        // type.
        view.setOuterFrameType(OuterFrameTextView.Type.ROUND);
        view.settOuterFrameBgColor(Color.RED);
        view.setOuterFrameColor(Color.BLUE);
        // 有底色时只画底色，要求描边或选中时才描边
        assertEquals(Arrays.asList("path FILL ffff0000"), layoutAndDraw(view));
        view.setNeedOutFrame(true);
        assertEquals(Arrays.asList("path FILL ffff0000", "path STROKE ff0000ff"), layoutAndDraw(view));
        // 改线宽后描边跟着变粗
        view.setLINE_WIDTH(2);
        // The view is drawn onto a fresh canvas without measuring again, so only the paint width
        // change is checked. stroke holds the width of the last path drawn.
        FrameCanvas canvas = new FrameCanvas(view.getWidth(), view.getHeight());
        view.draw(canvas);
        // dip2px yields a whole number of pixels, so an exact float match with delta 0 is
        // expected.
        assertEquals(UIUtils.dip2px(activity, 2), canvas.stroke, 0f);

        view.setOuterFrameType(OuterFrameTextView.Type.NON);
        assertEquals(0, layoutAndDraw(view).size());
    }
}
