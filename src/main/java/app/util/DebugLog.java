package app.util;

import android.util.Log;

public class DebugLog {

    /**
     * @param log This method is used to
     *            display logs while
     *            development for debugging purpose.
     */

    public static synchronized void logVerbose(String log) {
        // Logs only when the PAYU tag is enabled at verbose level.
        if (Log.isLoggable("PAYU", Log.VERBOSE)) {
            Log.v("PAYU", log);
        }
    }
}
