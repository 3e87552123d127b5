/*
 * Calls the Kotlin companion's notification helpers, then checks their effect in the marketing
 * SDK's state JSON. That state is read back through requestSdk.
 */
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

    private static JSONObject sdkState() {
        JSONObject[] state = new JSONObject[1];
        // The callback must run before requestSdk returns; otherwise state[0] stays null and the
        // caller fails on it.
        SFMCSdk.requestSdk(sdk -> state[0] = sdk.getSdkState());
        return state[0];
    }

    @Test
    public void pushTokenIsLoggedOnceEnabledAndGeofencingFollows() throws Exception {
        MarketingCloudNotification.Companion.setEnablePush();
        MarketingCloudNotification.Companion.setStartWatchingLocation();
        MarketingCloudNotification.Companion.getToken();

        JSONObject push = sdkState().getJSONObject("PUSH");
        assertTrue(push.getBoolean("pushEnabled"));
        assertTrue(push.getBoolean("geofenceMessagingEnabled"));
        // getToken writes the token under the log tag "TOKEN", and some logged message must equal
        // the token held in the PUSH state.
        assertTrue(ShadowLog.getLogsForTag("TOKEN").stream().anyMatch(l -> l.msg.equals(push.optString("pushToken"))));
    }

    @Test
    public void trackedEventsKeepTheirAttributes() throws Exception {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("loja", "12");
        MarketingCloudNotification.Companion.trackEvent("abriu_loja", attributes);
        MarketingCloudNotification.Companion.trackEvent("abriu_app", null);

        JSONArray events = sdkState().getJSONArray("EVENTS");
        // The two new events are the last two entries, so events already in the state don't
        // matter: with 5 entries they sit at indexes 3 and 4.
        JSONObject withAttributes = events.getJSONObject(events.length() - 2);
        assertEquals("abriu_loja", withAttributes.getString("name"));
        assertEquals("12", withAttributes.getJSONObject("attributes").getString("loja"));
        // Null attributes are stored as an empty attributes object.
        assertEquals(0, events.getJSONObject(events.length() - 1).getJSONObject("attributes").length());
    }
}
