// Loads the stand-in host's model from a seed JSON file (format in the README).
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Seed {
    private Seed() {
    }

    /** The seed at the path, or the default seed shipped with the stand-in when the path is null. */
    public static Model load(String path) throws IOException {
        String json;
        if (path == null) {
            try (InputStream in = Seed.class.getClassLoader().getResourceAsStream("standin-seed.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            json = Files.readString(Path.of(path));
        }
        return read(new JSONObject(json));
    }

    static Model read(JSONObject seed) {
        Model model = new Model();
        JSONObject settings = seed.optJSONObject("settings", new JSONObject());
        model.globalSettings.setBaseUrl(settings.optString("baseUrl", "http://127.0.0.1:8090"));
        model.globalSettings.setDefaultUsersGroup(settings.optString("defaultUsersGroup", "confluence-users"));
        model.globalSettings.setExternalUserManagement(settings.optBoolean("externalUserManagement", false));
        JSONObject bootstrap = seed.optJSONObject("bootstrapProperties", new JSONObject());
        for (String key : bootstrap.keySet()) model.bootstrapProperties.put(key, bootstrap.getString(key));
        JSONObject pluginSettings = seed.optJSONObject("pluginSettings", new JSONObject());
        for (String key : pluginSettings.keySet()) model.settings.put(key, pluginSettings.getString(key));

        for (Object group : seed.optJSONArray("groups", new JSONArray())) {
            model.groups.put(group.toString(), new ConcurrentSkipListSet<>());
        }
        for (JSONObject user : objects(seed, "users")) {
            String name = user.getString("name");
            Model.UserRecord record = new Model.UserRecord(new ConfluenceUserImpl(name, user.optString("fullName", name), user.optString("email", name + "@example.com")));
            record.password = user.optString("password", null);
            record.active = user.optBoolean("active", true);
            record.created = date(user, "created");
            record.updated = record.created;
            model.users.put(name.toLowerCase(), record);
            for (Object group : user.optJSONArray("groups", new JSONArray())) {
                model.groups.computeIfAbsent(group.toString(), g -> new ConcurrentSkipListSet<>()).add(name.toLowerCase());
            }
        }
        for (JSONObject permission : objects(seed, "globalPermissions")) {
            model.globalPermissions.add(permission(model, permission, null));
        }
        for (Object userName : seed.optJSONArray("totpEnrolments", new JSONArray())) {
            model.totpEnrolments.add(model.user(userName.toString()).getKey().getStringValue());
        }
        for (JSONObject template : objects(seed, "globalTemplates")) {
            model.globalTemplates.add(template(model, template));
        }
        for (JSONObject json : objects(seed, "spaces")) {
            space(model, json);
        }
        return model;
    }

    private static void space(Model model, JSONObject json) {
        Space space = new Space();
        space.setKey(json.getString("key"));
        space.setName(json.optString("name", json.getString("key")));
        space.setSpaceType(SpaceType.getSpaceType(json.optString("type", "global")));
        space.setSpaceStatus("archived".equalsIgnoreCase(json.optString("status")) ? SpaceStatus.ARCHIVED : SpaceStatus.CURRENT);
        space.setCreator(model.user(json.optString("creator", null)));
        space.setCreationDate(date(json, "created"));
        space.setLastModificationDate(space.getCreationDate());
        model.addSpace(space);
        space.getDescription().setBodyAsString(json.optString("description", ""));
        model.add(space.getDescription());
        for (JSONObject permission : objects(json, "permissions")) {
            space.getPermissions().add(permission(model, permission, space));
        }
        for (Object label : json.optJSONArray("labels", new JSONArray())) {
            model.spaceLabels.computeIfAbsent(space.getId(), id -> new java.util.concurrent.CopyOnWriteArrayList<>())
                    .add(new Label(model.nextId(), label.toString()));
        }
        for (JSONObject template : objects(json, "templates")) {
            space.addPageTemplate(template(model, template));
        }
        for (JSONObject page : objects(json, "pages")) {
            page(model, space, page, null);
        }
        for (JSONObject blogPost : objects(json, "blogPosts")) {
            content(model, space, new BlogPost(), blogPost);
        }
    }

    private static void page(Model model, Space space, JSONObject json, Page parent) {
        Page page = new Page();
        page.setPosition(json.has("position") ? json.getInt("position") : null);
        content(model, space, page, json);
        if (parent != null) {
            page.setParent(parent);
            parent.addChild(page);
        }
        for (JSONObject child : objects(json, "children")) {
            page(model, space, child, page);
        }
    }

    private static void content(Model model, Space space, AbstractPage content, JSONObject json) {
        content.setSpace(space);
        content.setTitle(json.getString("title"));
        content.setCreator(model.user(json.optString("creator", null)));
        content.setLastModifier(content.getCreator());
        content.setCreationDate(date(json, "created"));
        content.setLastModificationDate(content.getCreationDate());
        model.add(content);
        for (Object oldBody : json.optJSONArray("versions", new JSONArray())) {
            content.setBodyAsString(oldBody.toString());
            InMemoryPageManager.newVersion(content, c -> { });
        }
        content.setBodyAsString(json.optString("body", ""));
        if (json.optBoolean("trashed", false)) {
            content.setContentStatus("deleted");
            content.getProperties().setStringProperty("deleted-by", model.user(json.optString("deletedBy", json.optString("creator"))).getKey().getStringValue());
            content.getProperties().setLongProperty("trash-date", content.getCreationDate().getTime());
        }
        for (Object label : json.optJSONArray("labels", new JSONArray())) {
            content.getLabels().add(new Label(model.nextId(), label.toString()));
        }
        for (Object text : json.optJSONArray("comments", new JSONArray())) {
            Comment comment = new Comment();
            comment.setBodyAsString(text.toString());
            comment.setCreator(content.getCreator());
            content.getComments().add(model.add(comment));
        }
        for (Object watcher : json.optJSONArray("watchers", new JSONArray())) {
            model.watchers.computeIfAbsent(content.getId(), id -> new java.util.concurrent.CopyOnWriteArraySet<>()).add(model.user(watcher.toString()).getKey());
        }
        for (JSONObject restriction : objects(json, "restrictions")) {
            String type = restriction.getString("type");
            ContentPermissionSet set = null;
            for (ContentPermissionSet existing : content.getContentPermissionSets()) {
                if (existing.getType().equals(type)) set = existing;
            }
            if (set == null) {
                set = new ContentPermissionSet(type, content);
                content.getContentPermissionSets().add(set);
            }
            set.addContentPermission(restriction.has("group")
                    ? ContentPermission.createGroupPermission(type, restriction.getString("group"))
                    : ContentPermission.createUserPermission(type, model.user(restriction.getString("user"))));
        }
        for (JSONObject attachment : objects(json, "attachments")) {
            attachment(model, content, attachment);
        }
    }

    /** Each entry of "versions" is one version of the file, oldest first. */
    private static void attachment(Model model, ContentEntityObject container, JSONObject json) {
        JSONArray versions = json.optJSONArray("versions", new JSONArray().put(new JSONObject()));
        Attachment latest = null;
        java.util.List<Attachment> older = new java.util.ArrayList<>();
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            Attachment attachment = new Attachment();
            attachment.setFileName(json.getString("fileName"));
            attachment.setMediaType(json.optString("mediaType", "application/octet-stream"));
            attachment.setVersion(i + 1);
            attachment.setVersionComment(version.optString("comment", ""));
            byte[] data = version.optString("content", "content of " + json.getString("fileName") + " v" + (i + 1)).getBytes(StandardCharsets.UTF_8);
            attachment.setData(data);
            attachment.setFileSize(data.length);
            attachment.setCreator(model.user(version.optString("creator", json.optString("creator", null))));
            container.addAttachment(model.add(attachment));
            if (latest != null) older.add(latest);
            latest = attachment;
        }
        for (Attachment attachment : older) attachment.setLatestVersion(latest);
    }

    private static PageTemplate template(Model model, JSONObject json) {
        PageTemplate template = new PageTemplate();
        template.setId(model.nextId());
        template.setName(json.getString("name"));
        template.setDescription(json.optString("description", ""));
        template.setContent(json.optString("content", ""));
        return template;
    }

    private static SpacePermission permission(Model model, JSONObject json, Space space) {
        String type = json.getString("type");
        if (json.has("group")) return SpacePermission.createGroupSpacePermission(type, space, json.getString("group"));
        if (json.has("user")) return SpacePermission.createUserSpacePermission(type, space, model.user(json.getString("user")));
        return SpacePermission.createAnonymousSpacePermission(type, space);
    }

    private static Date date(JSONObject json, String key) {
        if (!json.has(key)) return new Date();
        return Date.from(LocalDate.parse(json.getString(key)).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Iterable<JSONObject> objects(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key, new JSONArray());
        java.util.List<JSONObject> objects = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) objects.add(array.getJSONObject(i));
        return objects;
    }
}
