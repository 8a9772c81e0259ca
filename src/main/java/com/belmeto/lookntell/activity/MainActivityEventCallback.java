/*
 * Retrofit callback for the event list request. Only an HTTP success whose body result reads
 * "success" changes MainActivity: its events field takes the returned list, and a new pager
 * adapter over that list is installed with auto-scroll on. Every other outcome, including a
 * network failure, is only logged.
 */
package com.belmeto.lookntell.activity;

import android.util.Log;

import com.belmeto.lookntell.event.EventPagerAdapter;
import com.belmeto.lookntell.event.EventResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Fills MainActivity's event pager with the events returned by the server. */
class MainActivityEventCallback implements Callback<EventResponse> {
  final MainActivity activity;

  MainActivityEventCallback(final MainActivity mainActivity) {
    activity = mainActivity;
  }

  @Override public void onFailure(final Call<EventResponse> call, final Throwable t) {
    Log.e(MainActivity.TAG, "onFailure:  " + t.getMessage());
  }

  @Override
  public void onResponse(final Call<EventResponse> call, final Response<EventResponse> response) {
    Log.i(MainActivity.TAG, "onResponse :" + response.message());

    // A non-2xx response skips any body access and leaves the current events untouched.
    if (response.isSuccessful()) {
      Log.i(MainActivity.TAG, "onResponse Success result:" + response.body().getResult());
      // Compared ignoring case, so "SUCCESS" or "Success" also pass; any other result text logs a
      // failure.
      if (response.body().getResult().equalsIgnoreCase("success")) {
        activity.events = response.body().getEventList();
        EventPagerAdapter adapter = new EventPagerAdapter(activity.events,
                activity.getSupportFragmentManager());
        // The events are stored even when the pager is null; only the adapter install is skipped.
        if (activity.eventPager != null) {
          activity.eventPager.setAdapter(adapter);
          activity.eventPager.setIsAutoScroll(true);
        }
      } else {
        Log.i(MainActivity.TAG, "onResponse Fail");
      }
    } else {
      Log.i(MainActivity.TAG, "onResponse Fail");
    }
  }
}
