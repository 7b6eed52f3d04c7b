/*
 * Synthesises text offline with Android's on-device TextToSpeech engine and returns the clip to
 * JavaScript as Base64 WAV, under the field names that PsciTtsPlayer.play takes. The engine starts
 * asynchronously on first use: calls that arrive before it reports wait in waitingCalls and run
 * then, and a failed start rejects them and every later call. Each synthesis writes its own cache
 * file under its own utterance id, which the progress listener uses to settle the call, and every
 * exit deletes that file. shutdown stops the engine and rejects whatever is waiting or running; a
 * later call starts a fresh engine. All state is shared under engineLock.
 */
package cn.com.jalrolin.psci;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OfflineSpeechSynthesizer {
    // The type that PsciTtsPlayer.play stores as a .wav file.
    private static final String MIME_TYPE = "audio/wav";
    // engineStatus while the engine has not reported yet; it then holds the OnInitListener's
    // TextToSpeech.SUCCESS or TextToSpeech.ERROR.
    private static final int ENGINE_STARTING = 1;

    // Guards every field below; the *Locked helpers assume it is already held.
    private final Object engineLock = new Object();
    private final Context context;
    private final List<PluginCall> waitingCalls = new ArrayList<>();
    private final Map<String, PluginCall> pendingCalls = new HashMap<>();
    private TextToSpeech engine;
    private int engineStatus;
    // Tells an engine's init callback apart from that of an engine shut down before it reported.
    private int engineGeneration;
    private long utteranceCount;

    // Callbacks come on the engine's threads and settle the call registered under the id.
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            synchronized (engineLock) {
                finishSynthesisLocked(utteranceId, true);
            }
        }

        @Override
        public void onError(String utteranceId) {
            synchronized (engineLock) {
                finishSynthesisLocked(utteranceId, false);
            }
        }
    };

    OfflineSpeechSynthesizer(Context context) {
        this.context = context;
    }

    void synthesize(PluginCall call) {
        if (call.getString("text", "").trim().isEmpty()) {
            call.reject("TTS text is required.", "TTS_TEXT_REQUIRED");
            return;
        }
        synchronized (engineLock) {
            if (engine == null) startEngineLocked();
            dispatchLocked(call);
        }
    }

    void shutdown() {
        synchronized (engineLock) {
            if (engine != null) engine.shutdown();
            engine = null;
            final List<PluginCall> cancelled = new ArrayList<>(waitingCalls);
            waitingCalls.clear();
            for (String utteranceId : pendingCalls.keySet()) {
                PsciRecorderPlugin.deleteQuietly(fileFor(utteranceId));
            }
            cancelled.addAll(pendingCalls.values());
            pendingCalls.clear();
            for (PluginCall call : cancelled) call.reject("App is in background.", "TTS_CANCELLED");
        }
    }

    private void startEngineLocked() {
        final int generation = ++engineGeneration;
        engineStatus = ENGINE_STARTING;
        // The engine may report failure from inside its constructor, on this thread.
        engine = new TextToSpeech(context, status -> {
            synchronized (engineLock) {
                if (generation != engineGeneration) return;
                engineStatus = status;
                final List<PluginCall> calls = new ArrayList<>(waitingCalls);
                waitingCalls.clear();
                for (PluginCall call : calls) dispatchLocked(call);
            }
        });
        engine.setOnUtteranceProgressListener(progressListener);
    }

    private void dispatchLocked(PluginCall call) {
        if (engineStatus == ENGINE_STARTING) {
            waitingCalls.add(call);
        } else if (engineStatus != TextToSpeech.SUCCESS) {
            call.reject("Offline speech engine is unavailable.", "TTS_ENGINE_UNAVAILABLE");
        } else {
            synthesizeLocked(call);
        }
    }

    private void synthesizeLocked(PluginCall call) {
        final String lang = call.getString("lang", "").trim();
        if (lang.isEmpty()) {
            // A call without lang speaks in the engine's own language, whatever an earlier call set.
            final Voice voice = engine.getDefaultVoice();
            if (voice != null) engine.setVoice(voice);
        } else {
            final Locale locale = Locale.forLanguageTag(lang);
            if (engine.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                call.reject("TTS language is unavailable: " + lang, "TTS_LANGUAGE_UNAVAILABLE");
                return;
            }
            engine.setLanguage(locale);
        }
        // Registered before synthesis starts, since the engine may report done before
        // synthesizeToFile returns.
        final String utteranceId = "psci-synthesis-" + (++utteranceCount);
        pendingCalls.put(utteranceId, call);
        final String text = call.getString("text", "").trim();
        if (engine.synthesizeToFile(text, null, fileFor(utteranceId), utteranceId) != TextToSpeech.SUCCESS) {
            finishSynthesisLocked(utteranceId, false);
        }
    }

    private void finishSynthesisLocked(String utteranceId, boolean done) {
        // Settles the call once; ids of calls already settled or cancelled are ignored.
        final PluginCall call = pendingCalls.remove(utteranceId);
        if (call == null) return;
        final File file = fileFor(utteranceId);
        try {
            if (!done) throw new IOException("The speech engine reported an error.");
            final JSObject result = new JSObject();
            result.put("audioBase64", Base64.encodeToString(PsciRecorderPlugin.readAllBytes(file), Base64.NO_WRAP));
            result.put("mimeType", MIME_TYPE);
            call.resolve(result);
        } catch (IOException error) {
            call.reject("Offline speech synthesis failed.", "TTS_SYNTHESIS_FAILED", error);
        } finally {
            PsciRecorderPlugin.deleteQuietly(file);
        }
    }

    private File fileFor(String utteranceId) {
        return new File(context.getCacheDir(), utteranceId + ".wav");
    }
}
