// Stand-in for the host's API: the text of a content body without its markup.
package com.atlassian.confluence.content;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Optional;

public class ContentEntityExcerpter {
    public Optional<String> getBodyAsStringWithoutMarkup(ContentEntityObject content) {
        String body = content == null ? null : content.getBodyAsString();
        return Optional.ofNullable(body).map(text -> text.replaceAll("<[^>]*>", ""));
    }
}
