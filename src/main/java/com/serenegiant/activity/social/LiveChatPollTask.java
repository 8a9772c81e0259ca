package com.serenegiant.activity.social;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;

/**
 * One poll of a live chat page; it runs on a timer thread, so each item is handed to the UI
 * thread.
 */
class LiveChatPollTask extends TimerTask {
    final LiveFragment fragment;
    final YouTube youTubeClient;
    final String liveChatId;
    final String pageToken;

    LiveChatPollTask(final LiveFragment fragment,
            final YouTube youTubeClient, final String liveChatId, final String pageToken) {
        this.fragment = fragment;
        this.youTubeClient = youTubeClient;
        this.liveChatId = liveChatId;
        this.pageToken = pageToken;
    }

    @Override
    public void run() {
        try {
            LiveChatMessageListResponse liveChatMessages = youTubeClient.liveChatMessages()
                    .list(liveChatId, "snippet, authorDetails")
                    .setPageToken(pageToken)
                    .setFields("items("
                                    + "authorDetails("
                                    + "channelId,"
                                    + "displayName,"
                                    + "isChatModerator,"
                                    + "isChatOwner,"
                                    + "isChatSponsor,"
                                    + "profileImageUrl"
                                    + "),"
                                    + "snippet("
                                    + "displayMessage,"
                                    + "superChatDetails,"
                                    + "publishedAt"
                                    + ")"
                                    + "),"
                                    + "nextPageToken,"
                                    + "pollingIntervalMillis"
                                    + ""
                    )
                    .execute();

            List<LiveChatMessage> messages = liveChatMessages.getItems();
            // One Runnable is posted per item, so items reach the UI in list order.
            for (int i = 0; i < messages.size(); i++) {
                LiveChatMessage message = messages.get(i);
                LiveChatMessageSnippet author = message.getSnippet();
                fragment.getActivity().runOnUiThread(new ChatMessageRunnable(this, message, author));
            }
            String statsUrl = fragment.broadcast.getStatsUrl();
            // A ViewerCountTask is started on every poll, even when the page holds no items.
            fragment.new ViewerCountTask().execute(statsUrl);

            // Reached only when the request and loop succeed. A server or network error polls the
            // same page again below while the screen is there; the API's refusals (the chat is
            // over) and other exceptions are printed and end polling.
            fragment.scheduleChatPoll(liveChatId, liveChatMessages.getNextPageToken(),
                    liveChatMessages.getPollingIntervalMillis());
        } catch (GoogleJsonResponseException e) {
            System.err.println("GoogleJsonResponseException: "
                    + e.getMessage());
            if (e.getStatusCode() >= 500 && fragment.getActivity() != null) {
                fragment.scheduleChatPoll(liveChatId, pageToken, 3000);
            }
        } catch (IOException e) {
            // No answer (a network error): while the screen is there, the same page is asked for
            // again in 3 seconds.
            if (fragment.getActivity() != null) fragment.scheduleChatPoll(liveChatId, pageToken, 3000);
        } catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    }
}
