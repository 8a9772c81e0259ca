/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled; while it is off, the pager
 * neither intercepts nor handles touch events, so a swipe does not change the page.
 */
package com.belmeto.lookntell.mainmenu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false passes the touches on to the child views.
        if (this.pagingEnabled)
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled)
            return super.onTouchEvent(event);
        else
            return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    /**
     * Paging starts enabled, and the flag is read on every touch event, so a change takes effect
     * with the next event.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
