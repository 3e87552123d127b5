/*
 * Tests the app's entry activity as the Dart side sees it: DartSide sends method-channel calls to
 * the set-up MainActivity and collects what it emits on event channels. One test drives the NFC-e
 * scanner from the app channel through to the qrcode and analytics streams. Another checks that
 * identity calls reach the marketing SDK's state. The reader singleton is forgotten first, so no
 * listener from another test receives the read.
 */
package com.velnolix.base.zenlefen_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import br.com.ralratro.mbleitornf.MBLBarcodeActivity;
import br.com.ralratro.mbleitornf.MBLeitorNF;

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import testsupport.CameraFrames;
import testsupport.DartSide;
import testsupport.Providers;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The app's own method channel, as opposed to the plugins' channels.
     */
    private static final String APP = "com.zenlefen.base.zenlefen_mobile/method";

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        Singletons.forget(MBLeitorNF.class);
        Providers.createAll();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    @Test
    public void theStartRegistersBothPluginsAndTheAppChannel() {
        // Each plugin answers on its own channel: the parking plugin knows getPlatformVersion,
        // while unknown methods, even on the app channel, answer "notImplemented".
        assertEquals("Android 15", dart.call("zenlefen_module_parking", "getPlatformVersion", null));
        assertEquals("notImplemented", dart.call("zapt_sdk_flutter", "unknown", null));
        assertEquals("notImplemented", dart.call(APP, "getIsConnectedAndContactKey", null));
    }

    @Test
    public void openQrcodeNfceSendsTheReadValueOnTheQrStream() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Listening before the call ensures the read and analytics events are caught.
        List<Object> responses = dart.listen("com.zenlefen.base.zenlefen_mobile/qrcode");
        List<Object> analytics = dart.listen("com.zenlefen.base.zenlefen_mobile/qrcode_analytics");

        // An empty apiKey sends the read straight to the listener, so the value arrives during
        // showCodeInsideFrame with no wait.
        assertEquals(null, dart.call(APP, "open_qrcode_nfce", Map.of("apiKey", "")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MBLBarcodeActivity.class.getName(), opened.getComponent().getClassName());
        MBLBarcodeActivity screen = Robolectric.buildActivity(MBLBarcodeActivity.class, opened).setup().get();
        CameraFrames.showCodeInsideFrame(screen, "https://nfce.exemplo/qr?p=1");

        // The read URL reaches the Dart side wrapped in a map under "response".
        assertEquals(List.of(Map.of("response", "https://nfce.exemplo/qr?p=1")), responses);
        // Analytics come in order: opening the scanner first, then the completed read.
        assertEquals("sdk: showQRCode", ((Map<?, ?>) analytics.get(0)).get("action"));
        assertEquals("sdk: completouLeituraComQrCode", ((Map<?, ?>) analytics.get(1)).get("action"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contactKeyAndFirstNameReachMarketingCloud() throws Exception {
        assertEquals(null, dart.call(APP, "setContactKey", Map.of("contactKey", "cliente-9")));
        assertEquals(null, dart.call(APP, "setFirstName", Map.of("firstName", "Bia")));

        JSONObject[] state = new JSONObject[1];
        // The state is read right after requestSdk returns, so the test relies on the callback
        // having run by then.
        SFMCSdk.requestSdk(sdk -> state[0] = sdk.getSdkState());
        JSONObject identity = state[0].getJSONObject("IDENTITY");
        assertEquals("cliente-9", identity.getString("profileId"));
        assertEquals("Bia", identity.getJSONObject("profileAttributes").getString("FirstName"));
    }
}
