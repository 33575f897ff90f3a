package accenture.cas.ngm.plugins.dba;

import android.os.Handler;
import android.os.Looper;

/**
 * The plugin's static Bluetooth handler. It runs on the main looper, since the plugin class may be
 * first loaded on a thread without one.
 */
public class BTShutDownHandler extends Handler {

    public BTShutDownHandler() {
        super(Looper.getMainLooper());
    }
}
