/*
 * Drives space export and import through the REST endpoints and checks their background tasks: a
 * start call answers a task id, a second call while the first runs answers "waiting" with the same
 * id, and poll reads the task until it is complete. exportDeleteAndImport exports synchronously,
 * copies the zip from the home temp folder into restore, removes the space and its content from
 * the Model and imports the copy, so the tests can compare the restored pages. Other tests cover
 * task lookup by id and owner, rejected zip files and paths, and the administrator-only rule.
 */
package com.telberia.confluence.plugins.restextender.space.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.telberia.confluence.plugins.restextender.HostTestBase;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HostConfig;
import standin.Model;
import standin.SpaceBackups;

/** Space export and import: background tasks, the zip round trip and the rules around them. */
class SpaceBackupTest extends HostTestBase {

    /**
     * Exports are written to the temp folder under this home, and imports are read from its
     * restore folder.
     */
    private static Path home() {
        return host.component(HostConfig.class).home().toPath();
    }

    /** Polls the task until it is complete and answers its last status. */
    private static JSONObject poll(String path, String user) throws InterruptedException {
        // Polling gives up after 200 tries of 50 ms each, about ten seconds plus request time, and
        // then fails the test naming the task path.
        for (int i = 0; i < 200; i++) {
            JSONObject task = get(path, user).json();
            if (task.getBoolean("isComplete")) return task;
            Thread.sleep(50);
        }
        throw new AssertionError("task did not complete: " + path);
    }

    @Test
    void exportInTheBackgroundEndsWithItsDownloadPath() throws Exception {
        license();
        JSONObject started;
        // While this block runs the DS export stays in progress, so the CT request is queued
        // behind it and answers "waiting" with the running task's id rather than a new one.
        synchronized (host.component(SpaceBackups.class)) { // holds the export running
            started = post(REST + "/export/space/DS", "admin", "{\"exportType\":\"xml\"}").json();
            assertEquals("in progress", started.getString("status"));
            JSONObject second = post(REST + "/export/space/CT", "admin", "{\"exportType\":\"xml\"}").json();
            assertEquals("waiting", second.getString("status"));
            assertEquals(started.getString("taskId"), second.getString("taskId"));
        }

        // Polling has to follow the synchronized block; inside it the export cannot finish and
        // poll would run out of tries.
        JSONObject task = poll(REST + "/export/task/" + started.getString("taskId"), "admin");
        assertTrue(task.getBoolean("isSuccessful"));
        String fileName = task.getString("fileName");
        // The file name is Confluence-space-export- followed by digits, the download path points
        // at that name under /download/temp/, and the file itself exists in the home temp folder.
        assertTrue(fileName.matches("Confluence-space-export-\\d+\\.zip"), fileName);
        assertEquals("/download/temp/" + fileName, task.getString("downloadPath"));
        assertTrue(Files.isRegularFile(home().resolve("temp").resolve(fileName)));
    }

    /** Exports the space, deletes it from the model, imports the export and answers the restored space's pages. */
    private static List<Page> exportDeleteAndImport(String key) throws Exception {
        // With synchronous set to true the export answers "done" in the reply itself, with no task
        // to poll.
        JSONObject export = post(REST + "/export/space/" + key, "admin", "{\"exportType\":\"xml\",\"synchronous\":true}").json();
        assertEquals("done", export.getString("status"));
        String fileName = Path.of(export.getString("downloadPath")).getFileName().toString();
        // Import reads a file by name from the restore folder only, so the exported zip is copied
        // there from temp.
        Files.copy(home().resolve("temp").resolve(fileName), home().resolve("restore").resolve(fileName));

        Model model = host.component(Model.class);
        Space old = model.space(key);
        // Content is removed by identity before the space: the space's description object and
        // every page whose space is the old space object, then the space itself, so the import has
        // to create the space again.
        model.contents.values().removeIf(c -> c == old.getDescription() || c instanceof AbstractPage && ((AbstractPage) c).getSpace() == old);
        model.spaces.remove(old.getId());

        JSONObject started;
        synchronized (host.component(SpaceBackups.class)) { // holds the import running
            started = post(REST + "/import/file", "admin", "{\"fileName\":\"" + fileName + "\"}").json();
            assertEquals("in progress", started.getString("status"));
            JSONObject second = post(REST + "/import/file", "admin", "{\"fileName\":\"" + fileName + "\"}").json();
            assertEquals("waiting", second.getString("status"));
            assertEquals(started.getString("taskId"), second.getString("taskId"));
        }
        JSONObject task = poll(REST + "/import/task/" + started.getString("taskId"), "admin");
        assertTrue(task.getBoolean("isSuccessful"), task.toString());
        // The space is looked up again by key, which finds the restored space rather than the
        // removed old object.
        return model.pages(model.space(key));
    }

