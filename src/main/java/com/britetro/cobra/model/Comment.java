/*
 * Holds one comment's time, author, text and rating as strings, set once in the constructor;
 * CommentAdapter reads them and parses the rating into stars.
 */
package com.britetro.cobra.model;

public class Comment {
    private String dtime, name, comment, rating;

    public Comment(String dtime, String name, String comment, String rating) {
        this.dtime = dtime;
        this.name = name;
        this.comment = comment;
        this.rating = rating;
    }

    public String getDtime() {
        return dtime;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getRating() {
        return rating;
    }
}
