/*
 * Provides a single process-wide entry point that links the shared SDK context (log manager, user
 * info, HTTP service) to beacon monitoring, permission prompts, web-view listeners and map-link
 * building. initialize stores the visitable id, creates a BeaconConsumer and a background manager,
 * sets the initialized flag and sends one initialization event through the HTTP service. The link
 * builders throw until a visitable id is present, which initialize or setVisitableId supplies.
 * stop halts monitoring and clears the flag. Listeners added through addBeaconListener or
 * setWebViewClient stay in one shared set until they are removed.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDK {
    private static final String TAG = "tech.galvero.sdk.ZaptSDK";
    private static ZaptSDK INSTANCE;

    private Context context;


    private BeaconConsumer monitoringConsumer;
    private ZaptSDKContext sdkContext;
    private String visitableId;


    private Set<BeaconListener> beaconListeners;

    private WebViewBeaconListener webViewBeaconListener;


    private PermissionManager permissionManager;

    private LogManager logManager;
    private ZaptUserInfo userInfo;
    private HTTPService httpService;


    protected Boolean isRunningInBackground;
    private ZaptBackgroundManager zaptBackgroundManager;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Set to true by initialize and back to false by stop. Nothing else here changes it.
     */
    private Boolean initialized = false;

    /**
     * Copies the log manager, user info and HTTP service out of the ZaptSDKContext singleton once.
     * Later setters on that context do not reach these fields.
     */
    protected ZaptSDK(Context context) {
        this.context = context;

        sdkContext = ZaptSDKContext.getInstance(context);

        logManager = sdkContext.getLogManager();

        userInfo = sdkContext.getUserInfo();

        httpService = sdkContext.getHttpService();

        beaconListeners = new HashSet<>();

        permissionManager = new PermissionManager(context);
    }



    /**
     * Builds the instance only on the first call. Later calls return it whatever Context they
     * pass, so the first caller's Context is kept.
     */
    public static ZaptSDK getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDK(context);
        }


        return INSTANCE;
    }

    /**
     * The visitable id must be set before createInitRequest, because the event reads it. Calling
     * this again replaces the consumer and background manager references and sends another
     * initialization event.
     */
    public void initialize(String visitableId) {

        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initializing Zapt SDK");
        setVisitableId(visitableId);

        monitoringConsumer = new BeaconConsumer(context);

        initialized = true;

        zaptBackgroundManager = new ZaptBackgroundManager(context);

        createInitRequest();
    }
    /**
     * Sends a one-element array whose event is tagged context "sdk" and carries the current epoch
     * milliseconds, device id, user id and visitable id. A null value drops its key, because
     * org.json put removes a key when given null. A JSONException is logged and no request is
     * made.
     */
    private void createInitRequest(){
        try{


            JSONArray events = new JSONArray();


            JSONObject initializationEvent = new JSONObject();
            initializationEvent.put("context", "sdk");
            initializationEvent.put("timestamp", new Date().getTime());
            initializationEvent.put("deviceId", userInfo.getDeviceId());
            initializationEvent.put("userId", userInfo.getUserId());
            initializationEvent.put("visitable", visitableId);

            events.put(initializationEvent);

            httpService.createInitializeSDKRequest(events);

        }catch(JSONException ex){
            logManager.e(TAG, "Error when sending createInitRequest", ex);
            ex.printStackTrace();
        }
    }

    /**
     * The boolean from requestPermissions is ignored. initialize runs as soon as that call
     * returns, whatever it reported.
     */
    public void initializeRequestingPermissions(String visitableId, Activity activity) {
        requestPermissions(activity);
        this.initialize(visitableId);
    }

    /**
     * The static BeaconConsumer.running flag is cleared only when a consumer exists. Without a
     * prior initialize, only the initialized flag changes.
     */
    public void stop() {
        if(monitoringConsumer != null){
            monitoringConsumer.stopMonitoring();
            BeaconConsumer.running = false;
        }
        initialized = false;
    }

    public String getMapLink(){
        if(getVisitableId() == null){
            throw new IllegalStateException("Method initialize must me called before");
        }
        StringBuilder sb = new StringBuilder("https://maps.example/#/map?placeId=");
        sb.append(getVisitableId());
        sb.append("&userId=");
        sb.append(userInfo.getUserId());

        return sb.toString();
    }

    /**
     * Throws the same IllegalStateException as getMapLink when no visitable id is set. Interest id
     * "i9" appends &interestId=i9.
     */
    public String getInterestLink(String interestId){
        return getMapLink() + "&interestId=" + interestId;
    }

    /**
     * A null activity fails here with IllegalStateException, before PermissionManager is reached.
     * The returned value comes straight from PermissionManager.
     */
    public boolean requestPermissions(Activity activity){
        if(activity == null){
            throw new IllegalStateException("Activity must not be null");
        }
        return permissionManager.requestPermissions(activity);
    }

    public void requestPermissionsBackground(Activity activity, AlertDialog.Builder alertDialogNoPermission, AlertDialog.Builder alertDialogNotGranted){
        if(activity == null){
            throw new IllegalStateException("Activity must not be null");
        }
        permissionManager.requestPermissionsBackground(activity, alertDialogNoPermission, alertDialogNotGranted);
    }

    public void verifyBluetooth(String errorTitle, String errorText) {
        permissionManager.verifyBluetooth(errorTitle, errorText);
    }

    /**
     * Builds the same base as getMapLink(), then adds one &name=value pair per entry in the map's
     * iteration order. For example, {floor=2} adds &floor=2. A null map returns the base link
     * alone, and a null value is appended as the text "null".
     */
    public String getMapLink(Map<String, String> parameters) {
        if(getVisitableId() == null){
            throw new IllegalStateException("Method initialize must me called before");
        }
        StringBuilder stringBuilder = new StringBuilder("https://maps.example/#/map?placeId=");
        stringBuilder.append(getVisitableId());
        stringBuilder.append("&userId=");
        stringBuilder.append(userInfo.getUserId());

        if(parameters != null) {
            for (String parameterName : parameters.keySet()) {
                stringBuilder.append("&");
                stringBuilder.append(parameterName);
                stringBuilder.append("=");
                stringBuilder.append(parameters.get(parameterName));
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Null is ignored. Because the store is a HashSet, a listener equal to one already present is
     * kept only once.
     */
    public void addBeaconListener(BeaconListener listener) {
        if(listener != null) {
            beaconListeners.add(listener);
        }
    }

    public void removeBeaconListeners() {
        if(beaconListeners.size() > 0){
            beaconListeners.clear();
        }
    }



    /**
     * A non-null view sets disableSyncingForPositioning in the shared options, which changes the
     * default computed by getSyncInterval. It then either creates the single WebViewBeaconListener
     * and adds it to the set, or points the existing listener at the new view. A null view removes
     * and drops the listener, but the positioning flag stays set.
     */
    public void setWebViewClient(WebView webView) {
        if(webView != null) {
            sdkContext.getOptions().setDisableSyncingForPositioning(true);
            if (webViewBeaconListener == null) {
                webViewBeaconListener = new WebViewBeaconListener(context, webView);
                beaconListeners.add(webViewBeaconListener);
            } else {
                webViewBeaconListener.setWebView(webView);
            }
        }else{
            beaconListeners.remove(webViewBeaconListener);
            webViewBeaconListener = null;
        }
    }

    /**
     * Forwards the mode to the AltBeacon BeaconManager of the application context. Any exception
     * is logged and not rethrown.
     */
    public void setBackground(boolean background){
        try {
            BeaconManager.getInstanceForApplication(context.getApplicationContext()).setBackgroundMode(background);
        }catch(Exception ex){
            logManager.e(TAG, "Could not setBackground", ex);
        }
    }

    /**
     * Each call creates a new saver and replaces the field's previous reference.
     */
    public void enablePowerSaver(){
        backgroundPowerSaver = new BackgroundPowerSaver(context);
    }

    /**
     * Returns the live set rather than a copy, so a caller's additions or removals change what the
     * SDK holds.
     */
    public Set<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    public ZaptSDKContext getSdkContext() {
        return sdkContext;
    }

    public String getVisitableId() {
        return visitableId;
    }

    public Boolean isInitialized() {
        return initialized;
    }

    /**
     * Replaces only this reference. The log manager, user info and HTTP service copied in the
     * constructor are kept.
     */
    public void setSdkContext(ZaptSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }
}
