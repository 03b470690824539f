// The stand-in host's space sidebar links over the model; URLs point to the linked content the way the host's pages do.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.ia.DisplayableSidebarLink;
import com.atlassian.confluence.plugins.ia.SidebarLinkCategory;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.PersonalInformation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class InMemorySidebarLinks implements SidebarLinkService {
    private final Model model;

    public InMemorySidebarLinks(Model model) {
        this.model = model;
    }

    @Override
    public DisplayableSidebarLink create(String spaceKey, String resourceType, Long resourceId, String customTitle, String url) {
        return create(spaceKey, resourceType, resourceId, customTitle, url, null);
    }

    /** Throws IllegalArgumentException when the space or the linked content does not exist. */
    @Override
    public DisplayableSidebarLink create(String spaceKey, String resourceType, Long resourceId, String customTitle, String url, String styleClass) {
        Object resource = "space".equals(resourceType) ? model.spaces.get(resourceId) : model.contents.get(resourceId);
        String title;
        String style;
        if ("page".equals(resourceType) && resource instanceof AbstractPage page) {
            title = page.getTitle();
            style = "pinned_page";
            url = page instanceof Page ? "/display/" + page.getSpaceKey() + "/" + encode(page.getTitle()) : "/pages/viewpage.action?pageId=" + page.getId();
        } else if ("attachment".equals(resourceType) && resource instanceof Attachment attachment) {
            ContentEntityObject container = attachment.getContainer();
            title = attachment.getFileName();
            style = "pinned_attachment";
            url = "/pages/viewpage.action?pageId=" + container.getId() + "&preview=%2F" + container.getId() + "%2F" + attachment.getId() + "%2F" + encode(attachment.getFileName());
        } else if ("space".equals(resourceType) && resource instanceof Space space) {
            title = space.getName();
            style = "pinned_space";
            url = "/display/" + space.getKey();
        } else if ("userinfo".equals(resourceType) && resource instanceof PersonalInformation information) {
            title = information.getUser().getFullName();
            style = "pinned_profile";
            url = "/display/~" + information.getUser().getName();
        } else {
            throw new IllegalArgumentException("no " + resourceType + " with id " + resourceId);
        }
        if (styleClass != null && !styleClass.isEmpty()) style += " " + styleClass;
        return add(spaceKey, customTitle == null || customTitle.isEmpty() ? title : customTitle, url, style);
    }

    @Override
    public DisplayableSidebarLink create(String spaceKey, Long pageId, String customTitle, String url) {
        return add(spaceKey, customTitle, url, "external_link");
    }

    private DisplayableSidebarLink add(String spaceKey, String title, String url, String style) {
        Space space = model.space(spaceKey);
        if (space == null) throw new IllegalArgumentException("no space with key " + spaceKey);
        DisplayableSidebarLink link = new DisplayableSidebarLink(model.nextId(), title, url, style);
        model.sidebarLinks.computeIfAbsent(space.getId(), id -> new CopyOnWriteArrayList<>()).add(link);
        return link;
    }

    @Override
    public List<DisplayableSidebarLink> getLinksForSpace(SidebarLinkCategory category, String spaceKey, boolean includeHidden) {
        Space space = model.space(spaceKey);
        return new ArrayList<>(space == null ? List.of() : model.sidebarLinks.getOrDefault(space.getId(), List.of()));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
