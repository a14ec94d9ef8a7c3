/*
 * Plain holder for one episode: name, id, image, url, duration and description, plus four stream
 * links keyed by resolution (480, 720, 1080 and 4K). Every field is a string and stays null until
 * its setter runs. Duration is kept as text and is never parsed here.
 */
package com.britetro.cobra.model;

public class Episode {
    private String name, id,image,url,duration,description;
    /**
     * Each resolution link is set on its own, and one being present says nothing about the others.
     * A caller choosing a stream therefore has to test each link for null.
     */
    private String link480, link720, link1080, link4k;

    public String getLink480() {
        return link480;
    }

    public void setLink480(String link480) {
        this.link480 = link480;
    }

    public String getLink720() {
        return link720;
    }

    public void setLink720(String link720) {
        this.link720 = link720;
    }

    public String getLink1080() {
        return link1080;
    }

    public void setLink1080(String link1080) {
        this.link1080 = link1080;
    }

    public String getLink4k() {
        return link4k;
    }

    public void setLink4k(String link4k) {
        this.link4k = link4k;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
