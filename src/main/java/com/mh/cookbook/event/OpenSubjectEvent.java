package com.mh.cookbook.event;

import com.mh.cookbook.model.parse.Subject;

/**
 * Posted when a subject is tapped; opens the list of its cookbooks.
 */
public class OpenSubjectEvent {
    Subject subject;

    public OpenSubjectEvent(Subject subject) {
        this.subject = subject;
    }

    public Subject getSubject() {
        return subject;
    }
}
