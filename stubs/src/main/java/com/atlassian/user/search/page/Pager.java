// Stand-in for the host's API: a page of search results.
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
