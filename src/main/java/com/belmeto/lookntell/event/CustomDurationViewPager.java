package com.belmeto.lookntell.event;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomDurationViewPager extends ViewPager {

    private DurationScroller scroller = null;

    public CustomDurationViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CustomDurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Replaces the pager's scroller via reflection so page changes use a fixed duration
    private void initScroller() {
        Field scroll;
        Field interp;
        try {
            // These field names must match the fields declared in ViewPager. If lookup or access fails,
            // the exception is swallowed and the pager keeps its own scroller.
            scroll = ViewPager.class.getDeclaredField("mScroller");
            scroll.setAccessible(true);
            interp = ViewPager.class.getDeclaredField("sInterpolator");
            interp.setAccessible(true);

            // get(null) reads a static field, so the existing interpolator is reused.
            scroller = new DurationScroller(getContext(), (Interpolator) interp.get(null));
            scroll.set(this, scroller);
        } catch (Exception e) {
        }
    }
}
