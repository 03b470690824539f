// Stand-in for the host's API: a property to expand in a REST model answer (the stand-in expands none).
package com.atlassian.confluence.api.model;

public class Expansion {
}
