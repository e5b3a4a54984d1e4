/*
 * Holds one selectable list entry: an id, three display strings and a selection flag. The id can
 * be replaced in place, or through copyWithId, which leaves this item unchanged.
 */
package com.syvabex.driverearnings.utils;

import java.util.Objects;

public final class ListItem {
    private String id;
    private final String title;
    private final String subtitle;
    private final String description;
    /**
     * A boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean selected;

    public ListItem(
            String id,
            String title,
            String subtitle,
            String description,
            Boolean selected
    ) {
        Objects.requireNonNull(id, "id");
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getSelected() {
        return selected;
    }

    /**
     * Unlike the constructor, this accepts null.
     */
    public void setId(String id) {
        this.id = id;
    }

    public ListItem copyWithId(String newId) {
        Objects.requireNonNull(newId, "newId");
        return new ListItem(newId, title, subtitle, description, selected);
    }
}
