/*
 * Runs the whole app once for inspection instead of asserting anything. Every event channel is
 * subscribed before the single call, so no early event is lost. After the call the main looper is
 * settled, and each screen the call started is built, optionally shown the QR code, settled and
 * printed. The collected events are printed last, once the screens have had their turn.
 */
package com.velnolix.base.zenlefen_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localservers.LocalServers;
import testsupport.CameraFrames;
import testsupport.DartSide;
import testsupport.Providers;

/**
 * The README's start: the local servers and the manifest's providers, then MainActivity under
 * Robolectric, with the Dart side making one call (-Dchannel, -Dmethod, -Darguments as JSON; -Dqr
 * shows the camera a QR code).
 * Prints the reply, the events on the app's and plugins' event channels, and the screen that
 * opened with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Channels heard during the run; the map filled from them keeps this order for the final
     * printout.
     */
    private static final String[] EVENT_CHANNELS = {"com.zenlefen.base.zenlefen_mobile/qrcode",
            "com.zenlefen.base.zenlefen_mobile/qrcode_analytics", "com.zenlefen.base.zenlefen_mobile/event",
            "com.zenlefen.base.zenlefen_mobile/parking"};

    @Test
    public void run() throws Exception {
        LocalServers.startAll();
        Providers.createAll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        Map<String, List<Object>> events = new LinkedHashMap<>();
        for (String channel : EVENT_CHANNELS) {
            events.put(channel, dart.listen(channel));
        }

        // Without -Darguments the text "null" parses to JSONObject.NULL, which dartValue turns
        // into a Java null; -Darguments={"apiKey":""} becomes a map with one empty-string entry.
        Object arguments = dartValue(new JSONTokener(System.getProperty("arguments", "null")).nextValue());
        // Unlike the arguments, channel and method have no defaults.
        System.out.println("reply: " + dart.call(System.getProperty("channel"), System.getProperty("method"), arguments));
        settle();
        // Each round takes one started intent off the queue, so the loop ends once none is left.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // The class is loaded from the intent's component name, and building from the intent
            // carries its extras to the screen.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup().get();
            // A screen with the delimitador view is treated as the scanner and shown the code;
            // other screens are only printed.
            if (System.getProperty("qr") != null && screen.findViewById(br.com.ralratro.mbleitornf.R.id.delimitador) != null) {
                CameraFrames.showCodeInsideFrame(screen, System.getProperty("qr"));
            }
            settle();
            List<String> texts = new ArrayList<>();
            visibleTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("screen: " + screen.getClass().getSimpleName() + " " + texts);
        }
        settle();
        events.forEach((channel, received) -> System.out.println("events on " + channel + ": " + received));
    }

    /** Lets the servers answer and the main thread run what they post. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling plus a 20 ms sleep give the servers at least one second; there is
        // no condition to stop early.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** JSON as Dart's standard codec hands it over: maps, lists and plain values. */
    private static Object dartValue(Object json) throws Exception {
        // Keys keep the order in which the JSONObject iterates them; nested objects and arrays are
        // converted recursively.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dartValue(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(dartValue(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null at any depth, while strings, numbers and booleans pass
        // through as parsed, so [1,{"a":null}] becomes a list holding 1 and a map with a null
        // value.
        return json == JSONObject.NULL ? null : json;
    }
}
