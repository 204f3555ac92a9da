package com.mh.cookbook.mine.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.mh.cookbook.model.ICookBook;

/**
 * One row of my collection or visit history: type 1 holds a stored cookbook, type 2 (no cookbook)
 * is the empty slot that shows an ad.
 */
public class DBCookbookEntity implements MultiItemEntity {
    ICookBook cookBook;

    public DBCookbookEntity(ICookBook cookBook) {
        this.cookBook = cookBook;
    }

    public DBCookbookEntity() {
    }

    @Override
    public int getItemType() {
        return cookBook == null ? 2 : 1;
    }

    public ICookBook getCookBook() {
        return cookBook;
    }
}
