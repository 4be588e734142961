/*
 * A TextView that draws a tag-like outline behind its text, either as a rectangle or as a pill
 * with round ends. The constructor reads the frame type, fill colour and stroke colour from XML
 * and applies them through the public setters, and `init` then builds the stroke paint. Each
 * `onMeasure` clears the cached pill path and arcs, and for RECT and ROUND it sets the padding
 * from the measured height and measures again. `onDraw` rebuilds the path from the clip bounds
 * when it is empty. It then draws the fill and/or the stroke, then the text, and then calls any
 * post-draw listener.
 */
package org.velreren.basecore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.velreren.basecore.R;
import org.velreren.basecore.utils.UIUtils;

/**
 * <p/>
 * 某写特殊控件，其外部是带描边的（类似于git中看到某tag的样式）
 */
public class OuterFrameTextView extends TextView {
    private Paint bgPaint;
    private Paint outerFramePaint;
    /**
     * The field is static, so every instance shares one stroke width. Each constructor's `init`
     * call and each `setLINE_WIDTH` call overwrite it for all views.
     */
    private static int LINE_WIDTH; //此值应当为px坐标
    /**
     * This value also acts as a sentinel. When the frame colour equals it, `onDraw` strokes with
     * the current text colour instead.
     */
    public static final int DEFAULT_BORDER_COLOR = 0xffffffff; //默认外边框色

    public enum Type {
        NON,
        RECT,
        ROUND,
        /**
         * 仅限于左右留白、其余方向不留白
         */
        ROUND_PADDING,
        /**
         * 仅限于左右留白、其余方向不留白
         */
        RECT_PADDING
    }

    /**
     * This flag matters only when a fill paint exists. Then the stroke is drawn only if this is
     * true or the view is selected, while without a fill the stroke is always drawn.
     */
    private boolean isNeedOutFrame;

    /**
     * 绘制完成后的监听
     */
    public interface IPostDrawListener {
        void onDraw(Canvas canvas);
    }

    public OuterFrameTextView(Context context) {
        this(context, null);
    }

    public OuterFrameTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Type type = Type.NON;
    private Path path;
    private RectF leftArc;
    private RectF rightArc;

