package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Counts the app's started activities: the SDK goes to background mode when the last one stops,
 * and back to foreground mode when one starts.
 */
public class ZaptBackgroundManager implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private int startedActivities = 0;

    public ZaptBackgroundManager(Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    private void setBackground(boolean background) {
        ZaptSDK sdk = ZaptSDK.getInstance(context);
        sdk.isRunningInBackground = background;
        sdk.setBackground(background);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            setBackground(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            setBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
