/*
 * Base for pull-to-refresh layouts that wrap a scrolling view. The constructor builds the refresh
 * header, load footer and content view through overridable factories, then installs a UI callback
 * and a scroll listener. The scroll listener triggers an automatic load when the last item comes
 * fully into view. The callback scrolls the list along with the footer while a pull-up load
 * starts. Subclasses supply the list queries (visibility, padding, emptiness, scrolling), and
 * canPullDown and canPullUp combine them with the enable flags.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.velreren.basecore.utils.ScreenTool;
import org.velreren.basecore.widget.ptr.footer.FooterView;
import org.velreren.basecore.widget.ptr.header.HeaderView;
import org.velreren.basecore.widget.ptr.header.HeaderWithSkin;
import org.velreren.basecore.widget.ptr.internal.IAdapter;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;
import org.velreren.basecore.widget.ptr.internal.SimplePtrUICallback;
import org.velreren.basecore.widget.ptr.internal.WrapScrollListener;

/***
 *
 * @param <V> the wrap view
 */
public abstract class PtrSimpleLayout<V extends View> extends PtrAbstractLayout<V> {

    /**
     * When true, pulling up stays possible even after loading is disabled (see canPullUp).
     */
    protected boolean mEnableScrollAfterDisabled = true;

    public PtrSimpleLayout(Context context) {
        this(context, null, 0);
    }

    public PtrSimpleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrSimpleLayout(Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // init view
        setRefreshView(initRefreshView(context));
        setLoadView(initLoadView(context));
        setContentView(initContentView(context));

        // Runs after the three views exist, because the callback and listener below read
        // mContentView and mLoadView.
        initPtrCallback();

        addOnScrollListener(new WrapScrollListener<V>() {
            // Last position an auto load fired for, so repeated scroll events over the same bottom
            // do not fire again. For example, first 15 and visible 6 store 20, and later events
            // whose last visible position is still 20 are ignored.
            private int mLastAutoLoadPosition = -1;

            @Override
            public void onScrollStateChanged(V view, int scrollState) {
            }

            @Override
            public void onScroll(V view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // auto load event
                if(emptyContentView() || !enableLoad || !enableAutoLoad || mLoadView == null) return;
                // not visible item have changed and current content view see last item completely, and not in loading
                if(getLastVisiblePosition() != mLastAutoLoadPosition && seeLastItemCompletely() && (mStatus.ordinal() < PtrStatus.PTR_STATUS_LOADING.ordinal())) {
                    doAutoLoad();
                    mLastAutoLoadPosition = firstVisibleItem + visibleItemCount - 1 ;   // set last auto load position
                }

            }
        });
    }

    /**
     * set actual adapter to a different adapter for each concrete class
     * @param ia the actual adapter
     */
    public abstract void setIAdapter(IAdapter ia);


    // scroll listener
    public abstract void addOnScrollListener(WrapScrollListener<V> onScrollListener);

    protected HeaderView initRefreshView(Context context) {
        return new HeaderWithSkin(context);
    }

    protected FooterView initLoadView(Context context) {
        return new FooterView(context);
    }

    protected abstract V initContentView(Context context);

    protected void initPtrCallback() {
        mPtrUICallbackHolder.addPtrCallback(new SimplePtrUICallback() {
            // Set when a pull-up load begins. While set, the list is scrolled by the indicator's
            // offsets until the footer's height has been covered.
            private boolean mNeedScrollDown = false;        // need scroll down flag
            private int mScrollDownOffset = 0;

            @Override
            public void onBeginRefresh() {
                // Arms the scroll-down only when loading is enabled and the pull is upward and has
                // just reached the load point.
                if(enableLoad && mPtrIndicator.isPullingUp() && mPtrIndicator.justReadyLoad()) {
                    mNeedScrollDown = true;
                    mScrollDownOffset = 0;
                }
            }

            @Override
            public void onPositionChange(boolean isUnderTouch, PtrStatus status) {
                if(mContentView == null || mLoadView == null) return;
                // Scrolls only while the position lies between zero and minus the load offset and
                // the offset is positive. For example, offsets of 30 and 40 scroll the list by 70
                // in total.
                if(mNeedScrollDown && mIndicator.getCurrentPosY() <= 0 && mIndicator.getCurrentPosY() >= -mIndicator.getOffsetToLoad() && mIndicator.getOffsetY() > 0) {
                    scrollListBy(mIndicator.getOffsetY());

                    mScrollDownOffset += mIndicator.getOffsetY();
                }

                // Disarms when the indicator returns from loading or the scrolled total reaches
                // the footer's measured height. With a 120-pixel footer, totals of 70 then 130
                // stop after the second step.
                if(mIndicator.justBackFromLoad() || mScrollDownOffset >= mLoadView.getMeasuredHeight()) {
                    mNeedScrollDown = false;
                    mScrollDownOffset = 0;
                }
            }
        });
    }

