/*
 * Tests the Flutter plugin by sending method calls on the zapt_sdk_flutter channel through
 * DartSide, as Dart would, and then checking the SDK singletons. Host is a FlutterActivity that
 * registers the plugin, so most tests run with an activity attached. The last test uses an engine
 * without any activity to show that initialize and the permission calls then do nothing. setUp
 * resets the SDK and starts the analytics server before the activity exists. Scans reach the event
 * stream only after addListener, listen and initialize.
 */
package tech.galvero.zapt_sdk_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import localservers.LocationAnalyticsServer;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.galvero.sdk.location.ZaptSDK;
import tech.galvero.sdk.location.ZaptSDKOptions;
import tech.galvero.sdk.location.ZaptSDKTest;
import tech.galvero.sdk.location.ZaptUserInfo;
import testsupport.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ZaptSdkFlutterPluginTest {

    /** The app's Flutter screen, registering the plugin with its engine. */
    public static class Host extends FlutterActivity {
        @Override
        public void configureFlutterEngine(FlutterEngine flutterEngine) {
            // Registering in configureFlutterEngine attaches the plugin to this activity's engine,
            // which gives it an activity for permission requests and dialogs.
            flutterEngine.getPlugins().add(new ZaptSdkFlutterPlugin());
        }
    }

    private Application app;
    private Host host;
    private DartSide dart;

    @Before
    public void setUp() {
        app = ZaptSDKTest.freshSdk();
        // Started for every test, since initialize sends events to it.
        LocationAnalyticsServer.start();
        host = Robolectric.buildActivity(Host.class).setup().get();
        dart = new DartSide(host);
    }

    /**
     * Returns the plugin's reply; the tests show values, an "error …" string, or "notImplemented"
     * for unknown methods.
     */
    private Object call(String method, Object arguments) {
        return dart.call("zapt_sdk_flutter", method, arguments);
    }

    /** The Bluetooth radio: hands AltBeacon's ranging callbacks one scan. */
    private void scan(org.altbeacon.beacon.Beacon... found) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(found), new Region("all", null, null, null));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Raw rssi -70 with a running average of -69.5, so the streamed map shows which one the plugin
     * forwards.
     */
    private static org.altbeacon.beacon.Beacon beacon() {
        return new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("7").setId3("3").setRssi(-70).setRunningAverageRssi(-69.5).setTxPower(-59)
                .setBluetoothAddress("00:11:22:33:44:55").build();
    }

    private String lastRequestedPermission() {
        // Only the first permission of the most recent request is compared.
        return shadowOf(host).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void initializeStartsTheSdkForThePlaceOnce() {
        assertEquals(true, call("initialize", "mall-1"));
        // The second initialize still answers true, but the asserts below show the SDK keeps the
        // first place, mall-1.
        assertEquals(true, call("initialize", "mall-2"));

        ZaptSDK sdk = ZaptSDK.getInstance(app);
        assertTrue(sdk.isInitialized());
        assertEquals("mall-1", sdk.getVisitableId());
        assertEquals("mall-1", ZaptUserInfo.getInstance(app).getVisitableId());
        // Initialize through the plugin also asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequestedPermission());
    }

    @Test
    public void stopEndsTheSdk() {
        call("initialize", "mall-1");

        assertEquals(true, call("stop", null));

        assertFalse(ZaptSDK.getInstance(app).isInitialized());
    }

    @Test
    public void setVisitableKeepsTheLastId() {
        assertEquals(true, call("setVisitable", "mall-7"));
        // A null id is ignored, so the previous mall-7 stays.
        call("setVisitable", null);

        assertEquals("mall-7", ZaptSDK.getInstance(app).getVisitableId());
        assertEquals("mall-7", ZaptUserInfo.getInstance(app).getVisitableId());
    }

    @Test
    public void getMapLinkLinksThePlaceWithItsOptions() {
        Map<String, Object> args = new HashMap<>();
        args.put("placeId", "abc");
        assertEquals("https://maps.example/#/map?placeId=abc&userId=a1b2c3", call("getMapLink", args));
        // getMapLink initializes the SDK for the given place as a side effect.
        assertTrue(ZaptSDK.getInstance(app).isInitialized());

        args.put("options", Collections.singletonMap("floor", "2"));
        assertEquals("https://maps.example/#/map?placeId=abc&userId=a1b2c3&floor=2", call("getMapLink", args));

        args.put("placeId", "");
        // An empty placeId answers an empty string instead of a link.
        assertEquals("", call("getMapLink", args));
    }

    @Test
    public void getMapLinkWithoutPlaceIdAnswersAnError() {
        // Without placeId the reply is a plain string starting "error error: ", a normal answer
        // and not a channel error.
        assertTrue(((String) call("getMapLink", Collections.singletonMap("options", null))).startsWith("error error: "));
    }

    @Test
    public void requestPermissionsAsksForLocation() {
        assertEquals(true, call("requestPermissions", null));

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastRequestedPermission());
    }

    @Test
    public void requestPermissionsBackgroundExplainsWithTheGivenOrDefaultTexts() {
        Map<String, String> texts = new HashMap<>();
        texts.put("titleAlert", "Location all the time");
        texts.put("messageAlert", "For offers nearby");
        // The dialog texts come from the keys titleAlert and messageAlert.
        assertEquals(true, call("requestPermissionsBackground", texts));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location all the time", shadowOf(dialog).getTitle());
        assertEquals("For offers nearby", shadowOf(dialog).getMessage());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lastRequestedPermission());

        // Null arguments fall back to built-in texts; after the earlier request, this call shows
        // the refusal dialog with its default title.
        call("requestPermissionsBackground", null);
        assertEquals("Funcionalidade limitada sem a permissão de localização",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void addListenerStreamsTheScansWhileInTheForeground() {
        assertEquals(true, call("addListener", "beacons"));
        // listen subscribes to the "beacons" event stream that addListener set up; each scan adds
        // one element to events.
        List<Object> events = dart.listen("beacons");
        call("initialize", "mall-1");

        scan(beacon());

        // Each event is a list of beacon maps; the map's "rssi" is the running average -69.5, not
        // the raw -70.
        Map<?, ?> seen = (Map<?, ?>) ((List<?>) events.get(0)).get(0);
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", seen.get("uuid"));
        assertEquals(7, seen.get("major"));
        assertEquals(3, seen.get("minor"));
        assertEquals(-69.5, seen.get("rssi"));
        assertEquals(-59, seen.get("txPower"));
        assertEquals("00:11:22:33:44:55", seen.get("macAddress"));

        // Reporting the app's only process as cached makes it count as in the background, so the
        // next scan is not streamed and events stays at one.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        scan(beacon());
        assertEquals(1, events.size());
    }

    @Test
    public void removeLocationListenerEndsTheScans() {
        call("addListener", "beacons");
        List<Object> events = dart.listen("beacons");
        call("initialize", "mall-1");

        // After this, scans are no longer forwarded to the stream.
        assertEquals(true, call("removeLocationListener", null));

        scan(beacon());
        assertTrue(events.isEmpty());
    }

    @Test
    public void optionMethodsSetTheSdkOptions() {
        assertEquals(true, call("setDisableSyncingForPositioning", false));
        assertEquals(true, call("setDisableSyncingForAnalytics", true));
        assertEquals(true, call("setDebug", true));

        ZaptSDKOptions options = ZaptSDKOptions.getInstance();
        assertFalse(options.getDisableSyncingForPositioning());
        assertTrue(options.getDisableSyncingForAnalytics());
        assertTrue(options.getDebug());
        // A method the plugin does not handle answers notImplemented.
        assertEquals("notImplemented", call("getPlatformVersion", null));
    }

    @Test
    public void withoutAnActivityNothingIsInitializedOrAsked() {
        // An engine with no activity attached.
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new ZaptSdkFlutterPlugin());
        DartSide alone = new DartSide(engine);

        assertEquals(true, alone.call("zapt_sdk_flutter", "initialize", "mall-1"));
        assertEquals(true, alone.call("zapt_sdk_flutter", "requestPermissions", null));
        assertEquals(true, alone.call("zapt_sdk_flutter", "requestPermissionsBackground", null));

        assertFalse(ZaptSDK.getInstance(app).isInitialized());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
