package com.serenegiant.activity.social;

import com.belmeto.lookntell.LooknTellApp;
import com.google.api.services.youtube.model.LiveBroadcast;

/**
 * Holds one broadcast plus its RTMP URL, a title and a description. The no-argument constructor
 * leaves broadcast null, so the getters that read it then throw NullPointerException.
 */
public class LiveInfo {

    private LiveBroadcast broadcast;
    private String rtmpUrl;
    private String title;
    private String description;

    public LiveInfo() {
    }

    public String getChannelId() {
        return broadcast.getSnippet().getChannelId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LiveBroadcast getBroadcast() {
        return broadcast;
    }

    public String getVideoId() {
        return broadcast.getId();
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public String getLiveChatId() {
        return broadcast.getSnippet().getLiveChatId();
    }

    /**
     * The video id is appended as is, with no encoding. The site is the "youtube_site_url"
     * setting, else YouTube's own.
     */
    public String getStatsUrl() {
        String site = LooknTellApp.getPrefStore().getString("youtube_site_url");
        return (site.isEmpty() ? "http://www.youtube.com" : site) + "/live_stats?v=" + getVideoId();
    }

    public LiveInfo(LiveBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }
}
