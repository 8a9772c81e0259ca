/*
 * Gson model for one event. The JSON keys title, img and url fill the fields by reflection, and
 * the getters expose them read-only.
 */
package com.belmeto.lookntell.event;

import com.google.gson.annotations.SerializedName;

public class EventItem {

    @SerializedName("title")
    private String title;

    @SerializedName("img")
    private String image;

    @SerializedName("url")
    private String url;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
