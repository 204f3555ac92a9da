package com.mh.cookbook.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A cookbook category; Home shows the ones of highest "weight".
 */
@ParseClassName("Subject")
public class Subject extends ParseObject {
    public String getName() {
        return getString("name");
    }
}
