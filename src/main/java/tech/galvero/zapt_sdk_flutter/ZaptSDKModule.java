/*
 * Wraps a location SDK singleton for the Flutter plugin. The constructor sets global scan options
 * and foreground mode, and later calls initialize the SDK, set the visitable place, build map
 * links, request permissions and stream beacon scans. Initialization and permission dialogs need
 * an Activity, which the plugin supplies through setActivity; without one, initializeZaptSDK and
 * requestPermissionsBackground do nothing. Beacon scans reach Dart through event channels created
 * per addListener call, and only while the app's process is in the foreground. Several calls catch
 * exceptions and only log them.
 */
package tech.galvero.zapt_sdk_flutter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.galvero.sdk.location.ZaptSDK;
import tech.galvero.sdk.location.ZaptSDKContext;
import tech.galvero.sdk.location.ZaptSDKOptions;
import tech.galvero.sdk.location.ZaptUserInfo;
import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDKModule {
    private static PowerManager.WakeLock sWakeLock;
    private final Context context;

    private ZaptSDK zaptSDK;

    /**
     * Null until the plugin attaches to an activity, and set back to null when it detaches.
     */
    private Activity activity = null;

    public ZaptSDKModule(Context context) {
        this.context = context;
        // These options are set on the shared options object before the SDK instance is obtained
        // and before any initialize call.
        ZaptSDKOptions options = ZaptSDKOptions.getInstance();
        options.setForegroundBetweenScanPeriod(0L);
        options.setDisableSyncingForPositioning(true);
        zaptSDK = ZaptSDK.getInstance(context);
        zaptSDK.setBackground(false);
    }

    /**
     * Runs only when the SDK reports itself uninitialized and an activity is attached; otherwise
     * the call is silently ignored. synchronized stops two concurrent calls from both passing the
     * check. The SDK is stopped first, and the visitable id is stored after initialize.
     */
    public synchronized void initializeZaptSDK(String visitableId) {
        if (!zaptSDK.isInitialized() && activity != null) {
            zaptSDK.stop();
            zaptSDK.requestPermissions(this.activity);
            zaptSDK.initialize(visitableId);
            this.setVisitable(visitableId);
        }
    }

    public void stop() {
        if (zaptSDK != null) {
            zaptSDK.stop();
        }
    }

    public void setVisitable(String visitableId) {
        // A null id is ignored. Otherwise the id goes to both the SDK and ZaptUserInfo, and commit
        // is called on the latter.
        if (visitableId != null) {
            zaptSDK.setVisitableId(visitableId);
            ZaptUserInfo info = ZaptUserInfo.getInstance(this.context);
            info.setVisitableId(visitableId);
            info.commit();
        }
    }

    /**
     * An empty placeId returns "" without touching the SDK. A non-empty one also serves as the
     * visitable id for a first initialization. Options are passed only when non-empty, so null and
     * {} both produce the default link.
     */
    public String getMapLink(String placeId, Map<String, String> options){
        if (!placeId.isEmpty()) {
            this.initializeZaptSDK(placeId);

            return (options != null && !options.isEmpty()) ? zaptSDK.getMapLink(options): zaptSDK.getMapLink();
        }
        return "";
    }

    public void requestPermissions() {
        try {
            zaptSDK.requestPermissions(this.activity);
        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }
    }

    public void requestPermissionsBackground(Map<String, String> texts) {
        try {

            String titleAlert = null;
            String messageAlert = null;
            String titleNoGranted = null;
            String messageNoGranted = null;

            if (texts != null) {
                titleAlert = texts.get("titleAlert");
                messageAlert = texts.get("messageAlert");
                titleNoGranted = texts.get("titleNoGranted");
                messageNoGranted = texts.get("messageNoGranted");
            }

            // Only titleAlert decides the fallback. For example, with texts {messageAlert: "x"},
            // titleAlert is null, so all four texts are replaced by the built-in ones and "x" is
            // lost.
            if (titleAlert == null) {
                titleAlert   =  "Esse app necessita de acesso a localização";
                messageAlert =   "Para te apresentarmos notificações por proximidades necessitamos da permissão de localização sempre";
                titleNoGranted   =  "Funcionalidade limitada sem a permissão de localização";
                messageNoGranted =  "Como a permissão de localização o tempo todo não foi concedida esse ap não vai te enviar as melhores notificações por proximidade. Para alterar a permissão acesse: Configurações -> Aplicativos -> Permissões e conceda a permissão total";
            }

            // With no activity, no dialog can be built, so nothing is requested and no error is
            // raised.
            if(this.activity != null){
                AlertDialog.Builder builderNoPermission = new AlertDialog.Builder(this.activity);
                if (titleAlert != null) {
                    builderNoPermission.setTitle(titleAlert);
                }
                if (messageAlert != null) {
                    builderNoPermission.setMessage(messageAlert);
                }

                AlertDialog.Builder builderNotGranted = new AlertDialog.Builder(this.activity);
                if (titleNoGranted != null) {
                    builderNotGranted.setTitle(titleNoGranted);
                }
                if (messageNoGranted != null) {
                    builderNotGranted.setMessage(messageNoGranted);
                }

                // Both builders go to the SDK, which decides when each dialog is shown.
                zaptSDK.requestPermissionsBackground(this.activity, builderNoPermission, builderNotGranted);
            }

        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }
    }

    /**
     * Each call creates a new EventChannel named eventName. Each onListen adds a BeaconListener,
     * and onCancel removes it; removeListeners detaches all of them.
     */
    public void addListener(String eventName, BinaryMessenger binaryMessenger) {
        try {

            EventChannel eventChannel = new EventChannel(binaryMessenger, eventName);

            eventChannel.setStreamHandler(
                    new EventChannel.StreamHandler() {
                        // Holds the listener added by the latest onListen, so that onCancel
                        // removes that same instance.
                        private BeaconListener listener;

                        @Override
                        public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                            zaptSDK.addBeaconListener(listener = new BeaconListener() {
                                @Override
                                public void onScan(Collection<Beacon> beacons) {

                                    // Scans that arrive while the app is not in the foreground are
                                    // dropped, so Dart receives no event at all rather than an
                                    // empty list.
                                    if(!isAppOnForeground(context)) return;

                                    List<Map<String, Object>> beaconList = new ArrayList<>();

                                    // A null collection still produces a success event with an
                                    // empty list.
                                    if(beacons != null){
                                        for (Beacon beacon: beacons) {

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("uuid", beacon.getUuid());
                                            map.put("major", beacon.getMajor());
                                            map.put("minor", beacon.getMinor());
                                            // rssi carries the SDK's averaged RSSI, and accuracy
                                            // carries its distance estimate.
                                            map.put("rssi", beacon.getAvgRssi());
                                            map.put("accuracy", beacon.getDistance());
                                            map.put("txPower", beacon.getTxPower());
                                            map.put("macAddress", beacon.getMacAddress());

                                            beaconList.add(map);
                                        }
                                    }



                                    eventSink.success(beaconList);
                                }
                            });
                        }

                        @Override
                        public void onCancel(Object arguments) {
                            // Only this handler's listener is removed; listeners belonging to
                            // other event channels stay attached.
                            zaptSDK.getBeaconListeners().remove(listener);
                        }
                    }
            );

        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }
    }

    public void removeListeners() {
        try {
            // Drops every beacon listener on the SDK, including those of streams Dart is still
            // listening to. Those streams then stop getting events without being cancelled.
            zaptSDK.removeBeaconListeners();
        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }

    }

    public void setDebug(boolean debug) {
        ZaptSDKOptions.getInstance().setDebug(debug);
    }

    /**
     * Returns true only if a running process named after the app's package has
     * IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public void setDisableSyncingForPositioning(Boolean value) {
        try {
            // Writes to the options held by ZaptSDKContext, whereas the constructor and setDebug
            // write through ZaptSDKOptions.getInstance().
            ZaptSDKContext.getInstance(this.context).getOptions().setDisableSyncingForPositioning(value);
        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }
    }

    public void setDisableSyncingForAnalytics(Boolean value) {
        try {
            ZaptSDKContext.getInstance(this.context).getOptions().setDisableSyncingForAnalytics(value);
        } catch (Exception exc) {
            Log.d("Error", exc.getMessage());
        }
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }
}