    @Test
    void importOfAnExportRestoresTheDeletedSpaceAndItsPages() throws Exception {
        license();
        List<Page> pages = exportDeleteAndImport("DS");
        assertEquals("Demonstration Space", host.component(Model.class).space("DS").getName());
        Page home = pages.stream().filter(p -> p.getTitle().equals("Home")).findFirst().orElseThrow();
        assertEquals("<p>Welcome to the demonstration space.</p>", home.getBodyAsString());
        // The hierarchy survives the round trip: Home has exactly one child with its own title and
        // body, and the space holds two pages in all.
        assertEquals(1, home.getChildren().size());
        assertEquals("First child", home.getChildren().get(0).getTitle());
        assertEquals("<p>A child page.</p>", home.getChildren().get(0).getBodyAsString());
        assertEquals(2, pages.size());
    }

    @Test
    void importKeepsTheExportedOrderOfSiblings() throws Exception {
        license();
        Page home = exportDeleteAndImport("CT").stream().filter(p -> p.getTitle().equals("CT Home")).findFirst().orElseThrow();
        // Siblings must come back in the exported order; this expected list is not alphabetical,
        // so a sorted import would fail it.
        assertEquals(List.of("Tree Root", "Edit Me", "Move Me", "Files"), home.getChildren().stream().map(Page::getTitle).toList());
    }

    @Test
    void tasksAreFoundOnlyByIdAndForTheUserWhoStartedThem() throws Exception {
        license();
        assertEquals("task id 'nope' not found", get(REST + "/export/task/nope", "admin").json().getString("message"));
        assertEquals("task id 'nope' not found", get(REST + "/import/task/nope", "admin").json().getString("message"));

        // An html export is started without waiting; admin, who started it, can read its task,
        // while user is told the id is not found, the same answer as for an unknown id.
        String taskId = post(REST + "/export/space/DS", "admin", "{\"exportType\":\"html\"}").json().getString("taskId");
        assertNotNull(get(REST + "/export/task/" + taskId, "admin").json().optString("name", null));
        assertEquals("task id '" + taskId + "' not found", get(REST + "/export/task/" + taskId, "user").json().getString("message"));
        // Waits for the export to finish before the test ends.
        poll(REST + "/export/task/" + taskId, "admin");
    }

    @Test
    void importRefusesMissingAndBadZips() throws Exception {
        license();
        Path restore = home().resolve("restore");
        // Three bad inputs follow: a name with no file, a file that is not a zip, and a valid zip
        // without export contents, each answered with its own message.
        Files.writeString(restore.resolve("garbage.zip"), "not a zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(restore.resolve("other.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("no export here".getBytes());
        }

        JSONObject missing = post(REST + "/import/file", "admin", "{\"fileName\":\"missing.zip\"}").json();
        assertEquals("restore file does not exist: missing.zip", missing.getString("message"));
        // A missing file also answers with status canceled besides the message.
        assertEquals("canceled", missing.getString("status"));
        assertEquals("import export exception: garbage.zip",
                post(REST + "/import/file", "admin", "{\"fileName\":\"garbage.zip\"}").json().getString("message"));
        assertEquals("unexpected import zip file contents: other.zip",
                post(REST + "/import/file", "admin", "{\"fileName\":\"other.zip\"}").json().getString("message"));
        Files.writeString(home().resolve("outside.zip"), "not a zip");
        // A name that climbs out of restore with ../ is refused with a general load error, even
        // though outside.zip exists in the home folder.
        assertEquals("error loading restore file", post(REST + "/import/file", "admin", "{\"fileName\":\"../outside.zip\"}").json().getString("message"));
    }

    @Test
    void nonAdministratorsAreRefused() {
        license();
        // Export, import and the import task lookup refuse a non-administrator with permission
        // violation even when the file name or task id would not be found.
        assertEquals("permission violation", post(REST + "/export/space/DS", "user", "{\"exportType\":\"xml\"}").json().getString("message"));
        assertEquals("permission violation", post(REST + "/import/file", "user", "{\"fileName\":\"x.zip\"}").json().getString("message"));
        assertEquals("permission violation", get(REST + "/import/task/nope", "user").json().getString("message"));
    }
}
