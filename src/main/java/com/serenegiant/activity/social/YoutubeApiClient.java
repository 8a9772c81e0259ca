package com.serenegiant.activity.social;

import com.belmeto.lookntell.LooknTellApp;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.Locale;

/**
 * The YouTube Data API calls of the live screens: a broadcast bound to its own RTMP stream, then
 * started, ended or deleted, and the owner's channel. The API's errors reach the caller with their
 * own types (GoogleJsonResponseException, UserRecoverableAuthIOException).
 */
class YoutubeApiClient {

    /** Latency preference by position in array_youtube_latency. */
    private static final String[] LATENCY = {"normal", "low", "ultraLow"};
    /** Stream resolution by the camera_resolution index: 0 = 1280x720, 1 = 1920x1080, 2 = 640x480. */
    private static final String[] RESOLUTION = {"720p", "1080p", "480p"};

    /** The API's address: the "youtube_api_url" setting, else the library's own. */
    static String rootUrl() {
        String url = LooknTellApp.getPrefStore().getString("youtube_api_url");
        return url.isEmpty() ? YouTube.DEFAULT_ROOT_URL : url;
    }

    /**
     * Inserts a broadcast (title name, the user's text as description) and a stream for it, and
     * binds the two. privacy is Public, Unlisted or Private.
     */
    static LiveBroadcast createLiveEvent(YouTube youtube, String name, String description, String privacy,
                                         int resolutionIndex, String latencyIndex) throws IOException {
        LiveBroadcast broadcast = new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle(name).setDescription(description)
                        .setScheduledStartTime(new DateTime(System.currentTimeMillis())))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus(privacy.toLowerCase(Locale.US)))
                .setContentDetails(new LiveBroadcastContentDetails()
                        .setLatencyPreference(LATENCY[Integer.parseInt(latencyIndex)]));
        broadcast = youtube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();

        LiveStream stream = new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle(name))
                .setCdn(new CdnSettings().setIngestionType("rtmp").setFrameRate("30fps")
                        .setResolution(RESOLUTION[resolutionIndex]));
        stream = youtube.liveStreams().insert("snippet,cdn", stream).execute();

        return youtube.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails")
                .setStreamId(stream.getId()).execute();
    }

    /**
     * The broadcast with its chat and channel, and as event id the RTMP address of its bound
     * stream (ingestion address / stream name), which the senders publish to.
     */
    static LiveInfo loadLiveInfo(YouTube youtube, String broadcastId) throws IOException {
        LiveBroadcast broadcast = youtube.liveBroadcasts().list("id,snippet,contentDetails,status")
                .setId(broadcastId).execute().getItems().get(0);
        LiveStream stream = youtube.liveStreams().list("id,cdn")
                .setId(broadcast.getContentDetails().getBoundStreamId()).execute().getItems().get(0);
        IngestionInfo ingestion = stream.getCdn().getIngestionInfo();
        LiveInfo info = new LiveInfo(broadcast);
        info.setRtmpUrl(ingestion.getIngestionAddress() + "/" + ingestion.getStreamName());
        return info;
    }

    static void startLiveEvent(YouTube youtube, String broadcastId) throws IOException {
        youtube.liveBroadcasts().transition("live", broadcastId, "status").execute();
    }

    static void endLiveEvent(YouTube youtube, String broadcastId) throws IOException {
        youtube.liveBroadcasts().transition("complete", broadcastId, "status").execute();
    }

    /** A broadcast that never went live is deleted. */
    static void cancelLiveEvent(YouTube youtube, String broadcastId) throws IOException {
        youtube.liveBroadcasts().delete(broadcastId).execute();
    }

    /** The channel's title. */
    static String getChannelInfo(YouTube youtube, String channelId) throws IOException {
        return youtube.channels().list("snippet").setId(channelId).execute().getItems().get(0)
                .getSnippet().getTitle();
    }
}
