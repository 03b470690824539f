// Stand-in for the host's API: builds user directory searches.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity, null);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
        }

        public PartialEntityQuery<T> with(SearchRestriction searchRestriction) {
            return new PartialEntityQuery<>(returnType, entity, searchRestriction);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, 0, maxResults);
        }

        public PartialMembershipQuery<T> childrenOf(EntityDescriptor parent) {
            return new PartialMembershipQuery<>(returnType, entity, parent, null);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;
        private final String name;

        private PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch, String name) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
            this.name = name;
        }

        public PartialMembershipQuery<T> withName(String name) {
            return new PartialMembershipQuery<>(returnType, entityToReturn, entityToMatch, name);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, entityToReturn, entityToMatch, name, maxResults);
        }
    }
}
