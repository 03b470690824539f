// Stand-in for the host's API: builds user directory searches (the stand-in's searches are of users).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Builds entity and membership queries step by step, each step returning a new builder.
 */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        // The entity argument is ignored here, unlike Crowd, whose query records the entity type.
        return new PartialEntityQuery<>(returnType, null);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final SearchRestriction restriction;

        private PartialEntityQuery(Class<T> returnType, SearchRestriction restriction) {
            this.returnType = returnType;
            this.restriction = restriction;
        }

        public PartialEntityQuery<T> with(SearchRestriction searchRestriction) {
            return new PartialEntityQuery<>(returnType, searchRestriction);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, restriction, 0, maxResults);
        }

        /** The members of a group. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor parent) {
            // The parent is ignored here, unlike Crowd, whose membership query records the
            // parent's entity type.
            return new PartialMembershipQuery<>(returnType, null);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final String name;

        private PartialMembershipQuery(Class<T> returnType, String name) {
            this.returnType = returnType;
            this.name = name;
        }

        public PartialMembershipQuery<T> withName(String name) {
            return new PartialMembershipQuery<>(returnType, name);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, name, maxResults);
        }
    }
}
