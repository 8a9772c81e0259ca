package com.belmeto.lookntell.event;

import a.b.g.i.E;

/**
 * Only b reacts; the two a callbacks are no-ops.
 */
class AutoScrollListener implements E.f_2 {

    final AutoScrollView scrollView;

    AutoScrollListener(AutoScrollView scrollview) {
        scrollView = scrollview;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void a(int position) {}

    @Override
    public void b(int position) {
        if ((scrollView.visible) && (scrollView.autoScroll)) { // restart the auto-scroll delay on page change
            // Removing the pending advance before sending 0 keeps a single 5 s countdown, whatever
            // changed the page.
            scrollView.handler.removeMessages(1);
            scrollView.handler.sendEmptyMessage(0);
        }
    }
}
