/*
 * A Scroller that runs every scroll for a fixed 2000 ms, whatever length is asked for, so a
 * ViewPager using it animates each page change at one slow speed.
 */
package com.belmeto.lookntell.event;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    private int duration = 2000;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    // The requested duration is ignored in favor of the fixed one
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    /**
     * Without this override, the four-argument form would use Scroller's default duration.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
