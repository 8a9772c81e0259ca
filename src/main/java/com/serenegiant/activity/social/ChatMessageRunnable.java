/*
 * Shows one fetched live chat message: run on the UI thread, it appends the message to the
 * fragment's comment list and, when speech is on, queues it for text-to-speech.
 */
package com.serenegiant.activity.social;

import android.speech.tts.TextToSpeech;

import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.ChatMessage;

class ChatMessageRunnable implements java.lang.Runnable {
    final LiveChatPollTask owner;
    final LiveChatMessage item;
    final LiveChatMessageSnippet author;

    ChatMessageRunnable(LiveChatPollTask liveChatPollTask, LiveChatMessage item, LiveChatMessageSnippet author) {
        this.owner = liveChatPollTask;
        this.item = item;
        this.author = author;
    }

    @Override
    public void run() {
        //ライブチャットに追加
        owner.fragment.commentAdapter.add(new ChatMessage(
                false,
                item.getAuthorDetails().getDisplayName(),
                author.getDisplayMessage()));

        // QUEUE_ADD puts both utterances after anything already queued, so messages are read in
        // posting order, each as name plus suffix string, then text.
        if (owner.fragment.ttsEnabled) {
            //読み上げ
            owner.fragment.tts.speak(item.getAuthorDetails().getDisplayName() + owner.fragment.getString(R.string.live_person), TextToSpeech.QUEUE_ADD, null, null);
            owner.fragment.tts.speak(author.getDisplayMessage() + "  ", TextToSpeech.QUEUE_ADD, null, null);
        }
    }
}
