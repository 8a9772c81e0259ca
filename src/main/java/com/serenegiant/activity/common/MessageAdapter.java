/*
 * List adapter for chat messages that keeps its own list alongside the base adapter's, and reads
 * count and items only from its own list. Each row shows the name and text, aligned left for the
 * user's own messages and right for others.
 */
package com.serenegiant.activity.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeto.lookntell.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {

    private TextView messageView;
    private TextView nameView;
    /**
     * Source for getCount and getItem. add writes both here and to the base adapter.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private LinearLayout container;

    public MessageAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public void add(ChatMessage object) {
        messages.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered, but its child views are looked
        // up on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_chat_singlemessage, parent, false);
        }

        container = (LinearLayout) convertView.findViewById(R.id.singleMessageContainer);
        ChatMessage chatMessage = getItem(position);

        nameView = (TextView) convertView.findViewById(R.id.singleName);
        messageView = (TextView) convertView.findViewById(R.id.singleMessage);

        nameView.setText(chatMessage.name);
        messageView.setText(chatMessage.message);

        // fromSelf set to true aligns the row to the left.
        container.setGravity(chatMessage.fromSelf ? Gravity.LEFT : Gravity.RIGHT);
        return convertView;
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.messages.get(index);
    }

    /**
     * Empties the list that getCount reads, so the view shows no rows after the refresh.
     */
    public void clearMessages() {
        this.messages.clear();
        super.notifyDataSetChanged();
    }
}
