package com.mh.cookbook.event;

import com.mh.cookbook.model.ICookBook;

/**
 * Posted when a cookbook is tapped; opens the cookbook screen.
 */
public class OpenCookbookEvent {
    ICookBook cookBook;

    public OpenCookbookEvent(ICookBook cookBook) {
        this.cookBook = cookBook;
    }

    public ICookBook getCookBook() {
        return cookBook;
    }
}
