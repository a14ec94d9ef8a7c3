/*
 * Wraps one text string, returned by both getText and toString; the no-argument form leaves it
 * null.
 */
package com.britetro.cobra.model;

public class Tag {
    private String text;

    public Tag(String s) {
        text = s;
    }

    public Tag() {

    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
