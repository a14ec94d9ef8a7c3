/*
 * Serializable holder for a favourite entry's title, id, image, url, subtitle, tag and extra, all
 * strings.
 */
package com.britetro.cobra.model;

import java.io.Serializable;

public class Favourite implements Serializable {
    /**
     * DatabaseHelper writes and reads only id, title, url and image for favourites, so subtitle,
     * tag and extra come back null after a trip through storage.
     */
    private String title, id, image, url,subtitle,tag,extra;

    public String getTitle() {return title;}

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {return url;}

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubtitle() {return subtitle;}

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
