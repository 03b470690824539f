// Stand-in for the host's API: a user directory could not be set up.
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends Exception {
}
