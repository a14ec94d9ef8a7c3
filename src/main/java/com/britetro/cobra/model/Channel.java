/*
 * Serializable holder for one stream: id, title, image, url, category id and alias, all strings
 * that stay null until set.
 */
package com.britetro.cobra.model;

import java.io.Serializable;

public class Channel implements Serializable {

    private String title, id, image, url,alias,catId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Alias has a setter but no getter, and DatabaseHelper neither writes nor reads it, so the
     * value does not survive storage.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getImage() {
        return image;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }
    public void setImage(String image) {
        this.image = image;
    }

    public String getCatId() {
        return catId;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    /**
     * toString yields the title, null if it was never set.
     */
    @Override
    public String toString() {
        return title;
    }
}
