/*
 * Opens WebviewActivity for the page's event, passing the item's title and URL as the "web_title"
 * and "web_url" extras.
 */
package com.belmeto.lookntell.event;

import android.content.Intent;
import android.view.View;

import com.belmeto.lookntell.activity.WebviewActivity;

class EventClickListener implements View.OnClickListener {

    final EventFragment fragment;

    EventClickListener(EventFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        // EventFragment attaches this listener only when its item is set, so item is non-null
        // here.
        Intent intent = new Intent(fragment.getActivity(), WebviewActivity.class);
        intent.putExtra("web_title", fragment.item.getTitle());
        intent.putExtra("web_url", fragment.item.getUrl());
        fragment.getActivity().startActivity(intent);
    }
}
