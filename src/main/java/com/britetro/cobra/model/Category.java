/*
 * Holds one category's title, id and image as strings, plus a list of Favourite entries under it.
 * Every field starts null and is filled through setters. ChannelLoader fills it from JSON and
 * DatabaseHelper fills it from table rows.
 */
package com.britetro.cobra.model;

import java.util.List;

public class Category {
    private String title, id,image;

    public List<Favourite> getChannels() {
        return channels;
    }

    public void setChannels(List<Favourite> channels) {
        this.channels = channels;
    }

    private List<Favourite> channels;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {return title;}

    public void setId(String id) {this.id = id;}

    public String getId() {return id;}

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() { return image;}

    /**
     * toString yields the title, so a category with no title set prints as null.
     */
    @Override
    public String toString() {
        return getTitle();
    }

}
