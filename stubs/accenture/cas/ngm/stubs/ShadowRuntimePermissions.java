/*
 * Stand-in: the device's runtime permission grants for the app's own package. Robolectric's
 * package manager counts every permission of the app's manifest as granted; here
 * PackageManager.checkPermission answers from the grants the app's context holds, which start
 * empty as on a fresh install and change with ShadowApplication.grantPermissions / denyPermissions.
 */
package accenture.cas.ngm.stubs;

import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowRuntimePermissions extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int checkPermission(String permission, String packageName) {
        if (!RuntimeEnvironment.getApplication().getPackageName().equals(packageName)) {
            return super.checkPermission(permission, packageName);
        }
        return RuntimeEnvironment.getApplication().checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
