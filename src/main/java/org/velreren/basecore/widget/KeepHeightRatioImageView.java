/*
 * An image view whose measured width follows its height. When the ratio from the `wh_ratio`
 * attribute or `setRatio` is positive, `onMeasure` sets the width to the height times that ratio;
 * otherwise its parent view class measures normally.
 */
package org.velreren.basecore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import org.velreren.basecore.R;

public class KeepHeightRatioImageView extends QiyiDraweeView {
    /**
     * Width-to-height ratio. A value of 0 or less turns the fixed ratio off, and the one-argument
     * constructor leaves it at 0.
     */
    private float mRatio;

    public KeepHeightRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeepHeightRatioImageView, 0, 0);
        try {
            mRatio = typedArray.getFloat(R.styleable.KeepHeightRatioImageView_wh_ratio, 0.0f);
        } finally {
            typedArray.recycle();
        }
    }

    public KeepHeightRatioImageView(Context context) {
        super(context);
    }

    public void setRatio(float ratio){
        // An unchanged ratio skips the relayout.
        if(ratio != mRatio){
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio > 0.0f){
            // Only the size of the height spec is used, whatever its mode, and the width spec is
            // ignored. For example, h=200 with ratio 1.5 gives w=300, and the cast truncates any
            // fraction.
            int h = View.MeasureSpec.getSize(heightMeasureSpec);
            int w = (int) (h * mRatio);
            setMeasuredDimension(w, h);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
