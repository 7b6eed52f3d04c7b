/*
 * Exercises PsciRecorder's start, stop and cancel through the bridge under Robolectric, where the
 * microphone permission is granted on the shadow application and the recording file is filled by
 * hand. The cases check the Base64 result with its type, duration and size, and that only one
 * recording runs at a time. They also check failures without permission or with an empty file, and
 * that cancel and pausing the activity discard the recording.
 */
package cn.com.jalrolin.psci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PsciRecorderPluginTest {
    private final WebSide web = new WebSide();

    private void grantMicrophone() {
        shadowOf(web.controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private File[] recordings() {
        // Recording files are found by their name prefix in the cache directory; each test expects
        // at most one of them.
        return web.controller.get().getCacheDir().listFiles((dir, name) -> name.startsWith("psci-recording-"));
    }

    /** Plays the microphone: Robolectric's recorder writes nothing into its file. */
    private void speak(byte[] audio) throws Exception {
        try (FileOutputStream output = new FileOutputStream(recordings()[0])) {
            output.write(audio);
        }
    }

    @Test
    public void stopReturnsTheRecordingAndDeletesItsFile() throws Exception {
        grantMicrophone();
        assertEquals("audio/mp4", web.call("PsciRecorder", "start", "{}").getJSONObject("data").getString("mimeType"));
        final byte[] audio = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
        speak(audio);
        // Advancing the shadow clock by 3,500 ms between start and stop makes durationMs exactly
        // 3,500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_500));

        final JSONObject data = web.call("PsciRecorder", "stop", "{}").getJSONObject("data");
        // The bytes written into the file come back unchanged, and their count of 8 becomes
        // sizeBytes.
        assertArrayEquals(audio, Base64.decode(data.getString("dataBase64"), Base64.NO_WRAP));
        assertEquals("audio/mp4", data.getString("mimeType"));
        assertEquals(3_500, data.getLong("durationMs"));
        assertEquals(audio.length, data.getInt("sizeBytes"));
        assertEquals(0, recordings().length);
    }

    @Test
    public void startNeedsTheMicrophoneAndAllowsOneRecordingAtATime() throws Exception {
        // Start rejects while RECORD_AUDIO is not granted.
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", WebSide.code(web.call("PsciRecorder", "start", "{}")));
        grantMicrophone();
        assertTrue(web.call("PsciRecorder", "start", "{}").getBoolean("success"));
        assertEquals("RECORDING_ALREADY_ACTIVE", WebSide.code(web.call("PsciRecorder", "start", "{}")));
    }

    @Test
    public void anEmptyRecordingFailsAndLeavesNoActiveRecording() throws Exception {
        assertEquals("NO_ACTIVE_RECORDING", WebSide.code(web.call("PsciRecorder", "stop", "{}")));
        grantMicrophone();
        web.call("PsciRecorder", "start", "{}");
        // Nothing was written into the file, so stop rejects; the file is still deleted and the
        // recording cleared, since the next start succeeds.
        assertEquals("RECORDING_STOP_FAILED", WebSide.code(web.call("PsciRecorder", "stop", "{}")));
        assertEquals(0, recordings().length);
        assertTrue(web.call("PsciRecorder", "start", "{}").getBoolean("success"));
    }

    @Test
    public void cancelAndLeavingTheForegroundDiscardTheRecording() throws Exception {
        grantMicrophone();
        web.call("PsciRecorder", "start", "{}");
        assertTrue(web.call("PsciRecorder", "cancel", "{}").getBoolean("success"));
        assertEquals("NO_ACTIVE_RECORDING", WebSide.code(web.call("PsciRecorder", "stop", "{}")));

        web.call("PsciRecorder", "start", "{}");
        speak(new byte[] { 1, 2, 3 });
        // Going through pause and resume discards the written recording and its file, so stop then
        // finds nothing.
        web.controller.pause().resume();
        assertEquals(0, recordings().length);
        assertEquals("NO_ACTIVE_RECORDING", WebSide.code(web.call("PsciRecorder", "stop", "{}")));
    }
}
