package com.mh.cookbook.model.parse;

import com.mh.cookbook.model.ICookBook;
import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A recipe stored in Parse; Home's grid lists the ones with "hasVideo".
 */
@ParseClassName("Cookbook")
public class Cookbook extends ParseObject implements ICookBook {
    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getCoverUrl() {
        return getString("coverUrl");
    }
}
