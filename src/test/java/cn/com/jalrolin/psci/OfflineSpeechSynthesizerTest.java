/*
 * Drives OfflineSpeechSynthesizer through the bridge's PsciTtsPlayer.synthesize against
 * Robolectric's shadow TextToSpeech. The tests fire its init callback by hand, so a call can be
 * sent while the engine is still starting. The cases cover waiting and then resolving, rejections
 * for blank text, a missing language and a failed engine. They also cover cancellation on pause
 * and a fresh engine after resume.
 */
package cn.com.jalrolin.psci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OfflineSpeechSynthesizerTest {
    private final WebSide web = new WebSide();

    /**
     * Takes the engine the synthesizer created most recently and reports its start with the given
     * status, which dispatches every call held in waitingCalls.
     */
    private static TextToSpeech startEngine(int status) {
        final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine writes the text into the file and reports done before returning.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    private String[] cacheFiles() {
        return web.controller.get().getCacheDir().list();
    }

    @Test
    public void synthesizeWaitsForTheEngineAndResolvesItsAudioAsBase64Wav() throws Exception {
        final String id = web.send("PsciTtsPlayer", "synthesize", "{\"text\":\"  Hello there \"}");
        // No answer yet: the engine has not reported, so the call sits in waitingCalls.
        assertNull(web.answer(id));

        startEngine(TextToSpeech.SUCCESS);
        final JSONObject data = web.answer(id).getJSONObject("data");
        assertEquals("audio/wav", data.getString("mimeType"));
        // The spaces around the text are gone, showing it was trimmed before synthesizeToFile.
        assertEquals("Hello there\n", new String(Base64.decode(data.getString("audioBase64"), Base64.NO_WRAP), "UTF-8"));
        // The per-utterance .wav file is deleted once the call settles.
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void synthesizeRejectsEmptyTextAndALanguageTheEngineLacks() throws Exception {
        assertEquals("TTS_TEXT_REQUIRED", WebSide.code(web.call("PsciTtsPlayer", "synthesize", "{\"text\":\"  \"}")));

        final String id = web.send("PsciTtsPlayer", "synthesize", "{\"text\":\"Bonjour\",\"lang\":\"fr-FR\"}");
        final TextToSpeech engine = startEngine(TextToSpeech.SUCCESS);
        // The shadow lists no languages yet, so isLanguageAvailable falls below LANG_AVAILABLE and
        // the waiting call is rejected.
        assertEquals("TTS_LANGUAGE_UNAVAILABLE", WebSide.code(web.answer(id)));

        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        assertTrue(web.call("PsciTtsPlayer", "synthesize", "{\"text\":\"Bonjour\",\"lang\":\"fr-FR\"}").getBoolean("success"));
        assertEquals(Locale.FRANCE, shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void anEngineThatFailsToStartRejectsWaitingAndLaterCalls() throws Exception {
        final String id = web.send("PsciTtsPlayer", "synthesize", "{\"text\":\"Hello\"}");
        startEngine(TextToSpeech.ERROR);
        assertEquals("TTS_ENGINE_UNAVAILABLE", WebSide.code(web.answer(id)));
        // The engine field still holds the failed engine, so no new one starts and the stored
        // ERROR status rejects the call at once.
        assertEquals("TTS_ENGINE_UNAVAILABLE", WebSide.code(web.call("PsciTtsPlayer", "synthesize", "{\"text\":\"Hello\"}")));
    }

    @Test
    public void goingToTheBackgroundCancelsPendingCallsAndAFreshEngineStartsOnResume() throws Exception {
        final String id = web.send("PsciTtsPlayer", "synthesize", "{\"text\":\"Hello\"}");
        final TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        web.controller.pause();
        assertEquals("TTS_CANCELLED", WebSide.code(web.answer(id)));
        assertTrue(shadowOf(first).isShutdown());

        web.controller.resume();
        final String next = web.send("PsciTtsPlayer", "synthesize", "{\"text\":\"Hello\"}");
        // The paused engine was shut down and cleared, so this call builds a second instance.
        assertNotSame(first, startEngine(TextToSpeech.SUCCESS));
        assertTrue(web.answer(next).getBoolean("success"));
    }
}
