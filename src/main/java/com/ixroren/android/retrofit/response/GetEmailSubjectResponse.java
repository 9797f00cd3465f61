/*
 * Unwraps the value inside the subject element of an emailsubject answer into one string.
 */
package com.ixroren.android.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The subject line of an e-mail built from a server template.
 */
@Root(name = "emailsubject", strict = false)
public class GetEmailSubjectResponse {

    /**
     * Two levels can be missing: getSubject() is null without a subject element, and getValue() is
     * null without a value inside it.
     */
    @Element(name = "subject", required = false)
    private Subject subject;

    public GetEmailSubjectResponse() {
    }

    public Subject getSubject() {
        return subject;
    }

    @Root(name = "subject", strict = false)
    public static class Subject {

        @Element(name = "value", required = false)
        private String value;

        public Subject() {
        }

        public String getValue() {
            return value;
        }
    }
}
