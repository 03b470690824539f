// Stand-in for the host's API: the base of the host's web actions.
package com.atlassian.confluence.core;

public class ConfluenceActionSupport {
    public String execute() throws Exception {
        return "success";
    }
}