    /******
     * change PtrSimpleLayout pull load enable status
     * @param enable set pull load enable status
     */
    @Override
    public void setPullLoadEnable(boolean enable) {
        super.setPullLoadEnable(enable);
        if(mLoadView == null || mContentView == null) return;
        mLoadView.setEnabled(enable);
    }

    // execute by implementation
    @Override
    protected boolean canPullDown() {
        // not initiative refresh when not refresh enable, empty view, and not refresh complete
        if(mContentView == null || mRefreshView == null) return false;
        if(emptyContentView()) return false;

        // Once a drag has moved away from the start position, it keeps being allowed, so a gesture
        // in progress is not cut off.
        if(!mPtrIndicator.isInStartPosition()) return true;

        // Requires the refresh view's top to be at or above the content's top.
        boolean isPullingDown = mRefreshView.getTop() <= mContentView.getTop();
        return enableRefresh && seeFirstItemCompletely() && isPullingDown;
    }


    @Override
    protected boolean canPullUp() {
        // not initiative load when empty view, or when both load and scroll after disabled are off
        if(mContentView == null || mLoadView == null) return false;
        if(emptyContentView()) return false;

        // Pulling up is still allowed with loading off as long as mEnableScrollAfterDisabled is
        // set.
        if(!enableLoad && !mEnableScrollAfterDisabled) return false;

        if(!mPtrIndicator.isInStartPosition()) return true;

        return seeLastItemCompletely();
    }

    // list operation

    public abstract void scrollToFirstItem(boolean smooth);

    public abstract int getFirstVisiblePosition();

    public abstract int getLastVisiblePosition();

    protected abstract boolean emptyContentView();

    protected abstract boolean seeFirstItemCompletely();

    protected abstract boolean seeLastItemCompletely();

    protected abstract int getListPaddingRight();

    protected abstract int getListPaddingLeft();

    protected abstract int getListPaddingBottom();

    protected abstract int getListPaddingTop();

    protected abstract void scrollListBy(int offset);


    /**
     * 在布局中添加大屏广告View，并按placeholder的高度和位置进行测量与布局
     */
    public void addHugeScreenAdView(View hugeCustomView, int placeholderHeight, boolean placeholderAtTop) {
        // Height forced onto the view: half of ScreenTool.getWidth plus ScreenTool.dip2px of 2.0.
        // It replaces any height the view already had.
        int defaultHeight = ScreenTool.getWidth(getContext()) / 2 + ScreenTool.dip2px(getContext(), 2.0F);

        if (hugeCustomView.getParent() != null) {
            ((ViewGroup) hugeCustomView.getParent()).removeView(hugeCustomView);
        }

        ViewGroup.LayoutParams lp = hugeCustomView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            hugeCustomView.setLayoutParams(lp);
        } else {
            lp.height = defaultHeight;
        }

        // 从LayoutParams中获取高度的参数
        int heightMode = MeasureSpec.getMode(lp.height);
        int heightSize = MeasureSpec.getSize(lp.height);

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightMode = MeasureSpec.EXACTLY;
        }

        // 保证view的大小
        int maxHeight = getHeight() - getListPaddingTop() - getListPaddingBottom();
        if (heightSize > maxHeight) {
            heightSize = maxHeight;
        }

        // 构建Measure
        int ws = MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(), MeasureSpec.AT_MOST);
        int hs = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        // Appended at the end, the view is drawn over the other children; at index 0 it is drawn
        // beneath them.
        if (placeholderAtTop) {
            // 根据placeholder位置添加hugeCustomView
            addView(hugeCustomView);
        } else {
            addView(hugeCustomView, 0);
        }
        hugeCustomView.measure(ws, hs);
        // Placed from placeholderHeight down, measured width is taken from the content view, and
        // this works only after measure above.
        hugeCustomView.layout(0, placeholderHeight, mContentView.getMeasuredWidth(), hugeCustomView.getMeasuredHeight() + placeholderHeight);
    }

    public void setHeaderAnimColor(int ptrAnimColor) {
        if (mRefreshView != null && mRefreshView instanceof HeaderView) {
            ((HeaderView) mRefreshView).setAnimColor(ptrAnimColor);
        }
    }

    public void setEnableScrollAfterDisabled(boolean enable) {
        mEnableScrollAfterDisabled = enable;
    }
}
