// Stand-in for the host's API: cleans storage format.
package com.atlassian.confluence.content.render.xhtml;

public interface StorageFormatCleaner {
    String cleanQuietly(String storageFormat);
}
