// Stand-in for the host's API: a search for the members of a named group.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;

/**
 * Holds a group name and result cap; unlike Crowd's class, this stub has no start index.
 */
public class MembershipQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
