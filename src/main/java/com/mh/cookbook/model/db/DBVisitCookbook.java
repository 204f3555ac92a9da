package com.mh.cookbook.model.db;

import com.mh.cookbook.model.ICookBook;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A visited cookbook, kept in Realm: one record per cookbook (its Parse objectId), with the time of
 * the latest visit.
 */
public class DBVisitCookbook extends RealmObject implements ICookBook {
    @PrimaryKey
    String objectId;
    String name;
    String coverUrl;
    Date visitTime;

    public DBVisitCookbook() {
    }

    public DBVisitCookbook(String objectId, String name, String coverUrl, Date visitTime) {
        this.objectId = objectId;
        this.name = name;
        this.coverUrl = coverUrl;
        this.visitTime = visitTime;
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
