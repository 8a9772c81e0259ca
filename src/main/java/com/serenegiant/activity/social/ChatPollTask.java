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
 * One chat poll, run on a Timer thread. All UI work is posted to the activity.
 */
class ChatPollTask extends TimerTask {

	final YoutubeUsbLiveFragment fragment;
	final YouTube service;
	final String liveChatId;
	final String pageToken; 

	ChatPollTask(YoutubeUsbLiveFragment fragment,YouTube service,String liveChatId,String pageToken){
		
		this.fragment = fragment;
		this.service = service;
		this.liveChatId = liveChatId;
		this.pageToken = pageToken;
	}
	
	@Override
	public void run() {
		try{
		       // The field mask limits the response to the author, message, next page token and
		       // polling interval.
		       LiveChatMessageListResponse liveChatMessageListResponse = service.liveChatMessages()
		                .list(liveChatId, "snippet, authorDetails").setPageToken(pageToken)
		                .setFields(  "items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
		                .execute();

		        List<LiveChatMessage> messages = liveChatMessageListResponse.getItems();

		        // Each message is posted separately, in response order.
		        for (int i = 0; i < messages.size(); i++) {
		            LiveChatMessage liveChatMessage = messages.get(i);
		            LiveChatMessageSnippet user = liveChatMessage.getSnippet();
		            fragment.getActivity().runOnUiThread(new SpeakChatMessageRunnable(this, liveChatMessage, user));
		        }
		        fragment.new ViewerCountTask().execute(new String[]{fragment.liveEvent.getStatsUrl()});
		        // Schedules the next poll with the response's page token and interval. Only a server
		        // or network error, below, schedules one otherwise.
		        fragment.scheduleChatPoll(liveChatId, liveChatMessageListResponse.getNextPageToken(), liveChatMessageListResponse.getPollingIntervalMillis());

		       } catch (GoogleJsonResponseException ex){
		           System.err.println("GoogleJsonResponseException: " + ex.getMessage());
		           // A server error is passed over as a network error is below; the API's refusals
		           // (the chat is over) end polling.
		           if (ex.getStatusCode() >= 500 && fragment.getActivity() != null) {
		               fragment.scheduleChatPoll(liveChatId, pageToken, 3000);
		           }
		       } catch (IOException ex) {
		           // No answer (a network error): while the screen is there, the same page is asked
		           // for again in 3 seconds.
		           if (fragment.getActivity() != null) fragment.scheduleChatPoll(liveChatId, pageToken, 3000);
		       } catch (Throwable t) {
		           System.err.println("Throwable: " + t.getMessage());
		           t.printStackTrace();
		       }

	}

}
