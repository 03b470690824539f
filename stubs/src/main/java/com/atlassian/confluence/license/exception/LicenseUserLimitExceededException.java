// Stand-in for the host's API: thrown when a new user would pass the licensed user count.
package com.atlassian.confluence.license.exception;

public class LicenseUserLimitExceededException extends RuntimeException {
    public LicenseUserLimitExceededException(String message) {
        super(message);
    }
}
