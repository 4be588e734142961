package org.velreren.basecore.widget.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Adds a skin drawable behind the header, drawn only over the part already pulled into view. The
 * drawable and its measured flag are static, so every instance shares one skin, and its bounds are
 * computed once per new drawable. setSkinBg replaces or clears it, and onDraw clips the canvas to
 * the current offset before drawing the skin beneath the header's own content.
 */
public class HeaderWithSkin extends HeaderView {
    private static Drawable mSkinBg;
    private static boolean isSkinMeasured = false;

    public HeaderWithSkin(Context context) {
        super(context);
    }

    public HeaderWithSkin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderWithSkin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置皮肤背景，传null清除背景
     */
    public static void setSkinBg(Drawable skinBg) {
        if (skinBg == null) {
            mSkinBg = null;
        } else if (!skinBg.equals(mSkinBg)) {
            mSkinBg = skinBg;
            isSkinMeasured = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIndicator != null && mIndicator.getCurrentPosY() > 0) {
            canvas.save();
            int cY = mIndicator.getCurrentPosY();
            if (cY < 0) cY = 0;
            // The clip limits the skin to the revealed strip. For example, at a 100px offset only
            // the top 100px of the skin shows.
            canvas.clipRect(0, 0, canvas.getWidth(), cY);
            drawSkin(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        // The view draws nothing by default, so without this onDraw would not run and no skin
        // would appear.
        setWillNotDraw(false);
    }

    private void drawSkin(Canvas canvas) {
        if (mSkinBg != null) {
            if (!isSkinMeasured) {
                measureSkin(mSkinBg);
                isSkinMeasured = true;
            }
            mSkinBg.draw(canvas);
        }
    }

    private void measureSkin(Drawable drawable) {
        if (drawable == null) return;
        int vW = getMeasuredWidth();
        if (vW > 0) {
            // The skin is scaled to the view's width and keeps its aspect ratio. For example, a
            // 1080px-wide view and a 540×200 drawable give scale 2 and bounds 1080×400. If the
            // view is not measured yet, the bounds are left unchanged.
            float scale = ((float) vW) / drawable.getIntrinsicWidth();
            int vH = (int) (drawable.getIntrinsicHeight() * scale);
            drawable.setBounds(getLeft(), getTop(), getLeft() + vW, getTop() + vH);
        }
    }
}
