// Stand-in for the host's API: one file of a multipart request.
package com.atlassian.plugins.rest.api.multipart;

import java.io.File;
import java.io.IOException;

public interface FilePart {
    void write(File file) throws IOException;
}
