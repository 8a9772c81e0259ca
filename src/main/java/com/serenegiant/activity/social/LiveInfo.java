package com.serenegiant.activity.social;

/**
 * Holds one broadcast plus an event id, a title and a description. The no-argument constructor
 * leaves broadcast null, so the getters that read it then throw NullPointerException.
 */
public class LiveInfo {

    private b.d.a.b.a.a.w broadcast;
    private String eventId;
    private String title;
    private String description;

    public LiveInfo() {
    }

    public String getChatId() {
        return broadcast.h().f();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public b.d.a.b.a.a.w getBroadcast() {
        return broadcast;
    }

    public String getVideoId() {
        return broadcast.g();
    }

    public String getEventId() {
        return eventId;
    }

    public String getChatUrl() {
        return broadcast.h().g();
    }

    /**
     * The video id is appended as is, with no encoding.
     */
    public String getStatsUrl() {
        return "http://www.youtube.com/live_stats?v=" + getVideoId();
    }

    public LiveInfo(b.d.a.b.a.a.w broadcast) {
        this.broadcast = broadcast;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
