/*
 * Shows a floating banner over the pull-to-refresh layout when a refresh finishes. It is a UI
 * callback, not a View. onInit adds a 35dp TextView to the layout, brings it to the front and
 * makes it fully transparent. onPositionChange keeps the banner at the header's current offset.
 * onComplete shows the message only while the indicator reports a downward pull, and showMessage
 * makes the banner opaque and then fades it out.
 */
package org.velreren.basecore.widget.ptr.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.velreren.basecore.R;
import org.velreren.basecore.utils.ScreenTool;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;
import org.velreren.basecore.widget.ptr.internal.PtrIndicator;
import org.velreren.basecore.widget.ptr.internal.SimplePtrUICallback;

public class HeaderFloatTop extends SimplePtrUICallback {
    private final TextView mTextView;
    private final int mHeight;
    private final String mDefaultMessage;

    public HeaderFloatTop(Context context) {
        mTextView = initView(context);
        // The banner height is 35dp converted to pixels. The text size is likewise converted with
        // dip2px and set in pixel units, so it does not scale again.
        mHeight = ScreenTool.dip2px(context, 35);
        mDefaultMessage = context.getString( R.string.pull_to_refresh_complete_label);
    }

    private TextView initView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenTool.dip2px(context, 15));
        textView.setBackgroundColor(0xe60bbe06);
        textView.setVisibility(View.VISIBLE);
        return textView;
    }

    @Override
    public void onInit(PtrAbstractLayout frame, PtrIndicator indicator) {
        super.onInit(frame, indicator);
        mPtrLayout.addToLayoutView(mTextView, new PtrAbstractLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
        mPtrLayout.bringChildToFront(mTextView);
        mTextView.setAlpha(0f);
    }

    @Override
    public void onComplete(String msg) {
        // A completion without a downward pull shows nothing. An empty msg falls back to the
        // complete label read in the constructor.
        if (mIndicator.isPullingDown()) {
            if (TextUtils.isEmpty(msg)) msg = mDefaultMessage;
            showMessage(msg);
        }
    }

    @Override
    public void onPositionChange(boolean isUnderTouch, PtrAbstractLayout.PtrStatus status) {
        // Translating by the current offset makes the banner sit just below the revealed header
        // and follow the pull. For example, at 120px of pull it sits 120px down.
        mTextView.setTranslationY(mIndicator.getCurrentPosY());
    }

    public void showMessage(String message) {
        mTextView.setText(message);
        mTextView.setAlpha(1f);
        // The banner stays fully visible for 3 seconds, then fades to transparent over 1 second;
        // the view stays in the layout.
        mTextView.animate()
                .setDuration(1000L)
                .setStartDelay(3000L)
                .alpha(0f)
                .start();
    }
}
