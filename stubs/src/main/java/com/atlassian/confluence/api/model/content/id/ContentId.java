// Stand-in for the host's API: the id of a piece of content.
package com.atlassian.confluence.api.model.content.id;

import com.fasterxml.jackson.annotation.JsonValue;

public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    /** Also the id's JSON form in REST answers. */
    @JsonValue
    public long asLong() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
