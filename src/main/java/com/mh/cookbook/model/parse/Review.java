/*
 * Parse object for feedback; the setters only put content and contact into its fields, and nothing
 * here saves it.
 */
package com.mh.cookbook.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A feedback message with an optional contact.
 */
@ParseClassName("Review")
public class Review extends ParseObject {
    public void setContent(String content) {
        put("content", content);
    }

    public void setContact(String contact) {
        put("contact", contact);
    }
}
