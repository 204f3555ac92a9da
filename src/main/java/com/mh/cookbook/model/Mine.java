package com.mh.cookbook.model;

/**
 * One entry of the Mine tab's menu: its id, icon and title.
 */
public class Mine {
    int id;
    int icon;
    String title;

    public Mine(int id, int icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
