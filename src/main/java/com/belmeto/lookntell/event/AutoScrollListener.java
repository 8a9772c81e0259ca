package com.belmeto.lookntell.event;

import android.support.v4.view.ViewPager;

/**
 * Only onPageSelected reacts; the other two callbacks are no-ops.
 */
class AutoScrollListener implements ViewPager.OnPageChangeListener {

    final AutoScrollView scrollView;

    AutoScrollListener(AutoScrollView scrollview) {
        scrollView = scrollview;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {
        if ((scrollView.visible) && (scrollView.autoScroll)) { // restart the auto-scroll delay on page change
            // Removing the pending advance before sending 0 keeps a single 5 s countdown, whatever
            // changed the page.
            scrollView.handler.removeMessages(1);
            scrollView.handler.sendEmptyMessage(0);
        }
    }
}
