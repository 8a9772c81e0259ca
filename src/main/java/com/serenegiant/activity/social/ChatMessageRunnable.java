package com.serenegiant.activity.social;

import android.speech.tts.TextToSpeech;

import b.d.a.b.a.a.D;
import b.d.a.b.a.a.I;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.ChatMessage;

/**
 * Adds one chat item to the fragment's list and, if enabled, speaks it; one instance is posted per
 * item.
 */
class ChatMessageRunnable implements java.lang.Runnable {
    final LiveChatPollTask owner;
    final D item;
    final I author;

    ChatMessageRunnable(LiveChatPollTask liveChatPollTask, D item, I author) {
        this.owner = liveChatPollTask;
        this.item = item;
        this.author = author;
    }

    @Override
    public void run() {
        //ライブチャットに追加
        owner.fragment.commentAdapter.add(new ChatMessage(
                false,
                item.f().f(),
                author.f()));

        if (owner.fragment.ttsEnabled) {
            //読み上げ
            owner.fragment.tts.speak(item.f().f() + owner.fragment.getString(R.string.live_person), TextToSpeech.QUEUE_ADD, null, null);
            // QUEUE_ADD keeps speech in arrival order, so the first utterance and then the author
            // play after any earlier speech.
            owner.fragment.tts.speak(author.f() + "  ", TextToSpeech.QUEUE_ADD, null, null);
        }
    }
}
