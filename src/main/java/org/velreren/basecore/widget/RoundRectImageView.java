/*
 * ImageView that clips its drawing to a rounded rectangle and, when a ratio is set, derives its
 * height from its width. onMeasure stores the bounds in mRectF, which onDraw turns into the clip
 * path on every draw.
 */
package org.velreren.basecore.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.velreren.basecore.R;

public class RoundRectImageView extends ImageView {

	/** 高:宽 */
	private float mRatio = 1.0f;
	private Path mPath = null;
	private RectF mRectF = null;
	
	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the ratio attribute, with a default of 0 that disables it;
		// the other constructors keep 1.0, a square.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeepRatioImageView, 0, 0);
		try {
			mRatio = ta.getFloat(R.styleable.KeepRatioImageView_ratio, 0);
		} finally {
			ta.recycle();
		}
		init();
	}

	public RoundRectImageView(Context context) {
		super(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Uses a software layer because canvas.clipPath is not supported under hardware
			// acceleration on older API levels.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mPath = new Path();
		mRectF = new RectF();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	mPath.reset();
    	// Corner radii are an integer thirteenth of the width and height; for example, a 260x130
    	// view gets radii of 20 and 10.
    	mPath.addRoundRect(mRectF, getWidth() / 13, getHeight() / 13, Path.Direction.CW);
        canvas.clipPath(mPath);
    	super.onDraw(canvas);
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// For example, a width of 300 with ratio 0.5 gives a height of 150; the mode of the
			// width spec is ignored.
			int height = (int) (width * mRatio);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		mRectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

}
