// Stand-in for the host's API: what may be changed in a user directory.
package com.atlassian.crowd.embedded.api;

/**
 * This stub has only user and group operations; Crowd's enum also has role and attribute
 * operations.
 */
public enum OperationType {
    CREATE_USER, UPDATE_USER, DELETE_USER, CREATE_GROUP, UPDATE_GROUP, DELETE_GROUP
}
