/*
 * Drives the location SDK end to end under Robolectric. Each test resets the SDK's singletons
 * through freshSdk, initializes the SDK for a place id, and then checks what happened: events on a
 * local analytics server, regions and notifiers on AltBeacon's BeaconManager, listeners, web
 * views, permission requests and stored user info. Scans are played by calling the ranging
 * notifiers the SDK registered with BeaconManager, so scan only reaches anything after initialize
 * has run. freshSdk is public and static so the web view and Flutter tests can reuse it. The
 * persistence tests also call it mid-test, which drops in-memory state but keeps what the app
 * stored.
 */
package tech.galvero.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import localservers.LocationAnalyticsServer;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.webapp.ZaptWebView;

@RunWith(RobolectricTestRunner.class)
public class ZaptSDKTest {
    private Application app;

    /** Each test starts with a fresh app: the SDK's singletons are dropped, the device has an id. */
    public static Application freshSdk() {
        // Nulling each INSTANCE field makes the next getInstance build a new object. That way an
        // initialized flag or an option set by an earlier test does not carry over; a class left
        // out of this list would keep its earlier instance.
        for (Class<?> c : Arrays.asList(ZaptSDK.class, ZaptSDKContext.class, ZaptSDKOptions.class, ZaptUserInfo.class, HTTPService.class)) {
            ReflectionHelpers.setStaticField(c, "INSTANCE", null);
        }
        // AltBeacon keeps its singleton in sInstance; clearing it drops earlier tests' ranged
        // regions and notifiers, which the region-count and empty-notifier assertions depend on.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // This fixed ANDROID_ID is the value the tests later expect as userId in events, map links
        // and recovered user info.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Declares Bluetooth LE support on the shadow package manager, so code that checks for the
        // feature finds it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return app;
    }

    @Before
    public void setUp() {
        app = freshSdk();
    }

    /** The Bluetooth radio: hands AltBeacon's ranging callback one scan. */
    private void scan(org.altbeacon.beacon.Beacon... found) {
        // Every notifier registered with the manager gets the scan; when none is registered, as
        // before initialize or after stop, the scan reaches nothing.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(found), new Region("all", null, null, null));
        }
        // Idling the main looper runs whatever the SDK posted while handling the scan, so
        // assertions right after scan see delivered results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The running average is set to rssi + 0.5 so a test can tell which value reached a consumer;
     * for rssi -70 the average is -69.5.
     */
    private static org.altbeacon.beacon.Beacon beacon(String minor, int rssi) {
        return new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("7").setId3(minor).setRssi(rssi).setRunningAverageRssi(rssi + 0.5).setTxPower(-59)
                .setBluetoothAddress("00:11:22:33:44:55").build();
    }

