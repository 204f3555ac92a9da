package com.mh.cookbook.event;

/**
 * Posted by the search box; opens the cookbooks whose name contains the text.
 */
public class OpenSearchEvent {
    String name;

    public OpenSearchEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
