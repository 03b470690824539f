// Stand-in for the host's API: a comment on a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    @Override
    public String getType() {
        return "comment";
    }
}
