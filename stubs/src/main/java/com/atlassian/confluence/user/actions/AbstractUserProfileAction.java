// Stand-in for the host's API: the base of actions on the signed-in user's profile pages.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
}