    @Test
    public void initializeSendsTheInitEventAndStartsRanging() throws Exception {
        LocationAnalyticsServer server = LocationAnalyticsServer.start();
        ZaptSDK sdk = ZaptSDK.getInstance(app);

        sdk.initialize("mall-init");

        // The init event arrives asynchronously, so this polls up to 50 times, 100 ms apart, about
        // five seconds. If nothing arrives, event stays null and the getString below throws,
        // failing the test.
        JSONObject event = null;
        for (int i = 0; i < 50 && event == null; i++) {
            for (JSONObject e : server.getEvents()) {
                if ("mall-init".equals(e.optString("visitable"))) event = e;
            }
            Thread.sleep(100);
        }
        assertEquals("sdk", event.getString("context"));
        assertEquals("a1b2c3", event.getString("userId"));
        // deviceId is compared with the SDK's own user info and not with the fixed ANDROID_ID used
        // for userId.
        assertEquals(sdk.getSdkContext().getUserInfo().getDeviceId(), event.getString("deviceId"));
        assertTrue(sdk.isInitialized());
        assertTrue(BeaconConsumer.running);
        // Initialize ranges exactly one region.
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangedRegions().size());
    }

    @Test
    public void analyticsSyncingOffSendsNothing() throws Exception {
        LocationAnalyticsServer server = LocationAnalyticsServer.start();
        // The option is set before initialize, so the init event is already covered by it.
        ZaptSDKOptions.getInstance().setDisableSyncingForAnalytics(true);

        ZaptSDK.getInstance(app).initialize("mall-quiet");

        // Proving that nothing was sent needs a fixed wait; the check only covers events that
        // would arrive within half a second.
        Thread.sleep(500);
        for (JSONObject e : server.getEvents()) {
            assertFalse("mall-quiet".equals(e.optString("visitable")));
        }
    }

    @Test
    public void mapAndInterestLinksCarryPlaceAndUser() {
        ZaptSDK sdk = ZaptSDK.getInstance(app);
        // Before initialize there is no place id, and getMapLink throws IllegalStateException.
        assertThrows(IllegalStateException.class, sdk::getMapLink);

        sdk.initialize("abc");

        // The link carries the place id passed to initialize and the device's ANDROID_ID as
        // userId.
        assertEquals("https://maps.example/#/map?placeId=abc&userId=a1b2c3", sdk.getMapLink());
        // An interest id and map options are both appended as extra query parameters after the
        // plain map link.
        assertEquals(sdk.getMapLink() + "&interestId=i9", sdk.getInterestLink("i9"));
        assertEquals(sdk.getMapLink() + "&floor=2", sdk.getMapLink(Collections.singletonMap("floor", "2")));
    }

    @Test
    public void stopEndsRanging() {
        ZaptSDK sdk = ZaptSDK.getInstance(app);
        sdk.initialize("mall-stop");

        sdk.stop();

        assertFalse(sdk.isInitialized());
        assertFalse(BeaconConsumer.running);
        // Stop removes both the region and the notifiers, so a later scan reaches no one.
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
    }

    @Test
    public void listenersGetEachScan() {
        ZaptSDK sdk = ZaptSDK.getInstance(app);
        List<Beacon> got = new ArrayList<>();
        // A listener added before initialize still receives the scans that come after it.
        sdk.addBeaconListener((Collection<Beacon> beacons) -> got.addAll(beacons));
        sdk.initialize("mall-scan");

        scan(beacon("3", -70));

        assertEquals(1, got.size());
        Beacon b = got.get(0);
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", b.getUuid());
        assertEquals(Integer.valueOf(7), b.getMajor());
        assertEquals(Integer.valueOf(3), b.getMinor());
        assertEquals(Integer.valueOf(-70), b.getRssi());
        // avgRssi comes from the running average, -70 + 0.5 = -69.5, while rssi keeps the raw -70.
        assertEquals(-69.5, b.getAvgRssi(), 0.001);
        assertEquals(Integer.valueOf(-59), b.getTxPower());
        assertEquals("00:11:22:33:44:55", b.getMacAddress());
    }

    @Test
    public void theWebViewGetsEachScanAsAnEvent() {
        ZaptSDK sdk = ZaptSDK.getInstance(app);
        // Simply constructing a ZaptWebView before initialize is enough for it to receive scans;
        // it is never attached to a window.
        WebView page = new ZaptWebView(app);
        sdk.initialize("mall-web");

        scan(beacon("4", -60));

        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("var event = new CustomEvent('beaconsAndroidScan',{detail:[{"));
        // The page's "rssi" is -59.5, the running average of the beacon built with rssi -60, so
        // the web view forwards the averaged value under that key.
        assertTrue(js, js.contains("\"minor\":4") && js.contains("\"rssi\":-59.5"));
    }

    @Test
    public void backgroundModeFollowsTheApp() {
        ZaptSDK.getInstance(app).initialize("mall-bg");
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);

        // setup() drives the activity to resumed, where ranging stays in foreground mode; pause
        // and stop then switch BeaconManager to background mode.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(beacons.getBackgroundMode());
        screen.pause().stop();
        assertTrue(beacons.getBackgroundMode());
    }

    @Test
    public void initializeRequestingPermissionsAsksForTheMissingOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Coarse location is already granted, so the expected request lists only the other three
        // permissions, in this exact order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        ZaptSDK.getInstance(app).initializeRequestingPermissions("mall-p", activity);

        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The SDK is initialized even though none of the requested permissions has been granted.
        assertTrue(ZaptSDK.getInstance(app).isInitialized());
    }

    @Test
    public void backgroundLocationIsExplainedAskedAndThenShownAsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZaptSDK sdk = ZaptSDK.getInstance(app);

        // The first call shows the explaining dialog, and dismissing it triggers the background
        // location request. The second call comes after that request, which Robolectric left
        // ungranted, so it shows the second builder's dialog instead.
        sdk.requestPermissionsBackground(activity, new AlertDialog.Builder(activity).setTitle("Why"), new AlertDialog.Builder(activity).setTitle("Limited"));
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Why", shadowOf(why).getTitle());
        why.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        sdk.requestPermissionsBackground(activity, new AlertDialog.Builder(activity).setTitle("Why"), new AlertDialog.Builder(activity).setTitle("Limited"));
        assertEquals("Limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void syncIntervalFollowsTheSyncFlags() {
        ZaptSDKOptions options = ZaptSDKOptions.getInstance();
        // The test expects 900 as the default and 27000 once a ZaptWebView exists. Disabling
        // analytics syncing gives Integer.MAX_VALUE, and an explicit setSyncInterval overrides all
        // of these.
        assertEquals(900, options.getSyncInterval());

        new ZaptWebView(app);
        assertEquals(27000, options.getSyncInterval());

        options.setDisableSyncingForAnalytics(true);
        assertEquals(Integer.MAX_VALUE, options.getSyncInterval());

        options.setSyncInterval(60);
        assertEquals(60, options.getSyncInterval());
    }

    @Test
    public void userInfoPersistsAndIsRecovered() {
        ZaptUserInfo info = ZaptSDKContext.getInstance(app).getUserInfo();
        info.setVisitableId("mall-9");
        info.setUserName("Ana");
        info.getData().put("tier", "gold");
        // Idling after commit runs anything commit queued on the main looper before the singletons
        // are reset.
        info.commit();
        shadowOf(Looper.getMainLooper()).idle();

        // freshSdk clears only the in-memory singletons, so the recovered values must come from
        // what commit stored.
        freshSdk();
        ZaptUserInfo recovered = ZaptSDKContext.getInstance(app).getUserInfo();

        assertEquals("mall-9", recovered.getVisitableId());
        assertEquals("Ana", recovered.getUserName());
        assertEquals("gold", recovered.getData().get("tier"));
        assertEquals("a1b2c3", recovered.getUserId());
    }

    @Test
    public void aRecordWithoutVisitableIsRecovered() {
        ZaptUserInfo info = ZaptSDKContext.getInstance(app).getUserInfo();
        info.setUserName("Ana");
        info.commit();
        shadowOf(Looper.getMainLooper()).idle();

        freshSdk();
        ZaptUserInfo recovered = ZaptSDKContext.getInstance(app).getUserInfo();

        assertEquals("Ana", recovered.getUserName());
        // A record saved without a visitable id comes back with a null visitableId while its other
        // fields load normally.
        assertNull(recovered.getVisitableId());
        assertEquals("a1b2c3", recovered.getUserId());
    }
}
