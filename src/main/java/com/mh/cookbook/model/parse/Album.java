package com.mh.cookbook.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A named collection of cookbooks with a cover, shown in the Home banner.
 */
@ParseClassName("Album")
public class Album extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public String getCoverUrl() {
        return getString("coverUrl");
    }
}
