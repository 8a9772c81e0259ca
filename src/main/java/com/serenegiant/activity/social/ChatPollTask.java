package com.serenegiant.activity.social;

import java.util.List;
import java.util.TimerTask;

import b.d.a.b.a.a.D;
import b.d.a.b.a.a.I;

/**
 * One chat poll, run on a Timer thread. All UI work is posted to the activity.
 */
class ChatPollTask extends TimerTask {

	final YoutubeUsbLiveFragment fragment;
	final b.d.a.b.a.a_2 service;
	final String videoId;
	final String pageToken; 

	ChatPollTask(YoutubeUsbLiveFragment fragment,b.d.a.b.a.a_2 service,String videoId,String pageToken){
		
		this.fragment = fragment;
		this.service = service;
		this.videoId = videoId;
		this.pageToken = pageToken;
	}
	
	@Override
	public void run() {
		try{
		       // The field mask limits the response to the author, message, next page token and
		       // polling interval.
		       b.d.a.b.a.a.G liveChatMessageListResponse = service.i()
		                .a(videoId, "snippet, authorDetails").b(pageToken)
		                .a_6(  "items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
		                .execute();

		        List<D> messages = liveChatMessageListResponse.f();

		        // Each message is posted separately, in response order.
		        for (int i = 0; i < messages.size(); i++) {
		            D liveChatMessage = messages.get(i);
		            I user = liveChatMessage.g();
		            fragment.getActivity().runOnUiThread(new SpeakChatMessageRunnable(this, liveChatMessage, user));
		        }
		        fragment.new ViewerCountTask().execute(new String[]{fragment.liveEvent.getStatsUrl()});
		        // Schedules the next poll with the response's page token and interval. This is the
		        // only place polling continues.
		        fragment.scheduleStart(videoId, liveChatMessageListResponse.g(), liveChatMessageListResponse.h());

		       } catch (b.d.a.a.b.b.b_2 ex){
		           System.err.println("GoogleJsonResponseException: " + ex.a().g());
		       } catch (Throwable t) {
		           System.err.println("Throwable: " + t.getMessage());
		           t.printStackTrace();
		       }

	}

}
