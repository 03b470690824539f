/*
 * Provides REST endpoints under /complexity that let Confluence administrators manage
 * page-complexity settings, and let licensed users get a complexity rating for a page or blog
 * post. Every setting is stored by key through ToolsHelper: the allowed group list as one
 * "@@@"-joined string, an allow-all flag, three messages, two tag-count limits and a nested-tag
 * check flag. The settings endpoints check administrator rights first and then read or overwrite
 * those keys. The report endpoint counts the elements of the content's storage format, reads the
 * same settings through addComplexityConfiguration, and picks an Optimal, High or Extreme badge
 * from the count and an optional nested-span check.
 */
package com.telberia.confluence.plugins.restextender.complexity;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Path("/complexity")
public class ComplexityAnalysisApi
{
  private static final Logger log = LoggerFactory.getLogger(ComplexityAnalysisApi.class);

  /**
   * Permission and license checks, setting reads and writes, content lookup and storage-format
   * parsing all go through this helper; the class has no other mutable state, so the endpoints
   * share data only through the stored keys.
   */
  private final ToolsHelper toolsHelper;

  @Inject
  public ComplexityAnalysisApi(ToolsHelper toolsHelper){
    this.toolsHelper = toolsHelper;
  }

  @GET
  @Produces({"application/json"})
  @Path("/getGroups")
  public Response getGroups()
  {
    // Non-administrators get the helper's permission response before any setting is read; the
    // other administrator endpoints open with the same check.
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    Map<String, Object> response = new HashMap<>();

    ArrayList<String> groupsArray = new ArrayList<>();
    // A stored "admins@@@editors" becomes ["admins", "editors"], and a value without the separator
    // is a single group unless empty, so a missing or empty setting yields an empty list.
    Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityReportsGroups());
    if(groups != null){
      if(groups.toString().contains("@@@")){
        // String.split drops trailing empty pieces, so "admins@@@" gives just ["admins"], but a
        // leading separator keeps an empty first entry.
        String[] groupsTable = groups.toString().split("@@@");
        groupsArray.addAll(Arrays.asList(groupsTable));
      }
      else if(!groups.toString().isEmpty()){
        groupsArray.add(groups.toString());
      }
    }
   response.put("groups", groupsArray);

