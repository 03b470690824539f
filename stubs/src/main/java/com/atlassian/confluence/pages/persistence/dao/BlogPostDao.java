// Stand-in for the host's API: looks up blog posts.
package com.atlassian.confluence.pages.persistence.dao;

import com.atlassian.confluence.pages.BlogPost;

public interface BlogPostDao {
    BlogPost getById(Long id);

    BlogPost getBlogPostByTitle(String spaceKey, String title);
}
