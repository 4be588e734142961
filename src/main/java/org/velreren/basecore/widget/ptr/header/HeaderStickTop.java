/*
 * Header that, after a refresh, stays open at a reduced height and shows a result message. It
 * extends the skinned header: initView adds a hidden TextView before the parent adds its loading
 * spinner. onPrepare restores the full 80dp header with the spinner. onComplete swaps the spinner
 * for the message, stops the layout's scroll checker, and pins the header and the indicator to
 * 40dp.
 */
package org.velreren.basecore.widget.ptr.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.velreren.basecore.R;
import org.velreren.basecore.utils.ScreenTool;

public class HeaderStickTop extends HeaderWithSkin {
    /**
     * These fields have no initializers because initView runs inside the superclass constructor.
     * An initializer would run afterwards and wipe the values set there.
     */
    private TextView mTextView;
    private int mHeight;

    public HeaderStickTop(Context context) {
        super(context);
    }

    public HeaderStickTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(Context context) {
        // mOriginHeight is already set here, because HeaderView assigns it before calling
        // initView.
        mHeight = ScreenTool.dip2px(context, 40);
        mTextView = new TextView(context);
        mTextView.setText(context.getString(R.string.pull_to_refresh_complete_label));
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(0xff0bbe06);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenTool.dip2px(context, 15));
        mTextView.setBackgroundColor(0xfff0f0f0);
        mTextView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mOriginHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Adding the text first and calling super.initView afterwards puts the spinner later in
        // child order, so it draws over the text.
        addView(mTextView, layoutParams);
        super.initView(context);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        mCircleLoadingView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
        getLayoutParams().height = mOriginHeight;
        requestLayout();
    }

    @Override
    public void onComplete(String msg) {
        super.onComplete(msg);
        mCircleLoadingView.setVisibility(View.GONE);
        mTextView.setText(TextUtils.isEmpty(msg) ? getContext().getString(R.string.pull_to_refresh_complete_label) : msg);
        mTextView.setVisibility(View.VISIBLE);
        // Aborting the scroll checker and then setting the indicator to mHeight keeps the header
        // pinned open at 40dp. The layout's own scroll handling does not move it back toward the
        // start.
        mPtrLayout.abortScrollChecker();
        getLayoutParams().height = mHeight;
        mIndicator.setCurrentPosY(mHeight);
        requestLayout();
    }
}
