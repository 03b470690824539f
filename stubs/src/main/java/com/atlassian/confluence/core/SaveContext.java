// Stand-in for the host's API: how content is saved.
package com.atlassian.confluence.core;

public interface SaveContext {
}
