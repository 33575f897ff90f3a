package accenture.cas.ngm.com;

import accenture.cas.ngm.plugins.dba.NgmMainAdapter;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that hands its lifecycle to NgmMainAdapter, which loads the
 * launch URL once all permissions are granted. The engine holds only this class (nativeInit) and
 * makes its calls into the app through the static methods below, which hand on to the running
 * activity's adapter.
 */
public class MainActivity extends CordovaActivity {

    /** The adapter of the activity created last, for the engine's calls. */
    private static NgmMainAdapter adapter;
    /** This activity's own adapter, for its lifecycle. */
    private NgmMainAdapter mainAdapter;

    public static boolean CallWebService(String URL_NAME, boolean passPrefix) {
        return adapter.CallWebService(URL_NAME, passPrefix);
    }

    public static boolean callJSONWebService(String param_list) {
        return adapter.callJSONWebService(param_list);
    }

    public static boolean updateDatabaseEncryptionFlagFromServer(String szDatabaseEncryptionFlagFromServer) {
        return adapter.updateDatabaseEncryptionFlagFromServer(szDatabaseEncryptionFlagFromServer);
    }

    public static boolean saveMobileEncryptionKey(String encryptionKey) {
        return adapter.saveMobileEncryptionKey(encryptionKey);
    }

    public static boolean secureSetBackendVersion(String szbackendVersion) {
        return NgmMainAdapter.secureSetBackendVersion(szbackendVersion);
    }

    public static String secureGetBackendVersion() {
        return NgmMainAdapter.secureGetBackendVersion();
    }

    public static boolean callRemoteSupportabilityService(String platformName, String userId, String password) {
        return adapter.callRemoteSupportabilityService(platformName, userId, password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = mainAdapter = new NgmMainAdapter(this, launchUrl);
        mainAdapter.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainAdapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainAdapter.onPause();
    }

    @Override
    public void onDestroy() {
        mainAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mainAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mainAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mainAdapter.onActivityResult(requestCode, resultCode, intent);
    }
}
