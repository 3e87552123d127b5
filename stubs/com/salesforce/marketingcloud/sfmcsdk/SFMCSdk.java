package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Salesforce Marketing Cloud's SDK (a push and marketing service, not served): one
 * in-memory SDK, ready at once, whose profile, push and geofence state and tracked events follow
 * the calls; {@link #getSdkState()} reports that state.
 */
public final class SFMCSdk {

    /** Gets the SDK once it is ready. */
    public interface SFMCSdkReadyListener {
        void ready(SFMCSdk sdk);
    }

    /** Gets the push module once it is ready. */
    public interface PushModuleReadyListener {
        void ready(PushModuleInterface pushModule);
    }

    private static final SFMCSdk INSTANCE = new SFMCSdk();

    private final Identity identity = new Identity();
    private final PushModuleInterface push = new PushModuleInterface();
    private final JSONArray eventos = new JSONArray();

    private SFMCSdk() {
    }

    public static void requestSdk(SFMCSdkReadyListener listener) {
        // Here the listener always runs at once, on the calling thread, unlike the SDK, which may
        // call it later, once initialization ends.
        listener.ready(INSTANCE);
    }

    public static void track(EventManager.Event event) {
        synchronized (INSTANCE) {
            INSTANCE.eventos.put(event.toJson());
        }
    }

    public Identity getIdentity() {
        return identity;
    }

    public void mp(PushModuleReadyListener listener) {
        listener.ready(push);
    }

    public synchronized JSONObject getSdkState() {
        try {
            return new JSONObject()
                    .put("IDENTITY", new JSONObject()
                            .put("profileId", identity.profileId == null ? JSONObject.NULL : identity.profileId)
                            .put("profileAttributes", new JSONObject(identity.atributos)))
                    .put("PUSH", new JSONObject()
                            .put("pushEnabled", push.pushMessageManager.pushToken != null)
                            .put("pushToken", push.pushMessageManager.pushToken == null ? JSONObject.NULL : push.pushMessageManager.pushToken)
                            .put("geofenceMessagingEnabled", push.regionMessageManager.geofence))
                    .put("EVENTS", new JSONArray(eventos.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Identity {
        private String profileId;
        private final Map<String, String> atributos = new LinkedHashMap<>();

        public void setProfileId(String profileId) {
            synchronized (INSTANCE) {
                this.profileId = profileId;
            }
        }

        public void setProfileAttribute(String key, String value) {
            synchronized (INSTANCE) {
                atributos.put(key, value);
            }
        }
    }

    public static final class PushModuleInterface {
        private final PushMessageManager pushMessageManager = new PushMessageManager();
        private final RegionMessageManager regionMessageManager = new RegionMessageManager();

        public PushMessageManager getPushMessageManager() {
            return pushMessageManager;
        }

        public RegionMessageManager getRegionMessageManager() {
            return regionMessageManager;
        }
    }

    public static final class PushMessageManager {
        private String pushToken;

        /** The device's push registration, once push is enabled; null before. */
        public String getPushToken() {
            return pushToken;
        }

        public void enablePush() {
            synchronized (INSTANCE) {
                if (pushToken == null) {
                    // Unlike the SDK, which gets its token from push registration, this token is a
                    // random UUID, made on the first call and kept after that.
                    pushToken = UUID.randomUUID().toString();
                }
            }
        }
    }

    public static final class RegionMessageManager {
        private boolean geofence;

        public void enableGeofenceMessaging() {
            synchronized (INSTANCE) {
                geofence = true;
            }
        }
    }
}
