/*
 * Draws a single arc whose size and sweep follow how far the view has been pulled out, and which
 * spins while animating. onDraw derives a progress value from mVisibleHeight over mHeaderThresh.
 * While mAnimating is set, onDraw also advances mRotate and requests the next frame itself, so the
 * spin continues until reset.
 */
package org.velreren.basecore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下拉刷新的圆圈：随下拉的可见高度变大，开始动画后一直旋转，reset后停止。
 * 没有设置可见高度时，下拉头（有阈值）什么也不画，加载尾（没有阈值）按整个视图可见画出。
 */
public class CircleLoadingView extends View {
    private static final float MAX_SWEEP = 270f;
    /** 每帧转过的角度 */
    private static final float ROTATE_STEP = 10f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mHeaderThresh = 0;
    /**
     * -1 means no height has been set; setVisibleHeight never stores a negative value.
     */
    private int mVisibleHeight = -1;
    private float mRotate = 0f;
    private boolean mAnimating = false;

    public CircleLoadingView(Context context) {
        this(context, null);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0xff0bbe06);
    }

    /**
     * 可见高度达到该值时圆圈画满
     */
    public void setHeaderThresh(int thresh) {
        mHeaderThresh = thresh;
    }

    public void setAnimColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * 露出的高度，上拉时的负值按0处理
     */
    public void setVisibleHeight(int height) {
        mVisibleHeight = Math.max(height, 0);
        invalidate();
    }

    public void startAnimation() {
        mAnimating = true;
        invalidate();
    }

    public void reset() {
        mAnimating = false;
        mRotate = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int visible = mVisibleHeight < 0 ? (mHeaderThresh > 0 ? 0 : getHeight()) : Math.min(mVisibleHeight, getHeight());
        // Progress scales both the radius and the sweep: a threshold of 100 and a visible height
        // of 50 give 0.5, so half the radius and a 135-degree arc.
        float progress = mHeaderThresh > 0 && mVisibleHeight >= 0 ? Math.min(1f, (float) mVisibleHeight / mHeaderThresh) : 1f;
        float stroke = mPaint.getStrokeWidth();
        // The stroke width is subtracted so that the stroke stays inside the visible area.
        float radius = (Math.min(getWidth(), visible) / 2f - stroke) * progress;
        if (radius <= 0) {
            return;
        }
        // 圆心在露出部分的中间
        float cx = getWidth() / 2f;
        float cy = visible / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mOval, mRotate - 90f, MAX_SWEEP * progress, false, mPaint);
        if (mAnimating) {
            // Each frame adds 10 degrees, so a full turn takes 36 frames.
            mRotate = (mRotate + ROTATE_STEP) % 360f;
            // The next frame is requested only while animating; the loop stops at the first draw
            // after reset clears mAnimating, or when the radius comes out at zero or below.
            postInvalidateOnAnimation();
        }
    }
}
