package com.belmeto.lookntell.event;

/**
 * Fields are filled only from the keys named in the annotations. They stay null when a key is
 * absent.
 */
public class EventItem {

    @b.d.c.a.c_2("title")
    private String title;

    @b.d.c.a.c_2("img")
    private String image;

    @b.d.c.a.c_2("url")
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
