package com.serenegiant.activity.common;

/*
        Represents a message
        name - who send (some text)
        message - message (some text)
        fromSelf - is from you or not (true - is from you / false - is from others)
         */
public class ChatMessage {
    public boolean fromSelf;
    public String name, message;

    public ChatMessage(boolean fromSelf, String name, String message) {
        this.fromSelf = fromSelf;
        this.name = name;
        this.message = message;
    }
}
