package com.mh.cookbook.model.db;

import com.mh.cookbook.model.ICookBook;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A collected cookbook, kept in Realm: one record per cookbook (its Parse objectId), with the time it
 * was last collected.
 */
public class DBCollectCookbook extends RealmObject implements ICookBook {
    @PrimaryKey
    String objectId;
    String name;
    String coverUrl;
    Date collectTime;

    public DBCollectCookbook() {
    }

    public DBCollectCookbook(String objectId, String name, String coverUrl, Date collectTime) {
        this.objectId = objectId;
        this.name = name;
        this.coverUrl = coverUrl;
        this.collectTime = collectTime;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }
}
