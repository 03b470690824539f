// Stand-in for the host's API: a blog post in a space.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
    @Override
    public String getType() {
        return "blogpost";
    }
}
