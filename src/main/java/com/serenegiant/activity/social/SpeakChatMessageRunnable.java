/*
 * Puts one chat message on the UI: it appends the author's name and text to the comment adapter
 * and, when reading aloud is on, queues speech for both. It reaches the fragment through the
 * ChatPollTask that created it and must run on the UI thread.
 */
package com.serenegiant.activity.social;

import android.speech.tts.TextToSpeech;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.ChatMessage;

import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;

class SpeakChatMessageRunnable implements Runnable {

	final ChatPollTask chatFragment;
	final LiveChatMessage message;
	final LiveChatMessageSnippet user;
	
	SpeakChatMessageRunnable(ChatPollTask chatFragment,LiveChatMessage message,LiveChatMessageSnippet user){
		this.chatFragment = chatFragment;
		this.message = message;
		this.user = user;
	}
	
	@Override
	public void run() {
		chatFragment.fragment.commentAdapter.add(new ChatMessage(false,message.getAuthorDetails().getDisplayName(),user.getDisplayMessage()));
		if(chatFragment.fragment.ttsEnabled){	//채팅 읽어주기 활성화 됨
			
			// The sender line is the author's display name followed by the live_person string.
			String sender = message.getAuthorDetails().getDisplayName() + chatFragment.fragment.getString(R.string.live_person);
			String msg = user.getDisplayMessage() + "  ";
			// QUEUE_ADD queues behind earlier speech instead of cutting it off, so messages are
			// read in arrival order.
			int queueMode = TextToSpeech.QUEUE_ADD;
			
			// Two calls make the name and the message separate utterances in the queue.
			chatFragment.fragment.tts.speak(sender, queueMode, null, null);
			chatFragment.fragment.tts.speak(msg, queueMode, null, null);
		}
	}

}
