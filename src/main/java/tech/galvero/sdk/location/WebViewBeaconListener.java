package tech.galvero.sdk.location;

import android.content.Context;
import android.webkit.WebView;

import java.util.Collection;

import org.json.JSONArray;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

/**
 * Pushes each scan into the page as a window CustomEvent named beaconsAndroidScan whose detail is
 * the array of the beacons' toJSON().
 */
public class WebViewBeaconListener implements BeaconListener {
    private WebView webView;

    public WebViewBeaconListener(Context context, WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onScan(Collection<Beacon> beacons) {
        JSONArray detail = new JSONArray();
        for (Beacon beacon : beacons) {
            detail.put(beacon.toJSON());
        }
        // Scans arrive on the main thread, where evaluateJavascript must run.
        webView.evaluateJavascript("var event = new CustomEvent('beaconsAndroidScan',{detail:" + detail + "});window.dispatchEvent(event);", null);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
