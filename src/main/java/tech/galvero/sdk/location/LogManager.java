package tech.galvero.sdk.location;

import android.util.Log;

/**
 * Writes to the Android log only while the options' debug flag is on.
 */
public class LogManager {
    private ZaptSDKOptions options;

    public LogManager(ZaptSDKOptions options) {
        this.options = options;
    }

    public void d(String tag, String message) {
        if (isDebug()) {
            Log.d(tag, message);
        }
    }

    public void e(String tag, String message, Throwable throwable) {
        if (isDebug()) {
            Log.e(tag, message, throwable);
        }
    }

    private boolean isDebug() {
        return options != null && Boolean.TRUE.equals(options.getDebug());
    }

    public void setOptions(ZaptSDKOptions options) {
        this.options = options;
    }
}
