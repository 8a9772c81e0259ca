package com.belmeto.lookntell.event;

import a.b.g.i.E;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomDurationViewPager extends E {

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
            // These field names must match the fields declared in E. If lookup or access fails,
            // the exception is swallowed and the pager keeps its own scroller.
            scroll = E.class.getDeclaredField("n");
            scroll.setAccessible(true);
            interp = E.class.getDeclaredField("c");
            interp.setAccessible(true);

            // get(null) reads a static field, so the existing interpolator is reused.
            scroller = new DurationScroller(getContext(), (Interpolator) interp.get(null));
            scroll.set(this, scroller);
        } catch (Exception e) {
        }
    }
}
