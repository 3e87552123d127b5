/*
 * Speech bridge exposed to page scripts: speak takes a JSON options string, sets rate, language
 * and voice, and queues the text on the Android engine. The engine starts asynchronously, and its
 * init callback registers the progress listener before setting the ready flag that speak checks.
 * Each progress callback becomes a window CustomEvent in the page, posted to the view's UI thread
 * and carrying the utterance ID. The headset profile proxy is requested in the constructor and
 * again after init, so voice recognition can be stopped on a connected headset. shutdown releases
 * the engine and the proxy.
 */
package tech.galvero.sdk.webapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaptTTS {
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    private final TextToSpeech tts;
    private final ZaptWebView webView;
    private final Context context;

    /**
     * False until the engine reports SUCCESS, and stays false on a failed init, so speak returns
     * ERROR until then.
     */
    private Boolean ready = false;
    public static final String TAG = "TTS";

    private Set<BluetoothDevice> pairedDevices;
    /**
     * Written from the profile listener callbacks; null while no headset proxy is connected.
     */
    private BluetoothHeadset btHeadset;

    public ZaptTTS(Context context, ZaptWebView webView) {
        this.webView = webView;
        this.context = context;

        // btHeadset is still null here, so stopBTVoiceRecognition does nothing on this first call;
        // it only requests the proxy.
        setupBluetooth(context);

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // By now the first proxy may have connected, so this call can stop voice
                // recognition on a paired headset before speech starts.
                setupBluetooth(ZaptTTS.this.context);

                setUtteranceProgress();

                // Set last so the listener is in place before any speak call is accepted.
                ZaptTTS.this.ready = status == TextToSpeech.SUCCESS;
            }
        });
    }

    //INFO: Do the text-to-speech
    @JavascriptInterface
    public int speak(String options) throws JSONException {

        if (options == null) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return TextToSpeech.ERROR;
        }

        // Malformed JSON throws JSONException back to the calling script.
        JSONObject jsonOptions = new JSONObject(options);

        if(jsonOptions.isNull("text")) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return TextToSpeech.ERROR_INVALID_REQUEST;
        }

        String content = jsonOptions.getString("text");
        // Defaults are locale "pt-BR", rate 1.0, cancel true when the key is absent or null, and a
        // random ID. nextInt()%9999999 lies in -9999998..9999998, so the ID can be negative.
        String lang = jsonOptions.isNull("locale") ? "pt-BR" : jsonOptions.getString("locale");
        double rate = jsonOptions.isNull("rate") ? 1.0 : jsonOptions.getDouble("rate");
        boolean cancel = jsonOptions.isNull("cancel") || jsonOptions.getBoolean("cancel");
        String id = jsonOptions.isNull("utteranceID") ? ""+(new Random().nextInt()%9999999) :jsonOptions.getString("utteranceID");

        if (tts == null) {
            Log.e(TAG, ERR_ERROR_INITIALIZING);
            return TextToSpeech.ERROR;
        }

        if (!this.ready) {
            Log.e(TAG, ERR_NOT_INITIALIZED);
            return TextToSpeech.ERROR;
        }

        // 1.0 is the normal rate, and the value is narrowed to float for the engine.
        tts.setSpeechRate((float) rate);
        // The locale is a language part and an optional country part, with "_" or "-" between
        // them, such as "en_US" giving ["en","US"]. A bare "en" has an empty country.
        String[] langParts = lang.replace('_','-').split("-");
        String country = langParts.length > 1 ? langParts[1] : "";
        tts.setLanguage(new Locale(langParts[0], country));

        // getDefaultVoice is null while the engine has none set.
        Voice voice = tts.getDefaultVoice();
        // The default voice is kept only when it matches both language and country of the
        // requested locale exactly.
        if(voice == null || !isVoiceLocaleCompatible(voice, lang)){
            Set<Voice> voices = tts.getVoices();
            Voice selectedVoice=null;
            Voice likelyVoice=null;
            Voice likelyLangVoice=null;
            Voice firstVoice=null;
            // Match order is an exact language and country match first. After that comes the last
            // voice whose country contains the requested one (if one is given), then the last
            // whose language contains it, then the first voice seen.
            for (Voice v : voices){
                if(isVoiceLocaleCompatible(v, lang)) {
                    selectedVoice = v;
                    break;
                }
                // For "en-GB" with voices en_US and en_AU, neither matches exactly and no country
                // contains "gb", so likelyLangVoice ends as whichever "en" voice the Set yields
                // last.
                if(!country.isEmpty() && v.getLocale().getCountry().toLowerCase().contains(country.toLowerCase())) likelyVoice = v;
                if(v.getLocale().getLanguage().toLowerCase().contains(langParts[0].toLowerCase())) likelyLangVoice = v;
                if(firstVoice == null) firstVoice = v;
            }
            // Left null when the engine lists no voices, and then only the language from
            // setLanguage applies.
            if(selectedVoice == null && voices.size() > 0) selectedVoice = likelyVoice != null? likelyVoice : likelyLangVoice != null? likelyLangVoice : firstVoice;

            voice = selectedVoice;
        }

        if (voice != null) tts.setVoice(voice);
        // With cancel true, QUEUE_FLUSH drops queued utterances before this one. The ID is passed
        // back in each progress event, and the return is the engine's SUCCESS or ERROR.
        return tts.speak(content, cancel ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, id);
    }

    @JavascriptInterface
    public void stop() {
        if(tts != null) tts.stop();
    }

    /**
     * Not exposed to page scripts. The web view calls this when it is destroyed, to release the
     * engine and the headset proxy.
     */
    public void shutdown() {
        if(tts != null) tts.shutdown();
        if(btHeadset != null) BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
    }

    /**
     * Maps engine callbacks to page event names; onRangeStart fires once per spoken range, so
     * "ttsAndroidProgress" can repeat for one utterance.
     */
    private void setUtteranceProgress(){
        if(tts != null) tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                ZaptTTS.this.sendEvent("ttsAndroidStart",utteranceId);
            }
            @Override
            public void onDone(String utteranceId) {
                ZaptTTS.this.sendEvent("ttsAndroidFinish",utteranceId);
            }
            @Override
            public void onError(String utteranceId) {
                ZaptTTS.this.sendEvent("ttsAndroidError",utteranceId);
            }
            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                ZaptTTS.this.sendEvent("ttsAndroidCancel",utteranceId);
            }
            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                ZaptTTS.this.sendEvent("ttsAndroidProgress",utteranceId);
            }
        });
    }

    /**
     * Any failure, such as a null default adapter on a device without Bluetooth or a missing
     * permission, is printed and skipped, so speech still works without a headset.
     */
    private void setupBluetooth(Context context){
        try {
            stopBTVoiceRecognition();

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = adapter.getBondedDevices();
            // The proxy arrives later through this listener, not when getProfileProxy returns.
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        // The proxy of the setup in onInit replaces the first one, which is closed.
                        if (btHeadset != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                }
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            }, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopBTVoiceRecognition() {
        try {
            if (btHeadset != null && pairedDevices != null) {
                //INFO: stop voice recognition on the first paired headset that accepts it
                Iterator<BluetoothDevice> pairedDeviceIterator = pairedDevices.iterator();
                while (pairedDeviceIterator.hasNext()) {
                    BluetoothDevice device = pairedDeviceIterator.next();
                    // Stops at the first device for which the headset reports success; null
                    // devices are skipped.
                    if (device != null && btHeadset.stopVoiceRecognition(device)) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive match of both language and country. A locale with no country part, like
     * in speak, matches only a voice with no country.
     */
    private boolean isVoiceLocaleCompatible(Voice voice, String locale){
        // "pt_BR" becomes ["pt","br"], which matches a voice with language "pt" and country "BR"
        // in any case.
        String[] langParts = locale.toLowerCase().replace('_','-').split("-");
        return Objects.equals(voice.getLocale().getLanguage().toLowerCase().trim(), langParts[0].trim()) && voice.getLocale().getCountry().toLowerCase().trim().equals(langParts.length > 1 ? langParts[1].trim() : "");
    }

    private void sendEvent(String eventName, String utteranceID){
        // The event name is inserted as is, while JSONObject.quote turns the ID into a
        // double-quoted string literal, so a page reads it as event.detail.
        final String js = "var event = new CustomEvent('"+eventName+"',{detail:"+JSONObject.quote(utteranceID)+"});window.dispatchEvent(event);";


        // Engine callbacks arrive off the UI thread, and evaluateJavascript must run on the view's
        // thread, hence post.
        webView.post(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavaScriptWithFallback(js, null);

            }
        });

    }
}
