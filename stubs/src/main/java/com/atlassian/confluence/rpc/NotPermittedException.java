// Stand-in for the host's API: the user may not do what was asked.
package com.atlassian.confluence.rpc;

public class NotPermittedException extends Exception {
}
