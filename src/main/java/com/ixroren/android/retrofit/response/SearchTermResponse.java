/*
 * Holds a search term reply parsed by Simple XML. Each searchterm element under the root becomes a
 * SearchTerm holding its term text.
 */
package com.ixroren.android.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Earlier search terms the server suggests.
 */
@Root(name = "searchterms", strict = false)
public class SearchTermResponse {

    /**
     * Null when the reply carries no searchterm elements.
     */
    @ElementList(entry = "searchterm", inline = true, required = false)
    private List<SearchTerm> searchTerms;

    public SearchTermResponse() {
    }

    public List<SearchTerm> getSearchTerms() {
        return searchTerms;
    }

    @Root(name = "searchterm", strict = false)
    public static class SearchTerm {

        /**
         * A searchterm without a term child leaves this null.
         */
        @Element(name = "term", required = false)
        private String term;

        public SearchTerm() {
        }

        public String getTerm() {
            return term;
        }
    }
}
