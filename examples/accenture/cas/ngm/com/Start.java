package accenture.cas.ngm.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric as on a first launch: MainActivity asks for the manifest's
 * permissions and the user grants them. Then it plays the page: each line of the file named by
 * -Drequests (one JSON request a line, default a ping) goes to NgmDBAdapterPlugin's executeAsync
 * through Cordova's bridge, and every reply Cordova hands to the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("The app asks for " + Arrays.toString(request.requestedPermissions) + "; granted.");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        PageBridge page = new PageBridge(activity);

        String file = System.getProperty("requests", "");
        List<String> requests = new ArrayList<>();
        if (file.isEmpty()) {
            requests.add("{\"anchor_id\":\"1\",\"operation\":\"ping\",\"transaction\":\"false\"}");
        } else {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    requests.add(line.trim());
                }
            }
        }
        for (String line : requests) {
            System.out.println("> " + line);
            System.out.print(page.exec("NgmDBAdapterPlugin", "executeAsync", new JSONArray().put(line).toString(), 120000));
        }
    }
}