    return Response.ok(response).build();
  }

  @POST
  @Produces({"application/json"})
  @Path("/allowAll")
  public Response allowAll()
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    // getConfig reports limitComplexity as "allowAll" only when this stored text matches ignoring
    // case.
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityReportsAllowAll(), "allowAll");
    return Response.ok().build();
  }

  @POST
  @Produces({"application/json"})
  @Path("/disallowAll")
  public Response disallowAll()
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    // Overwrites the same key as allowAll, so the last call wins and getConfig then reports an
    // empty limitComplexity.
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityReportsAllowAll(), "disallowAll");
    return Response.ok().build();
  }

  @POST
  @Produces({"application/json"})
  @Path("/removeGroup/{groupName}")
  public Response removeGroup(@PathParam("groupName") String groupName)
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    StringBuilder newGroups = new StringBuilder();
    // Every stored entry equal to groupName ignoring case is dropped, so repeated entries all go
    // at once: "Admins@@@editors@@@admins" with "ADMINS" becomes "editors".
    Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityReportsGroups());
    if(groups != null){
      if(groups.toString().contains("@@@")){
        String[] groupsTable = groups.toString().split("@@@");
        for(String groupTableName : groupsTable){
          if(!groupTableName.equalsIgnoreCase(groupName)){
            // The separator goes only before each kept entry after the first, so no leading or
            // trailing "@@@" is written.
            if(newGroups.length() > 0){
              newGroups.append("@@@");
            }
            newGroups.append(groupTableName);
          }
        }
      }
      else if(!groups.toString().isEmpty()){
        // With a single stored group it is dropped when the whole name matches, ignoring case, as
        // for lists.
        newGroups = new StringBuilder(groups.toString().equalsIgnoreCase(groupName) ? "" : groups.toString());
      }
      // The value is written back even when nothing matched; when no setting exists at all nothing
      // is written and the call still returns OK.
      toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityReportsGroups(), newGroups.toString());
    }
    return Response.ok().build();
  }

  @POST
  @ReadOnlyAccessAllowed
  @Produces({"application/json"})
  @Path("/configuration")
  public Response setConfig(String requestJson, @Context HttpServletRequest request)
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    // A malformed body throws here before anything is stored, while getString throws on a missing
    // key only after earlier keys are written, so a body lacking complexityThirdLevelLimit leaves
    // the three messages and the second-level limit saved. Limits are stored as text without
    // checking that they are numbers.
    JSONObject jsonObject = new JSONObject(requestJson);
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityFirstLevelMessage(), jsonObject.getString("complexityFirstLevel"));
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexitySecondLevelMessage(), jsonObject.getString("complexitySecondLevel"));
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityThirdLevelMessage(), jsonObject.getString("complexityThirdLevel"));
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexitySecondLevelLimit(), jsonObject.getString("complexitySecondLevelLimit"));
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityThirdLevelLimit(), jsonObject.getString("complexityThirdLevelLimit"));
    toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityExcessiveNestedTags(), jsonObject.getString("excessiveNestedTags"));
    return Response.ok().build();
  }

  @GET
  @Produces({"application/json"})
  @Path("/configuration")
  public Response getConfig()
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    Map<String, Object> response = new HashMap<>();
    // Stays empty unless the stored flag equals "allowAll" ignoring case.
    response.put("limitComplexity", "");
    Object allowAll = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityReportsAllowAll());
    if((allowAll != null) && (allowAll.toString() != null)){
      if(allowAll.toString().equalsIgnoreCase("allowAll")){
        response.put("limitComplexity", "allowAll");
      }
    }
    // Normalised to the strings "true" or "false": a missing value or anything other than "true"
    // ignoring case reads as "false".
    Object excessiveNestedTags = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityExcessiveNestedTags());
    if((excessiveNestedTags != null) && (excessiveNestedTags.toString() != null)){
      if(excessiveNestedTags.toString().equalsIgnoreCase("true")){
        response.put("excessiveNestedTags", "true");
      }
      else{
        response.put("excessiveNestedTags", "false");
      }
    }
    else{
      response.put("excessiveNestedTags", "false");
    }
    // The same filling method serves getSimpleReport, so the admin view and the rating use
    // identical defaults.
    response = addComplexityConfiguration(response);
    return Response.ok(response).build();
  }

  /**
   * Fills the given map in place and returns it. Each of the five settings falls back to a default
   * when missing, empty or the text "null" in any case; with no settings the limits are 10000 and
   * 25000, so a page is Optimal up to 10000 tags and High up to 25000. Stored values pass through
   * unchecked, so a non-numeric limit fails later in Long.parseLong.
   */
  private Map<String, Object> addComplexityConfiguration(Map<String, Object>  response){
    Object complexityLevelMessage = this.toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityFirstLevelMessage());
    if((complexityLevelMessage == null) ||
            (complexityLevelMessage.toString().isEmpty() || complexityLevelMessage.toString().equalsIgnoreCase("null"))){
      response.put("complexityFirstLevelMessage", "Your page is very complex and is likely experiencing performance issues. This is generally caused by broken page formatting code but it may also simply be due to the size of your page and the type of information stored (eg, lots of tables). If you need help resolving this problem, please raise a support request.");
    }
    else{
      response.put("complexityFirstLevelMessage", complexityLevelMessage.toString());
    }
    complexityLevelMessage = this.toolsHelper.getBandanaObjectByType(toolsHelper.getComplexitySecondLevelMessage());
    if((complexityLevelMessage == null) ||
            (complexityLevelMessage.toString().isEmpty() || complexityLevelMessage.toString().equalsIgnoreCase("null"))){
      response.put("complexitySecondLevelMessage", "Your page is getting complex and may begin experiencing performance issues. This is generally caused by broken page formatting code but it may also simply be due to the size of your page and the type of information stored (eg, lots of tables). If you need help resolving this problem, please raise a support request.");
    }
    else{
      response.put("complexitySecondLevelMessage", complexityLevelMessage.toString());
    }
    complexityLevelMessage = this.toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityThirdLevelMessage());
    if((complexityLevelMessage == null) ||
            (complexityLevelMessage.toString().isEmpty() || complexityLevelMessage.toString().equalsIgnoreCase("null"))){
      response.put("complexityThirdLevelMessage", "Your page looks good.");
    }
    else{
      response.put("complexityThirdLevelMessage", complexityLevelMessage.toString());
    }
    Object complexityLevelLimit = this.toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityThirdLevelLimit());
    if((complexityLevelLimit == null) || (complexityLevelLimit.toString().isEmpty() || complexityLevelLimit.toString().equalsIgnoreCase("null"))){
      response.put("complexityThirdLevelLimit", "10000");
    }
    else{
      response.put("complexityThirdLevelLimit", complexityLevelLimit.toString());
    }
    complexityLevelLimit = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexitySecondLevelLimit());
    if((complexityLevelLimit == null) || (complexityLevelLimit.toString().isEmpty() || complexityLevelLimit.toString().equalsIgnoreCase("null"))){
      response.put("complexitySecondLevelLimit", "25000");
    }
    else{
      response.put("complexitySecondLevelLimit", complexityLevelLimit.toString());
    }
    return response;
  }

  @POST
  @Produces({"application/json"})
  @Path("/addGroup/{groupName}")
  public Response addGroup(@PathParam("groupName") String groupName)
  {
    if(!toolsHelper.isConfluenceAdministrator()){
      return toolsHelper.permissionViolation();
    }
    Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityReportsGroups());
    if((groups != null) && (!groups.toString().isEmpty()))
    {
      // No check for an existing entry, so adding "admins" twice stores "admins@@@admins";
      // removeGroup later drops both.
      toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityReportsGroups(), groups.toString() + "@@@" + groupName);
    }
    else
    {
      // With no setting or an empty one the name becomes the whole list, so no leading separator
      // is written.
      toolsHelper.setBandanaObjectByType(toolsHelper.getComplexityReportsGroups(), groupName);
    }
    return Response.ok().build();
  }
  @GET
  @Produces({"application/json;charset=UTF-8"})
  @Path("/content/{contentId}")
  public Response getSimpleReport(@PathParam("contentId") long contentId, @QueryParam("showDetails") boolean showDetails, @QueryParam("showContent") boolean showContent)
  {
    // Only the license is checked here; any caller may get the rating, while tags, configuration
    // and content are added only for administrators asking with showDetails.
    if (!toolsHelper.isLicenseIsValid())
    {
      return toolsHelper.licenseIsInvalid();
    }
    Page page = null;
    BlogPost blogPost = null;
    // The page lookup is tried first and a blog post only when no page has this id; each lookup is
    // made twice, once to test and once to keep the result.
    if(this.toolsHelper.getPageFromPageDao(contentId) != null){
      page = this.toolsHelper.getPageFromPageDao(contentId);
    }
    else if(this.toolsHelper.getBlogPostFromPageDao(contentId) != null){
      blogPost = this.toolsHelper.getBlogPostFromPageDao(contentId);
    }
    else{
      return toolsHelper.contentIdNotExist(contentId);
    }
    String contentStorageFormat = "";
    if(page != null){
      contentStorageFormat = page.getBodyAsString();
    }
    else{
      contentStorageFormat = blogPost.getBodyAsString();
    }
    Map<String, Object> response = new HashMap<>();
    response.put("contentType", page != null ? "page" : "blogPost");
    try{
      long contentComplexityAllTags = 0L;
      Document document = this.toolsHelper.getStorageDocument(contentStorageFormat);
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty("omit-xml-declaration", "yes");
      transformer.setOutputProperty("indent", "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
      HashMap<String, Long> tags = new HashMap<>();
      // Lists every element in document order, the wrapper root included; for a body of
      // <p><strong>x</strong></p> it yields three elements, so "all" is 2 and the loop counts p
      // and strong once each.
      NodeList nodeList = document.getElementsByTagName("*");
      // the storage-format wrapper element is not counted
      contentComplexityAllTags = nodeList.getLength() - 1;
      tags.put("all", contentComplexityAllTags);
      for(int i = 0; i < nodeList.getLength(); i++){
        String nodeName =  nodeList.item(i).getNodeName();
        long size = tags.get(nodeName) == null ? 1L : tags.get(nodeName) + 1L;
        tags.put(nodeName, size);
      }
      // The loop also counted the wrapper; removing its entry leaves only tags from the content
      // itself.
      tags.remove("storage-format");
      boolean excessiveNestedTagsEnabled = false;
      boolean hasExcessiveNestedTags = false;
      // The nested-span scan runs only when the stored flag is "true" ignoring case; otherwise
      // both flags stay false and cannot raise the badge.
      Object excessiveNestedTags = toolsHelper.getBandanaObjectByType(toolsHelper.getComplexityExcessiveNestedTags());
      if((excessiveNestedTags != null) && (excessiveNestedTags.toString() != null)){
        if(excessiveNestedTags.toString().equalsIgnoreCase("true")){
          excessiveNestedTagsEnabled = true;
          hasExcessiveNestedTags = hasExcessiveNestedTags(contentStorageFormat);
        }
      }
      Map<String, Object> configuration = addComplexityConfiguration(new HashMap<>());
      // Details need both the query flag and administrator rights; a non-administrator gets at
      // most contentType, status and badge even with showDetails set.
      if ((showDetails) && (this.toolsHelper.isConfluenceAdministrator())){
        response.put("tags", tags);
        response.put("configuration", configuration);
        response.put("excessiveNestedTags", excessiveNestedTagsEnabled);
        response.put("hasExcessiveNestedTags", hasExcessiveNestedTags);
        if (showContent){
          response.put("storageFormat", contentStorageFormat);
        }
      }
      // Set before the limits are parsed: a non-numeric stored limit makes Long.parseLong throw,
      // the catch turns this into "error" and no badge is added, though detail entries already put
      // stay.
      response.put("status", "done");
      long complexityThirdLevelLimit = Long.parseLong(configuration.get("complexityThirdLevelLimit") + "");
      long complexitySecondLevelLimit = Long.parseLong(configuration.get("complexitySecondLevelLimit") + "");
      String badgeSpanStart = "<span id=\"extender-content-complexity\" class=\"aui-lozenge aui-lozenge-";
      String badgeSpanEnd =  "\" style=\"cursor: default;\" extender-tooltip=\"";
      // The three checks run in order and a later put overwrites the badge. With the default
      // limits, 8000 tags gives Optimal, 12000 gives High and 30000 gives Extreme, and a positive
      // nested-span check gives Extreme at any count. In each message "@@br@@" becomes <br> and
      // double quotes become &#34; so the text stays inside the quoted tooltip attribute.
      if (contentComplexityAllTags <= complexityThirdLevelLimit){
        response.put("badge", badgeSpanStart + "success" + badgeSpanEnd + configuration.get("complexityThirdLevelMessage").toString().replaceAll("@@br@@", "<br>").replaceAll("\"", "&#34;") + "\">Optimal</span>");
      }
      if ((contentComplexityAllTags > complexityThirdLevelLimit) && (contentComplexityAllTags <= complexitySecondLevelLimit)) {
        response.put("badge", badgeSpanStart + "moved" + badgeSpanEnd + configuration.get("complexitySecondLevelMessage").toString().replaceAll("@@br@@", "<br>").replaceAll("\"", "&#34;") + "\">High</span>");
      }
      if (((excessiveNestedTagsEnabled) && (hasExcessiveNestedTags)) || (contentComplexityAllTags > complexitySecondLevelLimit))
      {
        response.put("badge", badgeSpanStart + "removed" + badgeSpanEnd + configuration.get("complexityFirstLevelMessage").toString().replaceAll("@@br@@", "<br>").replaceAll("\"", "&#34;") + "\">Extreme</span>");
      }
    }
    catch (Exception ex)
    {
      // Any failure still returns HTTP 200, so callers must read status; the stack trace is logged
      // only at debug level.
      response.put("status", "error");
      if (log.isDebugEnabled()) {
        log.debug("Exception: " + ExceptionUtils.getStackTrace(ex));
      }
    }
    return Response.ok(response).build();
  }

  // keeps only lowercase letters, digits and markup characters
  private static String safeChar(String input){
    // Uppercase letters are not listed, so the caller lowercases first to keep tag names in any
    // case.
    char[] allowed = "0123456789abcdefghijklmnopqrstuvwxyz='\"-_<>/\\".toCharArray();
    char[] charArray = input.toCharArray();
    StringBuilder result = new StringBuilder();
    // Whitespace and newlines are dropped along with any other unlisted character, so "</span>\n
    // </span>" becomes "</span></span>" and closing tags separated only by spacing count as
    // adjacent.
    for (char c : charArray) {
      for(char allowedChar : allowed){
        if(c == allowedChar){
          result.append(allowedChar);
        }
      }
    }
    return result.toString();
  }

  // true when six span closing tags follow each other directly
  private boolean hasExcessiveNestedTags(String contentStorageFormat)
  {
    // Pattern.matches needs the whole string to match, hence the leading and trailing ".*"; since
    // "." does not match line terminators, safeChar removing them lets the pattern cover content
    // that spanned many lines.
    return Pattern.matches(".*<\\/span><\\/span><\\/span><\\/span><\\/span><\\/span>.*", safeChar(contentStorageFormat.toLowerCase()));
  }
}