    public OuterFrameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.OuterFrameTextView, defStyle, 0);
        if (array != null) {
            try {
                // Values 1 to 4 map to RECT, ROUND, ROUND_PADDING and RECT_PADDING. Any other
                // value, including the default 0, stays NON.
                int typeIndex = array.getInt(R.styleable.OuterFrameTextView_outer_frame, 0);
                int outFrameBg = array.getColor(R.styleable.OuterFrameTextView_out_frame_bg, Color.WHITE);
                int outFrameColor = array.getColor(R.styleable.OuterFrameTextView_out_frame_color, DEFAULT_BORDER_COLOR);
                Type type = Type.NON;
                switch (typeIndex) {
                    case 1:
                        type = Type.RECT;
                        break;
                    case 2:
                        type = Type.ROUND;
                        break;
                    case 3:
                        type = Type.ROUND_PADDING;
                        break;
                    case 4:
                        type = Type.RECT_PADDING;
                        break;

                }
                // The type must be set before the fill colour, because `settOuterFrameBgColor`
                // returns early while the type is NON.
                setOuterFrameType(type);
                settOuterFrameBgColor(outFrameBg);
                setOuterFrameColor(outFrameColor);
            } finally {
                array.recycle();
            }
            init();
        }
    }

    private void init() {
        // The stroke width comes from 0.75 dp passed through `UIUtils.dip2px`, and it is written
        // to the shared static field.
        LINE_WIDTH = UIUtils.dip2px(getContext(), 0.75f);
        outerFramePaint = new Paint();
        outerFramePaint.setAntiAlias(true);
        outerFramePaint.setStrokeWidth(LINE_WIDTH);
        outerFramePaint.setStyle(Paint.Style.STROKE);
        isNeedOutFrame = false;

        setGravity(Gravity.CENTER);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * This holds the last left padding passed through `setPadding`. A value of -1, set on every
     * type change, makes the next `onMeasure` reapply the automatic padding.
     */
    private int left = -1; //默认不设置左右留白的值

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        this.left = left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //外部条件变动，此处为重置点
        if (path != null) {
            path.reset();
        }

        if (leftArc != null) {
            leftArc.setEmpty();
        }
        if (rightArc != null) {
            rightArc.setEmpty();
        }

        if (type != Type.NON) {
            setGravity(Gravity.CENTER);

            // Only ROUND and RECT get automatic padding. It is reapplied when the type has just
            // changed or the left padding was altered elsewhere. For example, a measured height of
            // 40 with LINE_WIDTH 2 gives padding of 20, 5, 20 and 6 for left, top, right and
            // bottom. The second measure pass then lays the text out within that padding.
            if ((type == Type.ROUND || type == Type.RECT) && left != getPaddingLeft()) {
                left = getMeasuredHeight() / 2;
                setPadding(getMeasuredHeight() / 2, LINE_WIDTH * 2 + 1, getMeasuredHeight() / 2, LINE_WIDTH * 3);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Any non-zero left padding on a view with no frame resets all four paddings to 0.
            if (getPaddingLeft() != 0) {
                setPadding(0, 0, 0, 0);
            }
        }
    }

    public void setLINE_WIDTH(float dp) {
        LINE_WIDTH = UIUtils.dip2px(getContext(), dp);
        outerFramePaint.setStrokeWidth(LINE_WIDTH);
    }

    public void setNeedOutFrame(boolean needOutFrame) {
        isNeedOutFrame = needOutFrame;
    }

    private Rect clipBounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        if (type != Type.NON) {
            canvas.getClipBounds(clipBounds);
            // When a stroke will be drawn, the bounds shrink by one line width on each side. For
            // example, (0,0,100,40) with LINE_WIDTH 2 becomes (2,2,98,38).
            if (bgPaint == null || isNeedOutFrame || isSelected()) {
                //画描边时向内收缩一个线宽
                clipBounds.top += LINE_WIDTH;
                clipBounds.left += LINE_WIDTH;
                clipBounds.right -= LINE_WIDTH;
                clipBounds.bottom -= LINE_WIDTH;
            }
            if (mOuterFrameColor != DEFAULT_BORDER_COLOR) {
                outerFramePaint.setColor(mOuterFrameColor);
            } else {
                outerFramePaint.setColor(getCurrentTextColor());
            }
            switch (type) {
                case RECT:
                case RECT_PADDING:
                    if (bgPaint != null) {
                        canvas.drawRect(clipBounds, bgPaint);
                        if (isNeedOutFrame || isSelected()) {
                            canvas.drawRect(clipBounds, outerFramePaint);
                        }
                    } else {
                        canvas.drawRect(clipBounds, outerFramePaint);
                    }
                    break;
                case ROUND_PADDING:
                case ROUND:
                    // The path is built only while empty, so once per measure pass. It starts at
                    // the bottom of the left arc's tangent and traces a 180° left half-circle from
                    // 90°. It then runs along the top, traces a 180° right half-circle from 270°,
                    // and returns to the start. With bounds (2,2,98,38), the start point is
                    // (20,38).
                    if (path != null && path.isEmpty()) {
                        path.moveTo(clipBounds.left + clipBounds.height() / 2, clipBounds.bottom);
                        leftArc.left = clipBounds.left;
                        leftArc.top = clipBounds.top;
                        leftArc.right = clipBounds.left + clipBounds.height();
                        leftArc.bottom = clipBounds.bottom;
                        path.arcTo(leftArc, 90, 180);
                        path.lineTo(clipBounds.right - clipBounds.height() / 2, clipBounds.top);
                        rightArc.left = clipBounds.right - clipBounds.height();
                        rightArc.top = clipBounds.top;
                        rightArc.right = clipBounds.right;
                        rightArc.bottom = clipBounds.bottom;
                        path.arcTo(rightArc, 270, 180);
                        path.lineTo(clipBounds.left + clipBounds.height() / 2, clipBounds.bottom);
                        path.close();
                        outerFramePaint.setAntiAlias(true);
                    }
                    if (mOuterFrameColor != DEFAULT_BORDER_COLOR) {
                        outerFramePaint.setColor(mOuterFrameColor);
                    } else {
                        outerFramePaint.setColor(getCurrentTextColor());
                    }
                    if (bgPaint != null) {
                        // For the two round types, `path` is non-null because `setOuterFrameType`
                        // allocates it.
                        canvas.drawPath(path, bgPaint);
                        if (isNeedOutFrame || isSelected()) {
                            canvas.drawPath(path, outerFramePaint);
                        }
                    } else {
                        canvas.drawPath(path, outerFramePaint);
                    }
                    break;
            }
        }

        // The text is drawn after the frame so it sits on top of the fill and stroke.
        super.onDraw(canvas);

        if (postDrawListener != null) {
            IPostDrawListener listener = postDrawListener.get();
            if (listener != null) {
                listener.onDraw(canvas);
            }
        }
    }

    /**
     * The view holds only a weak reference. A listener with no other strong reference can be
     * collected, and it is then silently skipped.
     */
    private WeakReference<IPostDrawListener> postDrawListener;

    public void setPostDrawListener(IPostDrawListener postDrawListener) {
        this.postDrawListener = new WeakReference<>(postDrawListener);
    }

    /**
     * 设置边框类型，可以随着数据变化而实时改变
     */
    public void setOuterFrameType(Type type) {
        // Round types get fresh path and arc objects here, which `onMeasure` and `onDraw` rely on.
        // Setting `left` to -1 forces the padding to be recomputed.
        if (this.type != type) {
            this.type = type;
            left = -1;
            switch (type) {
                case ROUND_PADDING:
                case ROUND:
                    path = new Path();
                    leftArc = new RectF();
                    rightArc = new RectF();
                    break;

            }
            requestLayout();
        }
    }

    /**
     * 设置背景色
     */
    public void settOuterFrameBgColor(int outerFrameBgColor) {
        if (type == Type.NON) {
            return;
        }
        // White, which is also the XML default, means no fill. With `bgPaint` null, `onDraw`
        // always strokes the outline.
        if (outerFrameBgColor != Color.WHITE) {
            bgPaint = new Paint();
            bgPaint.setAntiAlias(true);
            bgPaint.setColor(outerFrameBgColor);
            bgPaint.setStyle(Paint.Style.FILL);
        } else {
            //设置为默认背景
            bgPaint = null;
        }
    }

    private int mOuterFrameColor = DEFAULT_BORDER_COLOR;

    /**
     * 设置轮廓颜色（外边框色）
     */
    public void setOuterFrameColor(int outerFrameColor) {
        // No comparison is made, so every call triggers a redraw.
        mOuterFrameColor = outerFrameColor;
        invalidate();
    }


}
