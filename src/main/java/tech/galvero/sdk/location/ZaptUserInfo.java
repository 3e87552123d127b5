/*
 * Keeps one user profile per process. The user id comes from the device's ANDROID_ID, and the
 * device id joins the build manufacturer, model, platform name and OS release. The profile also
 * holds an optional visitable id, a user name and a string map of custom data. getInstance first
 * recovers a saved JSON record from private shared preferences and builds fresh values only when
 * none parses. commit writes the record back, and clear wipes the preferences file. The static log
 * manager must be set before getInstance, because recovery logs through it.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZaptUserInfo {
    private static final String ANDROID_PLATFORM = "Android";
    private static final String ZAPT_USER_INFO_KEY = "ZAPT_USER_INFO_KEY";
    /**
     * Shared by all instances and set by ZaptSDKContext. recover and fromJSON call it directly, so
     * if it is still null their first log call throws NullPointerException.
     */
    private static LogManager logManager;


    private Map<String, String> categories;
    private String userName;
    private String visitableId;

    private Context context;
    private String userId;
    private String deviceId;

    private static ZaptUserInfo INSTANCE;

    /**
     * Both fields are still null here, so the getters compute fresh values. fromJSON later
     * overwrites them with the saved ones.
     */
    protected ZaptUserInfo(Context context){
        this.context = context;
        this.userId = getUserId();
        this.deviceId = getDeviceId();

        this.categories = new HashMap<>();
    }

    /**
     * Computed lazily and cached. A null ANDROID_ID leaves the field null, so the lookup runs
     * again on the next call.
     */
    public String getUserId(){
        if(userId == null){
            userId = getUuid(context);
        }

        return userId;
    }


    /**
     * Example: manufacturer "M", model "X1" and release "14" give "M_X1_Android_14".
     */
    public String getDeviceId() {
        if(deviceId == null){
            deviceId = getManufacturer() + "_" + getModel() + "_" + ANDROID_PLATFORM + "_" + getOSVersion();
        }

        return deviceId;
    }

    public String getUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * apply writes asynchronously, so the second log line means the edit was queued, not that it
     * reached disk. If serialization failed, the stored text is "null". fromJSON rejects that
     * text, and getInstance then builds a fresh profile.
     */
    public void commit() {
        SharedPreferences pref = context.getSharedPreferences("ZAPT_SDK_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saving user locally");
        editor.putString(ZAPT_USER_INFO_KEY, toJSON());
        editor.apply();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saved user locally");
    }

    /**
     * Returns null when nothing is saved or when the saved text does not parse, which lets
     * getInstance fall back to a new instance.
     */
    public static ZaptUserInfo recover(Context context, LogManager logManager) {
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovering user locally");

        SharedPreferences pref = context.getSharedPreferences("ZAPT_SDK_PREFERENCES", Context.MODE_PRIVATE);
        String value = pref.getString(ZAPT_USER_INFO_KEY, null);
        ZaptUserInfo userInfo = null;

        if (value != null) {
            userInfo = fromJSON(value, context);
            logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovered user locally");
        }

        return userInfo;
    }


    /**
     * Null fields are left out because put removes a key when given null. Categories become a
     * nested object. Any JSONException before the return yields the literal string "null".
     */
    public String toJSON() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("userId", userId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("visitableId", visitableId);

            try {
                jsonObject.put("userName", userName);
            } catch (JSONException e) {
                //no-op
            }

            if (categories != null) {
                jsonObject.put("categories", new JSONObject(categories));
            }

            return jsonObject.toString();
        } catch (JSONException e) {
        }

        return "null";
    }

    /**
     * userId and deviceId are required. toJSON leaves out null fields, so a record saved while
     * visitableId was null recovers with a null visitableId.
     */
    protected static ZaptUserInfo fromJSON(String value, Context context)  {
        // Creating the instance first reads fresh ids from the device. The saved values then
        // replace them, so a restored profile keeps its original ids.
        try {
            JSONObject jsonObject = new JSONObject(new JSONTokener(value));

            ZaptUserInfo userInfo = new ZaptUserInfo(context);

            userInfo.userId = jsonObject.getString("userId");
            userInfo.deviceId = jsonObject.getString("deviceId");
            userInfo.visitableId = jsonObject.optString("visitableId", null);

            // userName is optional: a missing key leaves it null.
            try {
                userInfo.userName = jsonObject.getString("userName");
            } catch (JSONException e){
                //no-op
            }

            // A missing or non-object categories entry is only logged, and the constructor's empty
            // map is kept. getString turns each value into text, and entries read before a failure
            // stay in the map.
            try {
                JSONObject categories = jsonObject.getJSONObject("categories");

                if(categories != null) {

                    Iterator<String> it = categories.keys();

                    if(it != null) {

                        while (it.hasNext()) {
                            String key = it.next();
                            userInfo.categories.put(key, categories.getString(key));
                        }
                    }
                }
            } catch (JSONException e) {
                logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Could not get user categories");
            }

            return userInfo;
        }  catch (JSONException e){
            return null;
        }
    }

    /**
     * Saved data takes priority over fresh device values. As with the other singletons, the
     * Context from the first call is the one that is kept.
     */
    public static ZaptUserInfo getInstance(Context context) {
        if(INSTANCE == null){
            INSTANCE = recover(context, logManager);

            if(INSTANCE == null) {
                INSTANCE = new ZaptUserInfo(context);
            }
        }

        return INSTANCE;
    }

    /**
     * editor.clear removes every key in ZAPT_SDK_PREFERENCES, not only this record, and commit
     * writes synchronously. In memory only the data map and user name reset. userId, deviceId and
     * visitableId stay, so a later commit saves them again.
     */
    public void clear(){
        SharedPreferences pref = context.getSharedPreferences("ZAPT_SDK_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();


        setCategories(new HashMap<String, String>());
        setUserName(null);
    }

    public static void setLogManager(LogManager logManager) {
        ZaptUserInfo.logManager = logManager;
    }

    /*** setters and getters ***/

    /**
     * @deprecated use getData() instead.
     */
    @Deprecated
    public Map<String, String> getCategories() {
        return categories;
    }

    /**
     * Returns the same live map as getCategories. Edits reach storage only after commit.
     */
    public Map<String, String> getData() {
        return categories;
    }

    public String getUserName() {
        return userName;
    }

    public String getVisitableId(){
        return visitableId;
    }


    /**
     * A null map is stored as given. toJSON then leaves categories out, and a later recover yields
     * an empty map.
     */
    public void setCategories(Map<String, String> categories) {
        this.categories = categories;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVisitableId(String visitableId){
        this.visitableId = visitableId;
    }
}
