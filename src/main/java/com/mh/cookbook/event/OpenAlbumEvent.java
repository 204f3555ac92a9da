package com.mh.cookbook.event;

import com.mh.cookbook.model.parse.Album;

/**
 * Posted when an album is tapped; opens the list of its cookbooks.
 */
public class OpenAlbumEvent {
    Album album;

    public OpenAlbumEvent(Album album) {
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }
}
