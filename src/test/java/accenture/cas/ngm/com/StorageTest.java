/*
 * Robolectric tests that launch MainActivity through AppHarness and drive NgmDBAdapterPlugin by
 * action name. They cover secure values, native-storage settings, the database encryption flag and
 * key that init reads, and KeyStorage encryption. Results are checked in the plugin's JSON replies
 * and also directly in SharedPreferences and in the database file on disk. startApp runs before
 * every test, so each test has its own activity and plugin.
 */
package accenture.cas.ngm.com;

import static accenture.cas.ngm.com.AppHarness.array;
import static accenture.cas.ngm.com.AppHarness.call;
import static accenture.cas.ngm.com.AppHarness.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import accenture.cas.ngm.plugins.dba.NgmDBAdapter;
import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;
import accenture.cas.ngm.plugins.dba.SecureStorage;
import accenture.cas.ngm.plugins.dba.SecureStorageConfiguration;
import accenture.cas.ngm.plugins.keychainutil.KeyStorage;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private MainActivity activity;
    private NgmDBAdapterPlugin plugin;

    @Before
    public void startApp() throws Exception {
        activity = AppHarness.launch().get();
        plugin = AppHarness.plugin(activity);
    }

    @Test
    public void secureValuesAndTheFrameworkVersion() throws Exception {
        // No secureSet has run yet, so secureGet for "token" answers its second argument as the
        // default.
        assertEquals("fallback", call(plugin, "secureGet", array("token", "fallback")).getString("results"));
        assertEquals(true, call(plugin, "secureSet", array("token", "t-1")).getBoolean("results"));
        assertEquals("t-1", call(plugin, "secureGet", array("token", "fallback")).getString("results"));
        // Reads the raw preference that secure storage wrote. The next two asserts expect the
        // stored form not to contain the plain text.
        String stored = activity.getSharedPreferences(SecureStorageConfiguration.SECUREDPREFERENCES, Context.MODE_PRIVATE).getString("token", null);
        assertNotEquals("t-1", stored);
        assertFalse(stored.contains("t-1"));
        // 120 copies of the three-character "t-é" give a 360-character value with a non-ASCII
        // character, so a long multi-byte value must survive the round trip unchanged.
        String token = String.join("", java.util.Collections.nCopies(120, "t-\u00e9"));
        assertEquals(true, call(plugin, "secureSet", array("token", token)).getBoolean("results"));
        assertEquals(token, call(plugin, "secureGet", array("token", "fallback")).getString("results"));

        // A separate SecureStorage initialised on the same activity reads what the plugin stored
        // through setFrameworkVersion.
        SecureStorage storage = new SecureStorage();
        storage.init(activity);
        // From "Version: 2.4, Build: 317", the stored FRAMEWORK_VERSION is expected to be "317",
        // the text after "Build: ".
        call(plugin, "setFrameworkVersion", array("Version: 2.4, Build: 317"));
        assertEquals("317", storage.getValue("FRAMEWORK_VERSION", null));
        // A string without a build part still reports success "true" but must leave the earlier
        // "317" in place.
        assertEquals("true", call(plugin, "setFrameworkVersion", array("Version: 2.5")).getString("success"));
        assertEquals("317", storage.getValue("FRAMEWORK_VERSION", null));
    }

    @Test
    public void nativeStorageSettings() throws Exception {
        assertEquals("blue", call(plugin, "setSettingInNativeStorage", array("theme", "blue")).getString("results"));
        assertEquals("blue", call(plugin, "getSettingFromNativeStorage", array("theme")).getString("results"));
        assertEquals("true", call(plugin, "removeSettingFromNativeStorage", array("theme")).getString("success"));
        // After removal, a get answers an error that names the key instead of an empty result.
        assertEquals("Setting not found: theme", error(call(plugin, "getSettingFromNativeStorage", array("theme"))));

        call(plugin, "batchSetSettingInNativeStorage", array("{\"a\":\"1\",\"b\":\"2\"}"));
        // Key "c" was never set, so the expected JSON holds only a and b: a missing key is left
        // out rather than given null.
        JSONObject values = call(plugin, "batchGetSettingFromNativeStorage", array("[\"a\",\"b\",\"c\"]")).getJSONObject("results");
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", values.toString());
        // batchGet also accepts a JSON object and uses only its keys: "b" comes back as "2"
        // although its value in the request is empty.
        assertEquals("2", call(plugin, "batchGetSettingFromNativeStorage", array("{\"b\":\"\"}")).getJSONObject("results").getString("b"));
        // Input that is not JSON gives success "false" instead of an exception.
        assertEquals("false", call(plugin, "batchSetSettingInNativeStorage", array("not json")).getString("success"));
    }

    @Test
    public void theEncryptionFlagAndKeyFromTheServerAreWhatInitReads() throws Exception {
        // These static calls set the server-side flag, key and backend version before init,
        // because init is what reads them.
        MainActivity.updateDatabaseEncryptionFlagFromServer("yes");
        MainActivity.saveMobileEncryptionKey("server-key");
        MainActivity.secureSetBackendVersion("7.2");
        assertEquals("7.2", MainActivity.secureGetBackendVersion());

        // "no" is passed here, yet getDbEncryptionEnabled below must answer "true", taken from the
        // flag set above.
        call(plugin, "init", array("", "no", ""));
        call(plugin, "execute", "CREATE TABLE Item (Id TEXT)");
        assertEquals("true", call(plugin, "getDbEncryptionEnabled", null).getString("results"));
        // A plain SQLite file begins with the 15 ASCII bytes "SQLite format 3", so an encrypted
        // file must not start with them.
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(NgmDBAdapter.getDatabasePath(activity), NgmDBAdapter.DATABASE_NAME).toPath()), 15);
        assertNotEquals("SQLite format 3", new String(header, StandardCharsets.US_ASCII));
        // The table made through the plugin is still readable, so the plugin reopens the encrypted
        // file with the key it holds.
        assertEquals(0, call(plugin, "select", "SELECT * FROM Item").getJSONArray("results").length());
    }

    @Test
    public void keyStorageEncryptsForItsAlias() throws Exception {
        // The two instances differ only in the third argument. Text encrypted by one decrypts with
        // the other because both use the alias "test-alias".
        KeyStorage first = new KeyStorage(activity, "test-alias", false);
        String secret = first.encryptString("pin 1234");
        assertNotEquals("pin 1234", secret);
        assertEquals("pin 1234", first.decryptString(secret));
        assertEquals("pin 1234", new KeyStorage(activity, "test-alias", true).decryptString(secret));
    }
}
