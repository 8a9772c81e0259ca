/*
 * Runs a ViewPager carousel with page-indicator dots that moves to the next page every five
 * seconds while auto-scroll is on and the window is visible. ScrollHandler drives it with two
 * messages: 0 queues a delayed 1, and 1 moves to the next page, wrapping to the first. The loop
 * closes through AutoScrollListener, whose onPageSelected clears any pending 1 and sends a fresh
 * 0. So each page change, automatic or swiped, restarts the five-second wait. That listener is
 * attached only when the adapter has more than one page.
 */
package com.belmeto.lookntell.event;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.belmeto.lookntell.R;

public class AutoScrollView extends RelativeLayout {

    /**
     * Package-visible so AutoScrollListener can clear and post messages. It is created with no
     * Looper argument, so it runs on the thread that builds the view.
     */
    ScrollHandler handler;
    private ViewPager viewPager;
    private TabLayout tabDots;

    /**
     * AutoScrollListener reads both flags. Every place that sets visible to true also requires
     * autoScroll to be true.
     */
    boolean visible = false;
    boolean autoScroll = false;

    private ViewPager.OnPageChangeListener pageListener = new AutoScrollListener(this);

    public AutoScrollView(Context context) {
        super(context);
        init(context);
    }

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context c) {
        handler = new ScrollHandler();

        View view = inflate(c, R.layout.layout_auto_scroll_image, this);
        viewPager = view.findViewById(R.id.view_pager);
        tabDots = view.findViewById(R.id.tabDots);
    }

    public void release() {
        viewPager.removeOnPageChangeListener(pageListener);
        autoScroll = false;
        visible = false;
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    public void pause() {
        visible = false;
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    public void resume() {
        if (autoScroll) {
            visible = true;
            scheduleNext();
        }
    }

    public void setAdapter(PagerAdapter adapter) {

        viewPager.setAdapter(adapter);
        // Keeps every page alive offscreen, so no page is torn down while the carousel cycles.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        // With zero or one page, the dots are hidden and no listener is attached, so the carousel
        // never cycles.
        if (adapter.getCount() > 1) {
            tabDots.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(pageListener);
        } else {
            tabDots.setVisibility(GONE);
        }
    }

    public void setIsAutoScroll(boolean isAutoScroll) {
        autoScroll = isAutoScroll;
        // Drops any pending advance, so the five-second wait starts over from now.
        handler.removeMessages(1);
        if (autoScroll) {
            visible = true;
            scheduleNext();
        } else {
            visible = false;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Window visibility can only arm scrolling when autoScroll is already on.
        visible = autoScroll && visibility == VISIBLE;
        scheduleNext();
    }

    private void scheduleNext() {
        if (visible) {
            handler.sendEmptyMessage(0);
        }
    }

    class ScrollHandler extends Handler {

        private ScrollHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Waits 5000 ms. The advance is not re-queued here; the next 0 comes from
                    // onPageSelected once the page changes.
                    sendEmptyMessageDelayed(1, 5000);
                    break;

                case 1:
                    PagerAdapter adapter = viewPager.getAdapter();
                    if (adapter != null && adapter.getCount() > 1) {
                        int currentItem = viewPager.getCurrentItem();
                        // Example with 3 pages: item 2 wraps to 0, and item 1 goes to 2.
                        if (currentItem == adapter.getCount() - 1) {
                            viewPager.setCurrentItem(0, true);
                        } else {
                            viewPager.setCurrentItem(currentItem + 1, true);
                        }
                    }
                    break;
            }
        }
    }
}
