package com.belmeto.lookntell.event;

import android.support.v4.app.G;
import android.support.v4.app.l;
import android.support.v4.app.s;

import java.util.ArrayList;

public class EventPagerAdapter extends G {

    ArrayList<EventItem> items;

    public EventPagerAdapter(ArrayList<EventItem> items, s fm) {
        super(fm);
        this.items = items;
    }

    @Override
    public int a() {
        return items.size();
    }

    /**
     * Creates a new EventFragment on every call. position must lie within items.
     */
    @Override
    public l c(int position) {
        return items != null ? new EventFragment(items.get(position)) : null;
    }
}
