/*
 * Wraps one text string, returned by both getText and toString; the no-argument form leaves it
 * null.
 */
package com.britetro.cobra.model;

public class Label {
    private String text;

    public Label(String s) {
        text = s;
    }

    public Label() {

    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
