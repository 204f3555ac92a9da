package com.mh.cookbook.event;

/**
 * Posted by the Mine tab's menu: 0 my collection, 1 visit history, 2 review, 4 about.
 */
public class OpenMenuEvent {
    int menu;

    public OpenMenuEvent(int menu) {
        this.menu = menu;
    }

    public int getMenu() {
        return menu;
    }
}
