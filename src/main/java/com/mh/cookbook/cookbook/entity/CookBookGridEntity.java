package com.mh.cookbook.cookbook.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.mh.cookbook.model.parse.Cookbook;

/**
 * One cell of the cookbook grid: type 1 holds a cookbook, type 2 (no cookbook) is a full-width
 * ad slot.
 */
public class CookBookGridEntity implements MultiItemEntity {
    Cookbook cookbook;

    public CookBookGridEntity(Cookbook cookbook) {
        this.cookbook = cookbook;
    }

    public CookBookGridEntity() {
    }

    @Override
    public int getItemType() {
        return cookbook == null ? 2 : 1;
    }

    public Cookbook getCookbook() {
        return cookbook;
    }
}
