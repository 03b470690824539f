// Stand-in for the host's API: the context a search runs in (the stand-in's holds nothing).
package com.atlassian.confluence.api.model.search;

public class SearchContext {
    private SearchContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public SearchContext build() {
            return new SearchContext();
        }
    }
}
