package com.serenegiant.activity.social;

import java.util.List;
import java.util.TimerTask;

import b.d.a.b.a.a.D;
import b.d.a.b.a.a.G;
import b.d.a.b.a.a.I;

/**
 * One poll of a live chat page; it runs on a timer thread, so each item is handed to the UI
 * thread.
 */
class LiveChatPollTask extends TimerTask {
    final YoutubeLiveFragment fragment;
    final b.d.a.b.a.a_2 youTubeClient;
    final String liveChatId;
    final String pageToken;

    LiveChatPollTask(final YoutubeLiveFragment fragment,
            final b.d.a.b.a.a_2 youTubeClient, final String liveChatId, final String pageToken) {
        this.fragment = fragment;
        this.youTubeClient = youTubeClient;
        this.liveChatId = liveChatId;
        this.pageToken = pageToken;
    }

    @Override
    public void run() {
        try {
            G liveChatMessages = youTubeClient.i()
                    .a(liveChatId, "snippet, authorDetails")
                    .b(pageToken)
                    .a_6("items("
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

            List<D> messages = liveChatMessages.f();
            // One Runnable is posted per item, so items reach the UI in list order.
            for (int i = 0; i < messages.size(); i++) {
                D message = messages.get(i);
                I author = message.g();
                fragment.getActivity().runOnUiThread(new ChatMessageRunnable(this, message, author));
            }
            String broadcastId = fragment.broadcast.g();
            // A BroadcastTask is started on every poll, even when the page holds no items.
            fragment.new BroadcastTask().execute(broadcastId);

            // Reached only when the request and loop succeed; any exception is printed and skips
            // this call for the current poll.
            fragment.handleMessage(liveChatId, liveChatMessages.g(),
                    liveChatMessages.h());
        } catch (b.d.a.a.b.b.b_2 e) {
            System.err.println("GoogleJsonResponseException: "
                    + e.a().g());
        } catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    }
}
