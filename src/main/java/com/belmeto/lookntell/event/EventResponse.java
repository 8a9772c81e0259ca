package com.belmeto.lookntell.event;

import java.util.ArrayList;

/**
 * eventList stays null when the response has no "eventList" key.
 */
public class EventResponse {

    @b.d.c.a.c_2("result")
    private String result;

    @b.d.c.a.c_2("eventList")
    private ArrayList<EventItem> eventList;

    public ArrayList<EventItem> getEventList() {
        return eventList;
    }

    public String getResult() {
        return result;
    }
}
