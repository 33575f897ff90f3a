/*
 * Robolectric tests that drive MainActivity and NgmDBAdapterPlugin end to end in three ways:
 * through PageBridge, as the page would; through AppHarness.call, as the PluginManager would; and
 * directly through PermissionUtil. They check that the launch URL loads only after the permissions
 * are granted, how a deep link is quoted, how a denial leads to the app settings and back, how the
 * viewer's file is cleaned up, and how third-party and data-saver intents are started.
 * ShadowDBAdapter records what the app hands to the native side.
 */
package accenture.cas.ngm.com;

import static accenture.cas.ngm.com.AppHarness.app;
import static accenture.cas.ngm.com.AppHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;
import accenture.cas.ngm.plugins.dba.NgmMainAdapter;
import accenture.cas.ngm.plugins.dba.PermissionUtil;
import accenture.cas.ngm.plugins.dba.SecureStorage;
import accenture.cas.ngm.stubs.ShadowDBAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    /**
     * exec takes its arguments as a JSON array text whose only element is the request, stored as a
     * string and not as a nested object.
     */
    private static String request(String operation) throws Exception {
        JSONObject request = new JSONObject().put("anchor_id", "7").put("operation", operation).put("transaction", "false");
        return new JSONArray().put(request.toString()).toString();
    }

    @Test
    public void pingAndGetVersionAnswerThroughTheBridge() throws Exception {
        PageBridge page = new PageBridge(AppHarness.launch().get());

        String ping = page.exec("NgmDBAdapterPlugin", "executeAsync", request("ping"), 20000);
        // The check matches exact key order in the reply text, so it depends on how the plugin
        // serializes its answer.
        assertTrue(ping, ping.contains("\"success\":\"true\",\"results\":\"OK\",\"anchor_id\":\"7\",\"operation\":\"ping\""));
        String version = page.exec("NgmDBAdapterPlugin", "executeBackground", request("getVersion"), 20000);
        assertTrue(version, version.contains("\"results\":\"1.0\""));
    }

    @Test
    public void appStartLoadsTheLaunchUrlOnceThePermissionsAreGranted() throws Exception {
        // DllVersion is stored before the activity starts, and ShadowDBAdapter is then expected to
        // hold "6.0". So startup reads the version from SecureStorage and hands it on.
        SecureStorage storage = new SecureStorage();
        storage.init(app());
        storage.setValue("DllVersion", "6.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("6.0", ShadowDBAdapter.getBackendVersion());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(AppHarness.manifestPermissions()), Arrays.asList(request.requestedPermissions));
        // Right after setup the permissions are only requested, not granted, so no web view exists
        // yet.
        assertNull(PageBridge.findWebView(activity.getWindow().getDecorView()));
        assertEquals(MainActivity.class, ShadowDBAdapter.getHostActivityClass());

        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission reads
        // as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHarness.idle();

        assertEquals(LAUNCH_URL, shadowOf(PageBridge.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals(activity, NgmDBAdapterPlugin.m_Activity);
    }

    @Test
    public void aDeepLinkReachesThePageAsOneStringLiteral() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ngm://open?name=it's%22;x&p=100%25"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The expected literal shows / escaped as \/, the decoded quote as \", and the apostrophe,
        // semicolon and %25 left as they are. So the link cannot end the string early.
        assertEquals("javascript:window.onLaunchOpen=\"ngm:\\/\\/open?name=it's\\\";x&p=100%25\";",
                shadowOf(PageBridge.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void aDeniedPermissionIsAskedAgainThenTheRationaleLeadsToTheAppSettingsAndBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[first.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // After the first denial, the same permissions are asked for again in a new request.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertEquals(Arrays.asList(first.requestedPermissions), Arrays.asList(second.requestedPermissions));

        // After the second denial, a rationale dialog appears, and its neutral button opens the
        // app's details settings for a result.
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:accenture.cas.ngm.com"), settings.intent.getData());
        assertNull(PageBridge.findWebView(activity.getWindow().getDecorView()));

        // A second activity checks that coming back from settings with the permissions still
        // denied asks again instead of loading the page. The original activity is kept for the
        // granted case.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(again).getLastRequestedPermission();
        again.onActivityResult(settings.requestCode, 0, null);
        assertNotSame(asked, shadowOf(again).getLastRequestedPermission());
        assertNull(PageBridge.findWebView(again.getWindow().getDecorView()));

        // Once granted, returning from settings loads the launch URL in the original activity.
        shadowOf(app()).grantPermissions(first.requestedPermissions);
        activity.onActivityResult(settings.requestCode, 0, null);
        AppHarness.idle();
        assertEquals(LAUNCH_URL, shadowOf(PageBridge.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void theFileOpenedInAViewerIsDeletedOnResumeOrDestroy() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        NgmDBAdapterPlugin plugin = AppHarness.plugin(controller.get());
        call(plugin, "init", new JSONArray().put("").put("no").put(""));
        // Robolectric's MIME map starts without this mapping, and the viewer intent's type is
        // expected to come from the file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        final SecureStorage storage = new SecureStorage();
        storage.init(app());
        File notes = new File(app().getCacheDir(), "notes.pdf");
        // One file sits in the cache directory and one in a files subdirectory. Both must come out
        // as content URIs under the app's provider authority.
        File manual = new File(app().getFilesDir(), "files/manual.pdf");
        manual.getParentFile().mkdirs();
        assertEquals("file not found", AppHarness.error(call(plugin, "startDocumentViewer", "/nowhere/missing.pdf")));

        for (File opened : new File[] { notes, manual }) {
            Files.write(opened.toPath(), new byte[] { 1, 2, 3 });
            assertEquals("true", call(plugin, "startDocumentViewer", opened.getAbsolutePath()).getString("success"));
            Intent viewer = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            assertEquals("application/pdf", viewer.getType());
            assertEquals("accenture.cas.ngm.com.provider", viewer.getData().getAuthority());
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            final String path = viewer.getData().getPath();
            assertEquals(path, NgmMainAdapter.ExternalAppViewerOpenedFile);
            // Pausing writes the opened path to SecureStorage. waitFor idles the looper until the
            // write shows up.
            controller.pause();
            assertTrue(AppHarness.waitFor(() -> path.equals(storage.getValue("ExternalAppViewerOpenedFile", null))));
            // The notes file covers cleanup on resume, and the manual covers cleanup on stop and
            // destroy. Either path must clear the static field, delete the file and remove the
            // stored key.
            if (opened == notes) {
                controller.resume();
            } else {
                controller.stop().destroy();
            }
            assertTrue(AppHarness.waitFor(() -> NgmMainAdapter.ExternalAppViewerOpenedFile == null));
            assertFalse(opened.exists());
            assertNull(storage.getValue("ExternalAppViewerOpenedFile", null));
        }
    }

    @Test
    public void startThirdPartyStartsItsActivity() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        NgmDBAdapterPlugin plugin = AppHarness.plugin(activity);
        call(plugin, "init", new JSONArray().put("").put("no").put(""));

        JSONObject extras = new JSONObject().put("user", "u1");
        assertEquals("true", call(plugin, "startThirdParty", new JSONArray().put("https://example.org/app").put(extras)).getString("success"));
        Intent thirdParty = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, thirdParty.getAction());
        assertEquals(Uri.parse("https://example.org/app"), thirdParty.getData());
        assertEquals("u1", thirdParty.getStringExtra("user"));
    }

    @Test
    public void dataSaverLeadsToItsSettingsOnlyWhenItRestricts() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // When restriction is disabled, handleDataSaver starts no settings activity.
        PermissionUtil.handleDataSaver(activity, 5, true);
        AppHarness.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        PermissionUtil.handleDataSaver(activity, 5, true);
        AppHarness.idle();
        // When restriction is enabled, a dialog appears first. Its positive button starts the
        // settings screen with the request code that was passed, here 5.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.intent.getAction());
        assertEquals(5, settings.requestCode);
        assertEquals(Uri.parse("package:accenture.cas.ngm.com"), settings.intent.getData());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // With false as the last argument, the settings intent is started without the test
        // clicking any dialog. Even from a plain Activity, its data names the app's package.
        PermissionUtil.handleDataSaver(other, 6, false);
        assertEquals(Uri.parse("package:accenture.cas.ngm.com"), shadowOf(other).getNextStartedActivityForResult().intent.getData());
    }
}
