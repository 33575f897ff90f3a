/*
 * Stand-in: the app's Application under Robolectric. It installs the AndroidKeyStore stand-in,
 * since the JVM under Robolectric has no Android key store.
 */
package accenture.cas.ngm.stubs;

import android.app.Application;

import java.security.Security;

public class StandInApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
