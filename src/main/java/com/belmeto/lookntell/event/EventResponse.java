/*
 * Gson model for the event list reply: "result" holds a status string and "eventList" holds the
 * items. A key missing from the JSON leaves its getter returning null.
 */
package com.belmeto.lookntell.event;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventResponse {

    @SerializedName("result")
    private String result;

    @SerializedName("eventList")
    private ArrayList<EventItem> eventList;

    public ArrayList<EventItem> getEventList() {
        return eventList;
    }

    public String getResult() {
        return result;
    }
}
