// Stand-in for the host's API: a user's profile picture (the default one or an uploaded attachment).
package com.atlassian.confluence.user.actions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ProfilePictureInfo {
    private final String uriReference;
    private final byte[] bytes;
    private final String contentType;

    public ProfilePictureInfo(String uriReference, byte[] bytes, String contentType) {
        this.uriReference = uriReference;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public String getUriReference() {
        return uriReference;
    }

    public InputStream getBytes() {
        return new ByteArrayInputStream(bytes);
    }

    public String getContentType() {
        return contentType;
    }
}
