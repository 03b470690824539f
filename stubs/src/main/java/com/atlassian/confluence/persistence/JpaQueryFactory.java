// Stand-in for the host's API: makes database queries.
package com.atlassian.confluence.persistence;

import jakarta.persistence.Query;

public interface JpaQueryFactory {
    Query createQuery(String jpql);

    Query createNativeQuery(String sql);
}
