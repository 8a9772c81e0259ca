/*
 * Supplies one EventFragment per event item to a ViewPager. The state adapter calls getItem when a
 * page is needed, and each call wraps the item at that position in a new fragment.
 */
package com.belmeto.lookntell.event;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class EventPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<EventItem> items;

    public EventPagerAdapter(ArrayList<EventItem> items, FragmentManager fm) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return items != null ? new EventFragment(items.get(position)) : null;
    }
}
