/*
 * Exercises the plugin's log, file, picture, attachment, form-file, theme zip, DNS and native
 * event operations under Robolectric, after setup has launched the app and run init. Arguments are
 * built with the harness's array helper, and results are read through call and error. Expected
 * paths come from the folders the adapter reports, such as the attachments, temp attachments,
 * database and log folders, rather than from fixed strings. The zip helper writes archives whose
 * entries contain "content of " plus the entry name, so extracted files can be checked by their
 * content.
 */
package accenture.cas.ngm.com;

import static accenture.cas.ngm.com.AppHarness.array;
import static accenture.cas.ngm.com.AppHarness.call;
import static accenture.cas.ngm.com.AppHarness.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import accenture.cas.ngm.plugins.dba.AndroidEvent;
import accenture.cas.ngm.plugins.dba.NgmDBAdapter;
import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;
import accenture.cas.ngm.stubs.ShadowDBAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private MainActivity activity;
    private NgmDBAdapterPlugin plugin;

    @Before
    public void startApp() throws Exception {
        activity = AppHarness.launch().get();
        plugin = AppHarness.plugin(activity);
        // The init reply is not checked here, because these tests only need the plugin to be set
        // up.
        call(plugin, "init", new JSONArray().put("").put("no").put(""));
    }

    /**
     * Reads the whole file and decodes it as UTF-8, for comparing saved content with the expected
     * text.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the archive into the cache folder with the entry names exactly as given, including
     * names that contain "../", so path checks can be tested.
     */
    private File zip(String name, String... entries) throws Exception {
        File zip = new File(activity.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void tracedLinesAreLoadedTransferredAndCleared() throws Exception {
        // Logs a single line, which must then come back at TRACE level.
        call(plugin, "casTraceLog", array("order 42 saved"));
        JSONArray records = call(plugin, "loadLogFile", "TRACE").getJSONArray("results");
        assertEquals("order 42 saved", records.getJSONObject(0).getString("message"));
        // loadLogFile also accepts a JSON filter with a level; the TRACE line does not match
        // ERROR, so nothing is returned.
        assertEquals(0, call(plugin, "loadLogFile", "{\"level\":\"ERROR\"}").getJSONArray("results").length());
        assertEquals("true", call(plugin, "flushLogData", "x").getString("success"));

        // transferLogData writes the log to files/log.csv under the app's files folder and returns
        // that absolute path.
        String transferred = call(plugin, "transferLogData", "log.csv").getString("results");
        assertEquals(new File(activity.getFilesDir(), "files/log.csv").getAbsolutePath(), transferred);
        // Each exported line holds the level and the message separated by pipes.
        assertTrue(text(new File(transferred)).contains("|TRACE|order 42 saved"));

        // Settings forwarded as JSON come back from requestLogSettings together with the adapter's
        // log folder.
        call(plugin, "forwardLogSettings", "{\"level\":\"DEBUG\"}");
        JSONObject settings = call(plugin, "requestLogSettings", null).getJSONObject("results");
        assertEquals("DEBUG", settings.getString("level"));
        assertEquals(NgmDBAdapter.getLogFilePath(activity), settings.getString("logDirectory"));

        assertEquals("true", call(plugin, "clearLogs", null).getString("success"));
        // After clearLogs, even the empty filter, which matches any level, finds no records.
        assertEquals(0, call(plugin, "loadLogFile", "").getJSONArray("results").length());
    }

    @Test
    public void filesAreSavedLoadedCheckedAndDeleted() throws Exception {
        File note = new File(activity.getFilesDir(), "notes/a.txt");
        // saveFile takes the path, the content and a base64 flag, creates the missing notes
        // folder, and returns the path it wrote.
        assertEquals(note.getAbsolutePath(), call(plugin, "saveFile", array(note.getAbsolutePath(), "hello", false)).getString("results"));
        assertEquals("hello", call(plugin, "loadFile", array(note.getAbsolutePath())).getString("results"));
        File data = new File(activity.getFilesDir(), "notes/b.bin");
        // With the flag set to true, the content is decoded from base64, so the file holds the raw
        // bytes 0, 1 and 2.
        call(plugin, "saveFile", array(data.getAbsolutePath(), Base64.getEncoder().encodeToString(new byte[] { 0, 1, 2 }), true));
        assertEquals("[0, 1, 2]", Arrays.toString(Files.readAllBytes(data.toPath())));
        assertEquals("Cannot open the file", error(call(plugin, "loadFile", array("/nowhere/x.txt"))));

        assertEquals("true", call(plugin, "checkIfFileExists", array("file://" + note.getAbsolutePath())).getString("success"));
        assertEquals("true", call(plugin, "checkIfFileExists", array(note.getAbsolutePath())).getString("success"));
        assertEquals("false", call(plugin, "checkIfFileExists", array("file:///nowhere/x.txt")).getString("success"));
        assertEquals(false, call(plugin, "isFilePendingForCompression", array(note.getAbsolutePath())).getBoolean("results"));

        // This reply puts the folder under "path" instead of "results", together with a storage
        // preference flag that must be true.
        JSONObject attachments = call(plugin, "getAttachmentsPathAsync", null);
        assertEquals(NgmDBAdapter.getAttachmentsPath(activity), attachments.getString("path"));
        assertTrue(attachments.getBoolean("isSaveToInternal_PreferenceSet"));

        String png = Base64.getEncoder().encodeToString(new byte[] { 9, 8 });
        // The data URL prefix is passed apart from the base64 body, and with an empty last
        // argument the file lands in the database folder.
        call(plugin, "saveBinaryFile", array("data:image/png;base64,", png, "picture.png", ""));
        File picture = new File(NgmDBAdapter.getDatabasePath(activity), "picture.png");
        assertEquals("[9, 8]", Arrays.toString(Files.readAllBytes(picture.toPath())));
        call(plugin, "fileAvailableForDelete", array(picture.getAbsolutePath()));
        assertFalse(picture.exists());
    }

    @Test
    public void pictureProperties() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds a real 30 by 20 PNG in memory, so the width, height and size can be checked
        // exactly.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", bytes);
        File picture = new File(activity.getCacheDir(), "p.png");
        Files.write(picture.toPath(), bytes.toByteArray());

        JSONObject properties = call(plugin, "getPictureProperties", array(picture.getAbsolutePath())).getJSONObject("results");
        assertEquals(30, properties.getInt("width"));
        assertEquals(20, properties.getInt("height"));
        assertEquals(picture.length(), properties.getLong("size"));
        assertEquals("true", call(plugin, "verifyImgIntegrity", array("file://" + picture.getAbsolutePath())).getString("success"));

        // Keeping only the first half of the bytes makes the PNG unreadable, and the integrity
        // check must then fail.
        Files.write(picture.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        assertEquals("image integrity could not be verified", error(call(plugin, "verifyImgIntegrity", array(picture.getAbsolutePath()))));
    }

    @Test
    public void attachmentsAreCreatedCopiedFoundAndDeleted() throws Exception {
        String data = Base64.getEncoder().encodeToString("scan".getBytes(StandardCharsets.UTF_8));
        // createAttachment takes the folder, the base64 data, the file name and a flag, and stores
        // the file as attachments/Order1/scan.jpg; reading it back as "scan" shows the decoded
        // bytes were written.
        String path = call(plugin, "createAttachment", array("Order1", data, "scan.jpg", false)).getString("attachmentPath");
        assertEquals(new File(NgmDBAdapter.getAttachmentsPath(activity), "Order1/scan.jpg").getAbsolutePath(), path);
        assertEquals("scan", text(new File(path)));

        String copy = call(plugin, "copyAttachment", array("Order1", "Order2", "scan.jpg")).getString("results");
        assertEquals("scan", text(new File(copy)));
        // Copying from a folder that has no such file gives an error instead of an empty copy.
        assertEquals("Error copy attachment", error(call(plugin, "copyAttachment", array("Order9", "Order2", "scan.jpg"))));

        // getMediaPath answers with "filePath", a copy of the file in the temp attachments folder.
        String media = call(plugin, "getMediaPath", array("scan.jpg", "Order2", "1")).getString("filePath");
        assertEquals(new File(NgmDBAdapter.getTempAttachmentsPath(activity), "scan.jpg").getAbsolutePath(), media);

        // saveAttachment takes its arguments in a different order from createAttachment: the
        // folder, then the name, then the data.
        call(plugin, "saveAttachment", array("Order3", "sign.png", data));
        assertEquals("scan", text(new File(NgmDBAdapter.getAttachmentsPath(activity), "Order3/sign.png")));

        call(plugin, "deleteAttachment", array("Order1", "scan.jpg"));
        assertFalse(new File(path).exists());
        // Once the attachment is deleted, getMediaPath fails with this message.
        assertEquals("Cannot decrypt the file.", error(call(plugin, "getMediaPath", array("scan.jpg", "Order1", "1"))));

        assertEquals("File Not Found", error(call(plugin, "decryptFile", array("/nowhere/a.pdf"))));
        // decryptFile also accepts the path wrapped in a nested array, and returns a readable file
        // with the original content.
        String plain = call(plugin, "decryptFile", array(array(copy))).getString("filePath");
        assertEquals("scan", text(new File(plain)));
    }

    @Test
    public void sfFilesAreSavedReadRenamedAndDeleted() throws Exception {
        // Form files are addressed by folder and name, and saveSFFile returns the path it wrote.
        String path = call(plugin, "saveSFFile", array("Form1", "a.txt", "shortage")).getString("results");
        assertEquals("shortage", text(new File(path)));
        assertEquals("shortage", call(plugin, "readSFFile", array("Form1", "a.txt", false)).getString("results"));
        assertEquals("true", call(plugin, "renameSFFile", array("Form1", "a.txt", "b.txt")).getString("success"));
        // Reading a name that no longer exists gives an empty result instead of an error.
        assertEquals("", call(plugin, "readSFFile", array("Form1", "a.txt", false)).getString("results"));
        assertEquals("true", call(plugin, "deleteSFFile", array("Form1", "b.txt")).getString("success"));
        // A second delete of the same file is reported as an error.
        assertEquals("Error deleting attachment.", error(call(plugin, "deleteSFFile", array("Form1", "b.txt"))));
    }

    @Test
    public void themeZipsAreValidatedAndExtractedInsideTheAttachments() throws Exception {
        File theme = zip("theme.zip", "css/theme.css", "img/logo.png");
        assertEquals("true", call(plugin, "validateThemeZip", array(theme.getAbsolutePath())).getString("success"));
        // The extract reply is a JSON string that holds the entry names in archive order, so index
        // 1 is the logo; the files are extracted relative to the attachments folder.
        JSONObject extracted = new JSONObject(call(plugin, "extractThemeZip", array(theme.getAbsolutePath())).getString("results"));
        assertEquals("img/logo.png", extracted.getJSONArray("files").getString(1));
        assertEquals("content of css/theme.css", text(new File(NgmDBAdapter.getAttachmentsPath(activity), "css/theme.css")));

        File notZip = new File(activity.getCacheDir(), "theme.txt");
        Files.write(notZip.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip archive fails validation with an error.
        assertTrue(error(call(plugin, "validateThemeZip", array(notZip.getAbsolutePath()))).startsWith("Invalid theme zip"));
        File escaping = zip("evil.zip", "../../outside.txt");
        // An entry whose name climbs two folders up is refused, and the check below confirms that
        // no file was written there.
        assertTrue(error(call(plugin, "extractThemeZip", array(escaping.getAbsolutePath()))).contains("outside the destination"));
        assertFalse(new File(new File(NgmDBAdapter.getAttachmentsPath(activity)).getParentFile().getParentFile(), "outside.txt").exists());
    }

    @Test
    public void dnsOfAHostName() throws Exception {
        assertEquals("127.0.0.1", call(plugin, "getDns", array("localhost")).getString("results"));
        // The .invalid top-level name is reserved and never resolves, so the lookup must fail.
        assertEquals("dns not resolved", error(call(plugin, "getDns", array("no-such-host.invalid"))));
    }

    @Test
    public void nativeEventsReachTheEngine() {
        AndroidEvent event = new AndroidEvent();
        // The event list of ShadowDBAdapter must contain exactly this one event, so nothing else
        // was sent to it during launch.
        assertTrue(plugin.sendNativeEvent(event));
        assertEquals(Arrays.asList(event), ShadowDBAdapter.getEvents());
    }
}
