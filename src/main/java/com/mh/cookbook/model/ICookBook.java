package com.mh.cookbook.model;

/**
 * A cookbook as the screens show it, whether it comes from Parse or from a local record.
 */
public interface ICookBook {
    String getName();

    String getCoverUrl();
}
