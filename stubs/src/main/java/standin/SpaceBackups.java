// The stand-in host's space export and import over the model, in a zip of its own plain format:
// the export descriptor (properties) and space.json (key, name, page tree with titles, bodies and positions).
package standin;

import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SpaceBackups implements ImportExportManager, GateKeeper {
    private static final String SPACE_ENTRY = "space.json";
    private final Model model;
    private final HostConfig config;

    public SpaceBackups(Model model, HostConfig config) {
        this.model = model;
        this.config = config;
    }

    /** Writes <home>/temp/Confluence-space-export-<n>.zip with the first unused n. */
    @Override
    public synchronized File exportSpace(DefaultExportContext context) throws ImportExportException {
        Space space = model.space(context.getSpaceKey());
        if (space == null) throw new ImportExportException("space " + context.getSpaceKey() + " does not exist", null);
        File folder = new File(config.home(), "temp");
        folder.mkdirs();
        int n = 1;
        while (new File(folder, "Confluence-space-export-" + n + ".zip").exists()) n++;
        File zip = new File(folder, "Confluence-space-export-" + n + ".zip");
        Properties descriptor = new Properties();
        descriptor.setProperty("spaceKey", space.getKey());
        descriptor.setProperty("defaultUsersGroup", model.globalSettings.getDefaultUsersGroup());
        descriptor.setProperty("type", context.getType());
        List<Page> topLevel = model.pages(space);
        topLevel.removeIf(page -> page.getParent() != null);
        // Only each current page's title, body, position and children are written, so blog posts,
        // attachments, comments, labels and permissions are not in the zip, unlike a Confluence
        // space export, which carries them.
        JSONObject json = new JSONObject().put("key", space.getKey()).put("name", space.getName()).put("pages", pages(topLevel));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(ExportDescriptor.ENTRY));
            descriptor.store(out, null);
            out.putNextEntry(new ZipEntry(SPACE_ENTRY));
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ImportExportException("cannot write " + zip, e);
        }
        return zip;
    }

    private static JSONArray pages(List<Page> pages) {
        JSONArray array = new JSONArray();
        for (Page page : pages) {
            if (page.isCurrent()) {
                array.put(new JSONObject().put("title", page.getTitle()).put("body", page.getBodyAsString()).put("position", page.getPosition()).put("children", pages(page.getChildren())));
            }
        }
        return array;
    }

    /** Adds the space of the zip to the model, under the context's space key, created by the importing user. */
    @Override
    public synchronized void importSpace(DefaultImportContext context) throws ImportExportException {
        File file = new File(context.getWorkingFile());
        JSONObject json;
        // Only space.json is read; the export descriptor written beside it is not checked, unlike
        // a Confluence import, which reads the descriptor first.
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(SPACE_ENTRY);
            if (entry == null) throw new ImportExportException(file.getName() + " holds no " + SPACE_ENTRY, null);
            try (InputStream in = zip.getInputStream(entry)) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new ImportExportException("cannot read " + file.getName(), e);
        }
        String key = context.getSpaceKeyOfSpaceImport();
        if (model.space(key) != null) throw new ImportExportException("a space with key " + key + " already exists", null);
        Space space = new Space();
        space.setKey(key);
        space.setName(json.getString("name"));
        space.setCreator(context.getUser());
        model.addSpace(space);
        model.add(space.getDescription());
        addPages(json.getJSONArray("pages"), space, null, context.getUser());
        if (context.isDeleteWorkingFile()) file.delete();
    }

    private void addPages(JSONArray pages, Space space, Page parent, ConfluenceUser creator) {
        for (int i = 0; i < pages.length(); i++) {
            JSONObject json = pages.getJSONObject(i);
            Page page = new Page();
            page.setSpace(space);
            page.setTitle(json.getString("title"));
            page.setBodyAsString(json.getString("body"));
            page.setPosition(json.has("position") ? json.getInt("position") : null);
            page.setCreator(creator);
            page.setLastModifier(creator);
            model.addPage(page, parent);
            addPages(json.getJSONArray("children"), space, page, creator);
        }
    }
}
