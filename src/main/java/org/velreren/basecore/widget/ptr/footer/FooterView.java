/*
 * Footer for the pull-to-refresh layout. It inflates the pulltorefresh_footer layout through the
 * host's resource tool, and then toggles a spinner and a hint text in response to the layout's
 * callbacks. onPrepare shows the spinner with the refreshing label, and onComplete hides it and
 * shows either the given message or the default complete label. Disabling the footer collapses its
 * height to zero. onInit reports a load offset of 30dp only if the footer is enabled at that
 * moment.
 */
package org.velreren.basecore.widget.ptr.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.velreren.basecore.R;
import org.velreren.basecore.utils.ScreenTool;
import org.velreren.basecore.utils.StringUtils;
import org.velreren.basecore.widget.CircleLoadingView;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;
import org.velreren.basecore.widget.ptr.internal.PtrIndicator;
import org.velreren.basecore.widget.ptr.internal.SimplePtrUICallbackView;
import org.velreren.pluginlibrary.utils.ContextUtils;
import org.velreren.pluginlibrary.utils.ResourcesToolForPlugin;

/**
 * 默认的footer view
 */
public class FooterView extends SimplePtrUICallbackView {
    /**
     * 30dp in pixels. It is used as the pull distance that triggers loading.
     */
    protected final int mHeight;
    private TextView mHintText;
    private CircleLoadingView mLoadingView;

    public FooterView(Context context) {
        this(context, null);
    }

    public FooterView(Context context, AttributeSet attrs) {
        // initView does not read mHeight, so assigning the final field after it is fine.
        super(context, attrs);
        initView(context);

        mHeight = ScreenTool.dip2px(context, 30);
    }

    private void initView(Context context) {
        // IDs are resolved by name through the host resource tool, and inflation uses the original
        // context, so the layout comes from the host's resources rather than a plugin's.
        ResourcesToolForPlugin mResourceTool = ContextUtils.getHostResourceTool(context);
        LayoutInflater.from(ContextUtils.getOriginalContext(context))
                .inflate(mResourceTool.getResourceIdForLayout("pulltorefresh_footer"), this, true);

        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mHintText = (TextView) findViewById(mResourceTool.getResourceIdForID("footer_hint_text"));
        mLoadingView = (CircleLoadingView) findViewById(mResourceTool.getResourceIdForID("footer_loading"));

        // The spinner starts hidden and only appears once onPrepare runs.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skipping an unchanged state avoids a needless layout pass. The early return also runs
        // before getLayoutParams is read, which would be null if the view had no params.
        if (enabled == isEnabled()) return;
        super.setEnabled(enabled);

        getLayoutParams().height = enabled ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        requestLayout();
    }

    @Override
    public void onInit(PtrAbstractLayout frame, PtrIndicator param) {
        super.onInit(frame, param);
        // Read once at init time. setEnabled here does not update the offset, so enabling the
        // footer later keeps an offset of 0.
        param.setOffsetToLoad(isEnabled() ? mHeight : 0);
    }

    @Override
    public void onReset() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onPrepare() {
        mLoadingView.setVisibility(View.VISIBLE);
        mHintText.setText(R.string.pull_to_refresh_refreshing_label);
    }

    /**
     * Both branches hide the spinner and differ only in the text: an empty or null msg falls back
     * to the complete label.
     */
    @Override
    public void onComplete(String msg) {
        if (StringUtils.isEmpty(msg)) {
            mLoadingView.setVisibility(View.GONE);
            mHintText.setText(R.string.pull_to_refresh_complete_label);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mHintText.setText(msg);
        }
    }
}
