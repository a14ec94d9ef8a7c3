/*
 * Groups a list of Episode objects under a title and id. setItems keeps the list reference it is
 * given, so later changes to that list show through getItems.
 */
package com.britetro.cobra.model;

import java.util.List;

public class SeriesGroup {
    private String title, id;

    public List<Episode> getItems() {
        return items;
    }

    public void setItems(List<Episode> items) {
        this.items = items;
    }

    private List<Episode> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
