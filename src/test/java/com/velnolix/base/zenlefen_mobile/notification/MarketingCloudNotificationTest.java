package com.velnolix.base.zenlefen_mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MarketingCloudNotificationTest {

    private static JSONObject estado() {
        JSONObject[] estado = new JSONObject[1];
        SFMCSdk.requestSdk(sdk -> estado[0] = sdk.getSdkState());
        return estado[0];
    }

    @Test
    public void pushTokenIsLoggedOnceEnabledAndGeofencingFollows() throws Exception {
        MarketingCloudNotification.Companion.setEnablePush();
        MarketingCloudNotification.Companion.setStartWatchingLocation();
        MarketingCloudNotification.Companion.getToken();

        JSONObject push = estado().getJSONObject("PUSH");
        assertTrue(push.getBoolean("pushEnabled"));
        assertTrue(push.getBoolean("geofenceMessagingEnabled"));
        assertTrue(ShadowLog.getLogsForTag("TOKEN").stream().anyMatch(l -> l.msg.equals(push.optString("pushToken"))));
    }

    @Test
    public void trackedEventsKeepTheirAttributes() throws Exception {
        Map<String, String> atributos = new HashMap<>();
        atributos.put("loja", "12");
        MarketingCloudNotification.Companion.trackEvent("abriu_loja", atributos);
        MarketingCloudNotification.Companion.trackEvent("abriu_app", null);

        JSONArray eventos = estado().getJSONArray("EVENTS");
        JSONObject comAtributos = eventos.getJSONObject(eventos.length() - 2);
        assertEquals("abriu_loja", comAtributos.getString("name"));
        assertEquals("12", comAtributos.getJSONObject("attributes").getString("loja"));
        assertEquals(0, eventos.getJSONObject(eventos.length() - 1).getJSONObject("attributes").length());
    }
}
