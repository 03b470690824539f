/*
 * REST endpoint that lets a Confluence administrator email the administrators of one space.
 * sendMessage checks the license and the caller's admin rights through ToolsHelper, then reads the
 * message fields from a JSON body and wraps the message in the ToolsHelper mail template. It
 * collects users who hold SETSPACEPERMISSIONS directly or through a group, then sends one HTML
 * email to their addresses over the default SMTP server. Each normal path returns HTTP 200 with a
 * JSON map holding a status and a message.
 */
package com.telberia.confluence.plugins.restextender.contactForm;

import com.atlassian.confluence.mail.ConfluenceMailServerManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/contactForm")
public class ContactFormApi {
    private static final Logger log = LoggerFactory.getLogger(ContactFormApi.class);
    private final ToolsHelper toolsHelper;
    private final UserAccessor userAccessor;

    @Inject
    public ContactFormApi(@ConfluenceImport UserAccessor userAccessor, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.userAccessor = userAccessor;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("sendMessage")
    public Response sendMessage(String jsonString, @Context HttpServletRequest request) {
        // The license is checked before permissions, so an invalid license gets the
        // licenseIsInvalid response even when the caller is an administrator.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();

        // getString and getBoolean throw if a key is missing, so the body must carry message,
        // spaceKeys, replyTo, title, skipConfluenceAdmins and useBCC.
        JSONObject jsonObject = new JSONObject(jsonString);
        // Placeholders sent by the client become markup again, e.g. "Hi@@br@@all" becomes
        // "Hi<br>all" and @@quot@@ becomes a double quote.
        String message = jsonObject.getString("message").replace("@@quot@@", "\"").replace("@@br@@", "<br>");
        String spaceKeys = jsonObject.getString("spaceKeys");
        String replyTo = jsonObject.getString("replyTo");
        String title = jsonObject.getString("title");

        boolean skipConfluenceAdmins = jsonObject.getBoolean("skipConfluenceAdmins");
        boolean useBCC = jsonObject.getBoolean("useBCC");

        if (log.isDebugEnabled()) log.debug("message IN " + message);

        // The template's @@CONTENT@@ marker is replaced by the message, so the final body is the
        // whole template with the message inside it.
        message = toolsHelper.getMailBody().replace("@@CONTENT@@", message);

        if (log.isDebugEnabled()) {
            log.debug("message OUT " + toolsHelper.getMailBody().replace("@@CONTENT@@", message));
            log.debug("spaceKeys " + spaceKeys);
            log.debug("title " + title);
            log.debug("skipConfluenceAdmins " + skipConfluenceAdmins);
            log.debug("useBCC " + useBCC);
            log.debug("replyTo " + replyTo);
        }

        // spaceKeys is resolved as a single key, and an unknown key yields status "error" with
        // HTTP 200.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKeys);
        if (space == null) {
            response.put("status", "error");
            response.put("message", "space '" + spaceKeys + "' not found");
            return Response.ok(response).build();
        }

        List<ConfluenceUser> spaceAdmins = new ArrayList<>();
        String spaceAdminEmails = "";
        String groupName;
        ConfluenceUser confluenceUser;

        // Only entries of type SETSPACEPERMISSIONS count, and the type is compared
        // case-insensitively.
        for (SpacePermission spacePermission : space.getPermissions()) {
            if (spacePermission.getType().equalsIgnoreCase("SETSPACEPERMISSIONS")) {
                if (spacePermission.isGroupPermission() && spacePermission.getGroup() != null) {

                    groupName = spacePermission.getGroup();
                    // A group grant expands to each member of the group, and deactivated members
                    // are skipped.
                    for (String userName : userAccessor.getMemberNamesAsList(userAccessor.getGroup(groupName))) {
                        if (toolsHelper.userIsDeactivated(userName)) continue;
                        confluenceUser = toolsHelper.getConfluenceUserByName(userName);

                        // skipConfluenceAdmins picks which of the two ifs can match: when true,
                        // Confluence administrators are left out, and when false everyone
                        // qualifies. Both ifs require a non-empty email and use contains so that a
                        // user reached through several groups, or through a group and a direct
                        // grant, is added once.
                        if (skipConfluenceAdmins && !toolsHelper.isConfluenceAdministrator(userName)
                                && !spaceAdmins.contains(confluenceUser)
                                && confluenceUser.getEmail() != null && !confluenceUser.getEmail().isEmpty()
                        ) {
                            spaceAdmins.add(confluenceUser);
                        }

                        if (!skipConfluenceAdmins && !spaceAdmins.contains(confluenceUser)
                                && confluenceUser.getEmail() != null && !confluenceUser.getEmail().isEmpty()) {
                            spaceAdmins.add(confluenceUser);
                        }
                    }
                } else if (spacePermission.isUserPermission() && spacePermission.getUserSubject() != null) {

                    // A direct user grant gets the same admin, duplicate and email filtering as
                    // group members, but no deactivation check.
                    confluenceUser = spacePermission.getUserSubject();
                    if (skipConfluenceAdmins && !toolsHelper.isConfluenceAdministrator(confluenceUser.getName())
                            && !spaceAdmins.contains(confluenceUser)
                            && confluenceUser.getEmail() != null && !confluenceUser.getEmail().isEmpty()) {
                        spaceAdmins.add(confluenceUser);
                    }
                    if (!skipConfluenceAdmins && !spaceAdmins.contains(confluenceUser)
                            && confluenceUser.getEmail() != null && !confluenceUser.getEmail().isEmpty()) {
                        spaceAdmins.add(confluenceUser);
                    }
                }
            }
        }

        // Addresses are joined with commas and no spaces, e.g. a@x and b@y give "a@x,b@y".
        for (ConfluenceUser admin : spaceAdmins) {
            if (!spaceAdminEmails.isEmpty()) spaceAdminEmails = spaceAdminEmails + ",";
            spaceAdminEmails = spaceAdminEmails + admin.getEmail();
        }

        // The joined list goes back to the caller even when no mail is sent.
        response.put("spaceAdminEmails", spaceAdminEmails);

        ConfluenceMailServerManager confluenceMailServerManager = ComponentLocator.getComponent(ConfluenceMailServerManager.class);
        SMTPMailServer smtpMailServer = confluenceMailServerManager.getDefaultSMTPMailServer();
        // Sending needs both a default SMTP server and at least one address; otherwise status is
        // "warning" and the message names which one was missing.
        if (smtpMailServer != null && !spaceAdminEmails.isEmpty()) {
            String to = "";
            String bcc = "";
            // With useBCC every address goes to BCC and To stays empty, so recipients don't see
            // each other; otherwise all of them are in To.
            if (useBCC) {
                bcc = spaceAdminEmails;
            } else {
                to = spaceAdminEmails;
            }

            Email mail = new Email(to, "", bcc);
            mail.setBody(message);
            mail.setSubject(title);
            mail.setMimeType("text/html;charset=utf-8");
            // replyTo is used only when it is non-empty and passes isValidEmail; otherwise the
            // mail goes out without a Reply-To.
            if (!replyTo.isEmpty() && toolsHelper.isValidEmail(replyTo)) {
                mail.setReplyTo(replyTo);
            }
            String mailMessage = "The email has been sent";
            // The context class loader is switched to SMTPMailServer's loader just for send and
            // put back afterwards, so class lookups made by the mail code during sending use that
            // loader.
            ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
            try {
                smtpMailServer.send(mail);
                response.put("status", "success");
            } catch (MailException ex) {
                response.put("status", "error");
                mailMessage = "Error while sending email - " + ex.getMessage();
            }
            Thread.currentThread().setContextClassLoader(threadClassLoader);
            response.put("message", mailMessage);
        } else {
            response.put("status", "warning");
            if (smtpMailServer == null) {
                response.put("message", "The email was not sent, the mail server is not configured");
            } else {
                response.put("message", "The email was not sent, no email addresses found for the selected criteria");
            }
        }


        return Response.ok(response).build();
    }
}
