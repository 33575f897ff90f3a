/*
 * Static helpers for the Robolectric tests. launch grants every permission the manifest requests
 * before setup, so the activity goes straight on to loading its page. idle and waitFor run the
 * main looper's posted work from the test thread. webView and plugin reach the NgmDBAdapterPlugin
 * that Cordova's PluginManager holds. call sends one request the way the page would and blocks
 * until a reply that is not a keep-alive arrives.
 */
package accenture.cas.ngm.com;

import static org.robolectric.Shadows.shadowOf;

import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app with its permissions granted and calls the plugin as Cordova's PluginManager does. */
public final class AppHarness {

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String[] manifestPermissions() throws Exception {
        // Without the GET_PERMISSIONS flag, requestedPermissions is not filled in.
        return app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        // Permissions are granted before setup. AppTest shows that without them no web view exists
        // after setup.
        shadowOf(app()).grantPermissions(manifestPermissions());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each idle. A condition that already holds returns true
        // without idling; one still false after 20 s returns false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
            Thread.sleep(10);
        }
        return true;
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        // appView is declared on CordovaActivity, so the field is looked up there and not on
        // MainActivity.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    public static NgmDBAdapterPlugin plugin(CordovaActivity activity) throws Exception {
        return (NgmDBAdapterPlugin) webView(activity).getPluginManager().getPlugin("NgmDBAdapterPlugin");
    }

    public static JSONObject call(NgmDBAdapterPlugin plugin, String operation, Object workload) throws Exception {
        return call(plugin, operation, workload, false);
    }

    /** One request through executeBackground; the JSON of the reply that ends its callback. */
    public static JSONObject call(NgmDBAdapterPlugin plugin, String operation, Object workload, boolean transaction) throws Exception {
        // The same request shape that Start and AppTest send: transaction is the string "true" or
        // "false", and workload is added only when it is not null.
        JSONObject request = new JSONObject().put("anchor_id", "test").put("operation", operation)
                .put("transaction", transaction ? "true" : "false");
        if (workload != null) {
            request.put("workload", workload);
        }
        final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        // The context is built with a null web view. sendPluginResult is overridden so replies
        // land in the queue instead of going to a page.
        CallbackContext callback = new CallbackContext("test", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // A NO_RESULT reply that keeps the callback open is a placeholder, so it is
                // dropped. The first queued result is then a real answer.
                if (result.getKeepCallback() && result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                    return;
                }
                results.add(result);
            }
        };
        plugin.execute("executeBackground", new JSONArray().put(request.toString()), callback);
        long end = System.currentTimeMillis() + 60000;
        PluginResult result = null;
        // Each round idles the main looper and then waits up to 10 ms for a reply, for at most 60
        // s. Replies that are posted to the main looper only arrive because of this idling.
        while (result == null && System.currentTimeMillis() < end) {
            idle();
            result = results.poll(10, TimeUnit.MILLISECONDS);
        }
        if (result == null) {
            throw new AssertionError(operation + " got no reply");
        }
        // The reply message must be a JSON object text; anything else throws JSONException.
        return new JSONObject(result.getMessage());
    }

    public static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    /** The error message of a failed reply. */
    public static String error(JSONObject reply) throws Exception {
        // optString gives "" when there is no error_message. getJSONObject throws when results is
        // not an object, as in a plain "OK" reply.
        return reply.getJSONObject("results").optString("error_message");
    }
}
