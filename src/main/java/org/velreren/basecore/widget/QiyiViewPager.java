/*
 * ViewPager whose touch handling can be switched off; while it is disabled, it neither intercepts
 * nor consumes touches, so they pass to children and parents.
 */
package org.velreren.basecore.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class QiyiViewPager extends ViewPager {

    protected boolean canHorizontalScroll = true;

    public QiyiViewPager(Context context) {
        super(context);
    }

    public QiyiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set whether can scroll horizontally
     */
    public void setScrollEnable(boolean scroll) {
        canHorizontalScroll = scroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Short-circuits, so while disabled the superclass never sees the event and false is
        // returned.
        return canHorizontalScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canHorizontalScroll && super.onInterceptTouchEvent(ev);
    }

}
