package com.belmeto.lookntell.event;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belmeto.lookntell.R;

/**
 * The item is passed through the constructor and is never set any other way. A page the system
 * restores is made with the empty constructor and has no item.
 */
@SuppressLint("ValidFragment")
public class EventFragment extends Fragment {

    EventItem item;

    public EventFragment() {
    }

    @SuppressLint("ValidFragment")
    public EventFragment(EventItem eventItem) {
        this.item = eventItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        ImageView img = view.findViewById(R.id.iv_image);
        // With a null item the view gets neither an image nor a click listener, so
        // EventClickListener can rely on item being set.
        if (item != null) {
            Glide.with(this).load(item.getImage()).thumbnail(.1f).into(img);

            view.setOnClickListener(new EventClickListener(this));
        }
        return view;
    }
}
