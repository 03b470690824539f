// Stand-in for the host's API: the body of a piece of content.
package com.atlassian.confluence.core;

public class BodyContent {
    private final String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
