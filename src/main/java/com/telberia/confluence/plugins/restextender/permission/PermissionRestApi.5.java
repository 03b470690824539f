package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource under "/permission" that reports whether a group or user can view and edit a page.
 * It walks the page's ancestors, since page restrictions are inherited down the tree.
 */
@Path("/permission")
public class PermissionRestApi {
  
  private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);
  
  private final GroupManager groupManager;
  private final ContentPermissionManager  contentPermissionManager;
  private final UserAccessor userAccessor;
  
  private ToolsHelper toolsHelper;
  
    
  /**
   * Looks the page up by numeric id. This endpoint always asks for the full ancestor tree
   * (contentTree = true). The optional spaceKey query parameter is checked against the page's
   * space further on.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/content/{contentId}/group/{groupName}/getInheritedContentPermission")                      
  public Response getGroupInheriteGroupContentRestrictionsPageAll(@PathParam(value = "groupName") String groupName,
                                                @PathParam(value = "contentId") Long contentId,
                                                @QueryParam(value = "showContentDetails") boolean showContentDetails,
                                                @QueryParam(value = "showSpaceAdministrators") boolean showSpaceAdministrators,
                                                @QueryParam(value = "showBasicDetails") boolean showBasicDetails,
                                                @QueryParam(value = "spaceKey") String spaceKey
                                                      ) throws EntityException {
    return getGroupContentWithRestrictions(groupName, contentId, showContentDetails,
                                           true, showSpaceAdministrators, showBasicDetails, spaceKey);
  }  
  
  /**
   * Looks the page up by title within a space. As with the id variant, the ancestor tree is always
   * requested.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/content/{contentName}/group/{groupName}/space/{spaceKey}/getInheritedContentPermission")                      
  public Response getGroupInheriteGroupContentRestrictionsPageByNameAll(@PathParam(value = "groupName") String groupName,
                                                @PathParam(value = "spaceKey") String spaceKey,
                                                @PathParam(value = "contentName") String contentName,
                                                @QueryParam(value = "showContentDetails") boolean showContentDetails,
                                                @QueryParam(value = "showSpaceAdministrators") boolean showSpaceAdministrators,
                                                @QueryParam(value = "showBasicDetails") boolean showBasicDetails
                                                      ) throws EntityException {
    return getGroupContentWithRestrictionsByName(groupName, spaceKey, contentName, showContentDetails,
                                           true, showSpaceAdministrators, showBasicDetails);
  }
  
  /**
   * Check order matters. The license is checked first, then the group, then the space. The space
   * must be resolved before the caller's space-administrator check, because that check needs the
   * Space object.
   */
  private Response getGroupContentWithRestrictionsByName(String groupName,
                                                    String spaceKey,
                                                    String contentName, 
                                                    boolean showContentDetails, 
                                                    boolean contentTree, 
                                                    boolean showSpaceAdministrators, 
                                                    boolean showBasicDetails ) throws EntityException {
    // The group name arrives URL-encoded in the path, so it is decoded before the group lookup.
    // Otherwise names with spaces or special characters would not be found.
    groupName  = toolsHelper.decodeUrlParam(groupName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (groupManager.getGroup(groupName) == null) {
      return toolsHelper.groupNotExit(groupName);
    }
    
    // A null space ends the request here, so everything below can assume the space exists.
    Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
    
    if (space == null) {
      return toolsHelper.spaceNotExist(spaceKey);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(space) == false) {
      return toolsHelper.permissionViolation();
    }
    
    if (log.isDebugEnabled()) {
      log.debug("groupName :: " + groupName);   
      log.debug("spaceKey :: " + spaceKey);
      log.debug("contentTree :: " + contentTree);
      log.debug("contentName :: " + contentName);
      // "#" cannot be sent inside a URL path, so clients write "@hash@" or "@HASH@" in its place.
      // Only these two spellings are converted back; a mixed-case form such as "@Hash@" is left
      // unchanged.
      log.debug("contentName :: " + contentName.replaceAll("@hash@", "#")
                                               .replaceAll("@HASH@", "#"));
    }
    
    // The title lookup must use the same substitution as the debug line above. Otherwise a title
    // like "C# notes", sent as "C@hash@ notes", would not match.
    Page page = toolsHelper.getPageFormPageDao(spaceKey,  contentName.replaceAll("@hash@", "#")
                                                                      .replaceAll("@HASH@", "#"));
    if (page == null) {
      return toolsHelper.contentNameNotExist(contentName);
    }
    
    return getGroupContentWithRestrictionsGlobal(page, groupName, showContentDetails, contentTree, 
                                                 showSpaceAdministrators, showBasicDetails);
  }
  
  /**
   * Same checks as the by-name variant, except that the page is resolved first. The administrator
   * check then runs against the page's own space, not a space supplied by the caller.
   */
  private Response getGroupContentWithRestrictions(String groupName, 
                                                   Long contentId, 
                                                   boolean showContentDetails, 
                                                   boolean contentTree, 
                                                   boolean showSpaceAdministrators, 
                                                   boolean showBasicDetails, 
                                                   String spaceKey) throws EntityException {
    groupName = toolsHelper.decodeUrlParam(groupName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (groupManager.getGroup(groupName) == null) {
      return toolsHelper.groupNotExit(groupName);
    }

    Page page = toolsHelper.getPageFormPageDao(contentId);    
    
    if (page == null) {
      return toolsHelper.contentIdNotExist(contentId);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace()) == false) {
      return toolsHelper.permissionViolation();
    }  
    
    // The request is refused when ToolsHelper rejects the given spaceKey for this page. This runs
    // only after the administrator check has passed.
    if (toolsHelper.skipParamSpaceValidation(spaceKey, page) == false) {
      return toolsHelper.permissionViolation();
    }    
    
    if (log.isDebugEnabled()) {
      log.debug("groupName :: " + groupName);   
      log.debug("contentId :: " + contentId);
      log.debug("contentTree :: " + contentTree);
    }
   
    return getGroupContentWithRestrictionsGlobal(page, groupName, showContentDetails, contentTree, 
                                                 showSpaceAdministrators, showBasicDetails);
  }
  
  /**
   * Builds the JSON map for a group. contentId is always present. The details, the tree and the
   * administrator list appear only when their flags are set.
   */
  private Response getGroupContentWithRestrictionsGlobal(Page page,
                                                         String groupName, 
                                                         boolean showContentDetails, 
                                                         boolean contentTree, 
                                                         boolean showSpaceAdministrators, 
                                                         boolean showBasicDetails ) {
        
    Map<String, Object> response = new HashMap<String, Object>();
    
    boolean hasSpaceViewPermission;
    // If anonymous users have VIEWSPACE, every group counts as having it, and the group's own
    // space permissions are not consulted.
    if (spaceHasAnonymousPermission(page.getSpace(), "VIEWSPACE") == true) {
      hasSpaceViewPermission = true;
    } else {
      hasSpaceViewPermission = groupHasSpacePermission(groupName, page.getSpace(), "VIEWSPACE");
    }
    
    boolean hasSpaceEditPermission;
    if (spaceHasAnonymousPermission(page.getSpace(), "EDITSPACE") == true) {
      hasSpaceEditPermission = true;
    } else {
      hasSpaceEditPermission = groupHasSpacePermission(groupName, page.getSpace(), "EDITSPACE");
    }

    response.put("contentId", page.getId());

    if (showContentDetails) {
      response.put("spaceKey", page.getSpace().getKey());
      response.put("spaceName", page.getSpace().getName());
      response.put("contentName", page.getTitle());
      response.put("contentType", page.getContentTypeObject().getType());
      response.put("contentCreatorName", (page.getCreator() != null)? page.getCreator().getName() :  "not exist");
    }
    
    // These flags start from the space-level result. Inside the loop they narrow as each
    // ancestor's restrictions are applied.
    boolean inheriteViewPermission = hasSpaceViewPermission;
    boolean inheriteEditPermission = hasSpaceEditPermission;    

    if (contentTree) {
      response.put("hasSpaceViewPermission", hasSpaceViewPermission);
      response.put("hasSpaceEditPermission", hasSpaceEditPermission);
      
      List<Page> tree = new ArrayList<>();
      // A top-level page has no parent, so the tree is just that page and gets level 1.
      if (page.getParent() != null ) {
        buildTree(tree, page);
      } else {
        tree.add(page);
      }
      // buildTree adds pages from the requested page upwards. Reversing puts the root first.
      // Example: for a chain A > B > C, requesting C gives [C, B, A], which becomes [A, B, C] with
      // levels 1, 2, 3.
      Collections.reverse(tree);

      int level = 1;
      ArrayList<Map<String, Object>> treeArray = new ArrayList<>();

      for (Page pageFromTree : tree) {
        Map<String, Object> treeMap = new HashMap<String, Object>();

        // Once view access is false on any ancestor, it stays false for every page below it.
        // Example: true at A, false at B gives false at B and at C, and C is not checked at all.
        inheriteViewPermission = (inheriteViewPermission == true) ?
            groupHasInheritedContentPermission(inheriteViewPermission, groupName, ContentPermission.VIEW_PERMISSION, pageFromTree) :
                false;

        inheriteEditPermission = (hasSpaceEditPermission == true) ?
            groupHasInheritedContentPermission(inheriteViewPermission, groupName, ContentPermission.EDIT_PERMISSION, pageFromTree) :
                 false;

        if (showContentDetails) {
          treeMap.put("contentName", pageFromTree.getTitle());
          treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
          treeMap.put("contentCreatorName", (pageFromTree.getCreator() != null)? pageFromTree.getCreator().getName() :  "not exist");
        }
        treeMap.put("contentId", pageFromTree.getId());
        treeMap.put("level", level);
        treeMap.put("hasContentViewPermission", inheriteViewPermission);
        treeMap.put("hasContentEditPermission", inheriteEditPermission);
        level ++;

        treeArray.add(treeMap);

      }
      // After the loop these hold the values for the last entry, which is the requested page
      // itself.
      response.put("hasContentViewPermission", inheriteViewPermission);
      response.put("hasContentEditPermission", inheriteEditPermission);

      response.put("contentTree", treeArray);

    } else {
      // Without the tree, only restrictions owned by this page are checked. Each answer is true
      // only when the group is explicitly listed, so an unrestricted page reports false here.
      response.put("hasContentViewPermission", groupHasContentPermission(groupName, ContentPermission.VIEW_PERMISSION, page));
      response.put("hasContentEditPermission", groupHasContentPermission(groupName, ContentPermission.EDIT_PERMISSION, page));
    }

    if (showSpaceAdministrators) {
      response.put("spaceAdministrators", getSpaceAdministrators(page.getSpace(), showBasicDetails));
    }

    return Response.ok(response).build();
  }
  
  /**
   * User version of the by-name lookup. It uses the same check order, but a user lookup takes the
   * place of the group lookup.
   */
  private Response getUserContentWithRestrictionsByName(String userName,
                                                   String spaceKey,
                                                   String contentName,
                                                   boolean showContentDetails, 
                                                   boolean contentTree, 
                                                   boolean showSpaceAdministrators, 
                                                   boolean showBasicDetails) {
    userName = toolsHelper.decodeUrlParam(userName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (toolsHelper.isUserExistByName(userName) == false) {
      return toolsHelper.userNotFound(userName);
    }
    

    Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
    
    if (space == null) {
      return toolsHelper.spaceNotExist(spaceKey);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(space) == false) {
      return toolsHelper.permissionViolation();
    }
        
    if (log.isDebugEnabled()) {
      log.debug("userName :: " + userName);
      log.debug("spaceKey :: " + spaceKey); 
      log.debug("contentName :: " + contentName);
      log.debug("contentName :: " + contentName.replaceAll("@hash@", "#")
                                               .replaceAll("@HASH@", "#"));
    }
    
    Page page = toolsHelper.getPageFormPageDao(spaceKey,  contentName.replaceAll("@hash@", "#")
                                                                      .replaceAll("@HASH@", "#"));
    if (page == null) {
      return toolsHelper.contentNameNotExist(contentName);
    }
    
    return getUserContentWithRestrictionsGlobal(page, userName, showContentDetails, contentTree, 
                                                showSpaceAdministrators, showBasicDetails);
  }
  
  
  /**
   * User version of the id lookup. The same page and space checks apply.
   */
  private Response getUserContentWithRestrictions(String userName,
                                                  Long contentId,
                                                  boolean showContentDetails, 
                                                  boolean contentTree, 
                                                  boolean showSpaceAdministrators, 
                                                  boolean showBasicDetails, 
                                                  String spaceKey) {
    userName = toolsHelper.decodeUrlParam(userName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (toolsHelper.isUserExistByName(userName) == false) {
      return toolsHelper.userNotFound(userName);
    }
    
    
    Page page = toolsHelper.getPageFormPageDao(contentId);    
    
    if (page == null) {
      return toolsHelper.contentIdNotExist(contentId);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace()) == false) {
      return toolsHelper.permissionViolation();
    }

    if (toolsHelper.skipParamSpaceValidation(spaceKey, page) == false) {
      return toolsHelper.permissionViolation();
    }
    
    if (log.isDebugEnabled()) {
      log.debug("userName :: " + userName);
      log.debug("contentId :: " + contentId); 
    }
    return getUserContentWithRestrictionsGlobal(page, userName, showContentDetails, contentTree, 
                                                showSpaceAdministrators, showBasicDetails);
  }
  
  /**
   * Same response shape as the group version. The space permissions here are evaluated for the
   * user through the space permission manager, so they cover grants the user receives through
   * groups.
   */
  private Response getUserContentWithRestrictionsGlobal(Page page,
                                                        String userName,
                                                        boolean showContentDetails, 
                                                        boolean contentTree, 
                                                        boolean showSpaceAdministrators, 
                                                        boolean showBasicDetails) {
        
    Map<String, Object> response = new HashMap<String, Object>();

    // The ToolsHelper result is cast to ConfluenceUser because the space permission manager needs
    // that type.
    ConfluenceUser confluenceUser = (ConfluenceUser) toolsHelper.getUserByName(userName);
        
    boolean hasSpaceViewPermission;
    if (spaceHasAnonymousPermission(page.getSpace(), "VIEWSPACE") == true) {
      hasSpaceViewPermission = true;
    } else {
      hasSpaceViewPermission = toolsHelper.getSpacePermissionManager().hasPermission("VIEWSPACE", page.getSpace(), confluenceUser);
    }
    
    boolean hasSpaceEditPermission;
    if (spaceHasAnonymousPermission(page.getSpace(), "EDITSPACE") == true) {
      hasSpaceEditPermission = true;
    } else {
      hasSpaceEditPermission = toolsHelper.getSpacePermissionManager().hasPermission("EDITSPACE", page.getSpace(), confluenceUser);
    }

    response.put("contentId", page.getId());

    if (showContentDetails) {
      response.put("spaceKey", page.getSpace().getKey());
      response.put("spaceName", page.getSpace().getName());
      response.put("contentName", page.getTitle());
      response.put("contentType", page.getContentTypeObject().getType());
      response.put("contentCreatorName", (page.getCreator() != null)? page.getCreator().getName() :  "not exist");
    }

    boolean inheriteViewPermission = hasSpaceViewPermission;
    boolean inheriteEditPermission = hasSpaceEditPermission;

    if (contentTree) {
      response.put("hasSpaceViewPermission", hasSpaceViewPermission);
      response.put("hasSpaceEditPermission", hasSpaceEditPermission);
      
      List<Page> tree = new ArrayList<>();
      if (page.getParent() != null ) {
        buildTree(tree, page);
      } else {
        tree.add(page);
      }
      Collections.reverse(tree);

      int level = 1;
      ArrayList<Map<String, Object>> treeArray = new ArrayList<>();

      for (Page pageFromTree : tree) {
        Map<String, Object> treeMap = new HashMap<String, Object>();

        inheriteViewPermission = (inheriteViewPermission == true) ?
                       userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, ContentPermission.VIEW_PERMISSION, pageFromTree):
                       false;


        inheriteEditPermission = (hasSpaceEditPermission == true) ?
                         userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, ContentPermission.EDIT_PERMISSION, pageFromTree):
                         false;

        if (showContentDetails) {
          treeMap.put("contentName", pageFromTree.getTitle());
          treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
          treeMap.put("contentCreatorName", (pageFromTree.getCreator() != null)? pageFromTree.getCreator().getName() :  "not exist");
        }
        treeMap.put("contentId", pageFromTree.getId());
        treeMap.put("level", level);
        treeMap.put("hasContentViewPermission", inheriteViewPermission);
        treeMap.put("hasContentEditPermission", inheriteEditPermission);
        level ++;

        treeArray.add(treeMap);

      }
      response.put("hasContentViewPermission", inheriteViewPermission);
      response.put("hasContentEditPermission", inheriteEditPermission);

      response.put("contentTree", treeArray);

    } else {
      // In non-tree mode, only restrictions naming this user directly are matched. A restriction
      // granted to one of the user's groups is not counted.
      response.put("hasContentViewPermission", userIsAddedToContentPermission(page, ContentPermission.VIEW_PERMISSION, userName));
      response.put("hasContentEditPermission", userIsAddedToContentPermission(page, ContentPermission.EDIT_PERMISSION, userName));
    }
    
    if (showSpaceAdministrators) {
      response.put("spaceAdministrators", getSpaceAdministrators(page.getSpace(), showBasicDetails));
    }
    
    return Response.ok(response).build();
 }
  
  /**
   * Scans every permission on the space and stops at the first anonymous grant of the requested
   * type. It returns false for a space with no permissions.
   */
  private boolean spaceHasAnonymousPermission(Space space, String permissionType) {
    List<SpacePermission> permissions = space.getPermissions();
    for (SpacePermission spacePermission : permissions) {
      if (spacePermission.isAnonymousPermission() == true
          && spacePermission.getType().equals(permissionType) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The group counts as having the permission when its name is a key in the returned map. The map
   * values are not used.
   */
  private boolean groupHasSpacePermission(String groupName, Space space, String permissionType) {
    Map<String, Long>
    groupsWithPermissions = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(permissionType, space);
    if (log.isDebugEnabled()) {
      log.debug("groupsWithPermissions ::: " + groupsWithPermissions);
    }
    // The name must match exactly, as stored.
    if (groupsWithPermissions.get(groupName) != null) {
      return true;
    }
    return false;
  }
  
  
  /**
   * Recursive walk to the root. It adds the page first and then its ancestors, so the list is
   * ordered child to root. Recursion depth equals the page's depth in the tree.
   */
  private void buildTree (List<Page> tree, Page page) {
    tree.add(page);
    if (page.getParent() != null) {
      buildTree(tree, page.getParent());
     }
  }
  
  
  /**
   * Only permission sets whose owning content is this object are considered. Sets returned for the
   * object but owned by another content are skipped.
   */
  private boolean groupHasContentPermission(String groupName, String permissionType, ContentEntityObject contentObject) {
    List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
           
    if (permissions == null || permissions.isEmpty()) {
      return false;
    }

    
    for (ContentPermissionSet contentPermissionSet : permissions) {
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
          if (contentPermission.isGroupPermission() 
              && contentPermission.getType().equals(permissionType) 
              && contentPermission.getGroupName().equals(groupName) ) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Decides access for one level of the tree. It returns true when this level adds no restriction
   * that excludes the group.
   */
  private boolean groupHasInheritedContentPermission(boolean inheritePermission,
                                                     String groupName,
                                                     String permissionType,
                                                     ContentEntityObject contentObject
                                                    ){
    if(log.isDebugEnabled()) {
      log.debug(" check permission :: inheritePermission=" + inheritePermission);
      log.debug(" check permission :: groupName=" + groupName);
      log.debug(" check permission :: permissionType=" + permissionType);
      log.debug(" check permission :: contentObject=" + contentObject.getId());
    }
    
    // A denial at a higher level is passed straight down without any lookup.
    if (inheritePermission == false) {
      if(log.isDebugEnabled()) {
        log.debug(" return false :: inheritePermission=" + inheritePermission);
      }
      return false;
    }
    
    List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
    
    // No restriction sets means the page is open at this level, so the access inherited from above
    // stands.
    if (permissions == null || permissions.isEmpty()) {
      if(log.isDebugEnabled()) {
        log.debug(" return true :: permissions.isEmpty()");
      }
      return true;
    }

    if(log.isDebugEnabled()) {
      log.debug(" check permission  :: permissions=" + permissions.toString());
    }

    // Records whether any set belongs to this object itself rather than to another content.
    boolean permissionFound = false;
    for (ContentPermissionSet contentPermissionSet : permissions) {
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        permissionFound = true;
        if(log.isDebugEnabled()) {
          log.debug(" check content :: content=" +  contentObject.getId());
          log.debug(" check content :: getType=" + contentPermissionSet.getType());
        }
        
        // A set of type "all", matched in any case, grants access outright.
        if (contentPermissionSet.getType().equalsIgnoreCase("all")) {
          if (log.isDebugEnabled()) {
            log.debug(" return true :: getType=" + contentPermissionSet.getType());
          }
          return true;
        } else if (contentPermissionSet.getType().equalsIgnoreCase(ContentPermission.EDIT_PERMISSION)) {
          if ( log.isDebugEnabled()) {
            log.debug(" return ???? :: getType=" + contentPermissionSet.getType());
            log.debug(" return ???? :: ContentPermission.VIEW_PERMISSION=" + ContentPermission.VIEW_PERMISSION);
          }
          if (permissionType.equals(ContentPermission.VIEW_PERMISSION)) {
            return true;
          }
          // Permissions are read from ToolsHelper's copy of the set, not from the set itself.
          for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
            if (   contentPermission.isGroupPermission() 
                  && contentPermission.getType().equals(permissionType) 
                  && contentPermission.getGroupName().equals(groupName) ) {
              return true;
            } 
          }
        } else {
          if ( log.isDebugEnabled())
            log.debug(" return ???? :: getType=" + contentPermissionSet.getType());
          for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
            if (contentPermission.isGroupPermission() 
                && contentPermission.getType().equals(permissionType) 
                && contentPermission.getGroupName().equals(groupName) ) {
              return true;
            }
          }          
        }
      }
    }
    // Sets were returned, but none is owned by this page. This level therefore adds nothing, and
    // the result is true.
    if ( permissionFound == false && permissions.isEmpty() == false) {
      if(log.isDebugEnabled()) {
        log.debug(" check permission after for - inherite :: permissions=" + permissions.toString());
      }
      return true;
    }
    // Reached when this page owns restrictions but none of them lists the group for this
    // permission type.
    return false;
  }
  
  /**
   * Resolves the name through UserAccessor, then matches on the user key.
   */
  private boolean userIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, String userName) {
    ConfluenceUser confluenceUser = userAccessor.getUserByName( userName );
    return userIsAddedToContentPermission(contentObject, permissionType, confluenceUser);
  }

  /**
   * Matches only user-level entries of the requested type on sets owned by this content, comparing
   * user keys rather than names. The result is false when there are no restrictions at all.
   */
  private boolean userIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, ConfluenceUser user) {
    List<ContentPermissionSet> permissions =
        contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
           
    if (permissions == null || permissions.isEmpty())
      return false;
    
    for (ContentPermissionSet contentPermissionSet : permissions) {
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
          if (contentPermission.getType().equals(permissionType) 
              && contentPermission.isUserPermission() 
              && contentPermission.getUserSubject().getKey().equals(user.getKey())) {
            return true;
          }
        }
      }
    }
    return false;
  }

}
