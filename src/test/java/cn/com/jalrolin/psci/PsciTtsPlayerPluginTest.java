/*
 * Exercises PsciTtsPlayer.play and stop through the bridge with Robolectric's shadow MediaPlayer,
 * whose clip length each test sets and whose playback follows the shadow clock. A play stays
 * pending until its clip ends, and a stop or a newer play settles it as stopped. Bad input or
 * denied audio focus rejects it, and it fails after three minutes. Pausing the activity stops
 * playback and cancels calls until resume.
 */
package cn.com.jalrolin.psci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PsciTtsPlayerPluginTest {
    /**
     * A tiny clip in the same fields that synthesize returns, audioBase64 and mimeType.
     */
    private static final String CLIP = "{\"audioBase64\":\"AAECAw==\",\"mimeType\":\"audio/wav\"}";
    private final WebSide web = new WebSide();

    private void clipsLast(int durationMs) {
        // Every data source the shadow player opens reports this duration in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private int cacheFiles() {
        return web.controller.get().getCacheDir().list().length;
    }

    @Test
    public void playResolvesWhenTheClipEnds() throws Exception {
        clipsLast(1_000);
        final String id = web.send("PsciTtsPlayer", "play", CLIP);
        assertNull(web.answer(id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000));
        // After exactly the clip's 1,000 ms the play resolves with stopped false, meaning it ran
        // to its end.
        assertFalse(web.answer(id).getJSONObject("data").getBoolean("stopped"));
        assertEquals(0, cacheFiles());
    }

    @Test
    public void stopOrANewClipSettlesThePendingPlayAsStopped() throws Exception {
        clipsLast(60_000);
        final String first = web.send("PsciTtsPlayer", "play", CLIP);
        final String second = web.send("PsciTtsPlayer", "play", CLIP);
        // The second play settles the first as stopped and keeps playing itself.
        assertTrue(web.answer(first).getJSONObject("data").getBoolean("stopped"));
        assertNull(web.answer(second));

        assertTrue(web.call("PsciTtsPlayer", "stop", "{}").getBoolean("success"));
        assertTrue(web.answer(second).getJSONObject("data").getBoolean("stopped"));
        assertEquals(0, cacheFiles());
    }

    @Test
    public void playRejectsBadAudioAndDeniedFocus() throws Exception {
        clipsLast(1_000);
        assertEquals("TTS_AUDIO_REQUIRED", WebSide.code(web.call("PsciTtsPlayer", "play", "{\"audioBase64\":\" \"}")));
        // A blank string counts as missing audio, while a single Base64 character cannot decode
        // and counts as invalid.
        assertEquals("TTS_AUDIO_INVALID", WebSide.code(web.call("PsciTtsPlayer", "play", "{\"audioBase64\":\"A\"}")));
        // 8 MiB plus one byte, 8,388,609 bytes, is over the size limit.
        final String oversized = Base64.encodeToString(new byte[8 * 1024 * 1024 + 1], Base64.NO_WRAP);
        assertEquals("TTS_AUDIO_SIZE_INVALID",
            WebSide.code(web.call("PsciTtsPlayer", "play", "{\"audioBase64\":\"" + oversized + "\"}")));

        final AudioManager audio = (AudioManager) web.controller.get().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("TTS_AUDIO_FOCUS_DENIED", WebSide.code(web.call("PsciTtsPlayer", "play", CLIP)));
        // None of the rejected plays leaves a file in the cache directory.
        assertEquals(0, cacheFiles());
    }

    @Test
    public void playTimesOutAfterThreeMinutes() throws Exception {
        clipsLast(600_000);
        final String id = web.send("PsciTtsPlayer", "play", CLIP);
        // At 179,999 ms the 600 s clip is still pending; one more millisecond reaches 180,000 ms,
        // three minutes, and the play fails.
        ShadowSystemClock.advanceBy(Duration.ofMillis(179_999));
        assertNull(web.answer(id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals("TTS_PLAYBACK_FAILED", WebSide.code(web.answer(id)));
    }

    @Test
    public void callsInTheBackgroundAreCancelledUntilTheAppResumes() throws Exception {
        clipsLast(60_000);
        final String playing = web.send("PsciTtsPlayer", "play", CLIP);
        web.controller.pause();
        assertTrue(web.answer(playing).getJSONObject("data").getBoolean("stopped"));
        // While the activity is paused, both play and synthesize reject with TTS_CANCELLED.
        assertEquals("TTS_CANCELLED", WebSide.code(web.call("PsciTtsPlayer", "play", CLIP)));
        assertEquals("TTS_CANCELLED", WebSide.code(web.call("PsciTtsPlayer", "synthesize", "{\"text\":\"Hi\"}")));

        web.controller.resume();
        // After resume, play works again and stays pending on its 60 s clip, so there is no answer
        // yet.
        assertNull(web.call("PsciTtsPlayer", "play", CLIP));
    }
}
