// Stand-in for the host's API: a search for users.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class UserQuery<T> extends EntityQuery<T> {
    public UserQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        super(returnType, searchRestriction, startIndex, maxResults);
    }
}
