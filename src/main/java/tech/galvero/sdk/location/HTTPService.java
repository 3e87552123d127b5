package tech.galvero.sdk.location;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Sends events to the SDK's analytics server (R.string.zapt_analytics_url), off the main thread.
 */
public class HTTPService {
    private static final String TAG = "tech.galvero.sdk.HTTPService";
    private static HTTPService INSTANCE;
    private static LogManager logManager;
    private static ZaptSDKOptions options;

    private final String baseUrl;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected HTTPService(Context context) {
        baseUrl = context.getString(R.string.zapt_analytics_url);
    }

    public static HTTPService getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new HTTPService(context);
        }
        return INSTANCE;
    }

    /**
     * Not sent while syncing, or syncing for analytics, is disabled.
     */
    public void createInitializeSDKRequest(final JSONArray events) {
        if (options.getDisableSyncing() || options.getDisableSyncingForAnalytics()) {
            logManager.d(TAG, "Syncing disabled, initialization not sent");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post("events", events.toString());
            }
        });
    }

    /**
     * One try plus httpRetries more while the server can't be reached or answers 5xx; the timeout
     * is httpTimeout milliseconds.
     */
    private void post(String path, String body) {
        for (int attempt = 0; attempt <= options.getHttpRetries(); attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setConnectTimeout(options.getHttpTimeout());
                connection.setReadTimeout(options.getHttpTimeout());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                logManager.d(TAG, "POST " + path + ": " + status);
                if (status < 500) {
                    return;
                }
            } catch (IOException ex) {
                logManager.e(TAG, "Could not send " + path, ex);
            }
        }
    }

    public static void setLogManager(LogManager logManager) {
        HTTPService.logManager = logManager;
    }

    public static void setOptions(ZaptSDKOptions options) {
        HTTPService.options = options;
    }
}
