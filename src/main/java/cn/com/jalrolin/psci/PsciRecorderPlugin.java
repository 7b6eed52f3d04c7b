/*
 * Records microphone audio to a temporary AAC/MPEG-4 file in the app cache and returns the
 * finished clip to JavaScript as Base64. start creates and starts one MediaRecorder. stop
 * finalises it, reads the file and returns the data with its duration and size. cancel, pause and
 * destroy discard the recording. All calls share the recorder, file and start time under
 * recorderLock, and every exit path funnels cleanup through releaseRecorderLocked so the temp file
 * is deleted.
 */
package cn.com.jalrolin.psci;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@CapacitorPlugin(
    name = "PsciRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class PsciRecorderPlugin extends Plugin {
    // Reported in both the start and stop results; it matches the MPEG_4 container and AAC encoder
    // that start configures.
    private static final String MIME_TYPE = "audio/mp4";
    // Together with BIT_RATE_BPS this gives mono 16 kHz AAC at 64 kbps, which is about 8,000 bytes
    // of encoded audio per second of recording.
    private static final int SAMPLE_RATE_HZ = 16_000;
    private static final int BIT_RATE_BPS = 64_000;

    // Guards recorder, recordingFile and startedAtElapsedMs; every plugin method and lifecycle
    // hook takes it first, and the *Locked helper assumes it is already held.
    private final Object recorderLock = new Object();
    private MediaRecorder recorder;
    private File recordingFile;
    private long startedAtElapsedMs;

    @PluginMethod
    public void start(PluginCall call) {
        synchronized (recorderLock) {
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                call.reject("Microphone permission is required.", "MICROPHONE_PERMISSION_REQUIRED");
                return;
            }
            // Only one recording can run at a time; a non-null recorder marks an active session.
            if (recorder != null) {
                call.reject("A recording is already active.", "RECORDING_ALREADY_ACTIVE");
                return;
            }

            try {
                // Created before the recorder so that a failure later in the try can delete it
                // through releaseRecorderLocked.
                recordingFile = File.createTempFile("psci-recording-", ".m4a", getContext().getCacheDir());
                recorder = createRecorder();
                // MediaRecorder needs this order: source, output format, encoder and its
                // parameters, output file, prepare, start. A call out of order throws
                // IllegalStateException, which the catch below handles.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(SAMPLE_RATE_HZ);
                recorder.setAudioEncodingBitRate(BIT_RATE_BPS);
                recorder.setOutputFile(recordingFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // Uses the monotonic elapsed clock, so a wall-clock change during recording does
                // not skew durationMs.
                startedAtElapsedMs = SystemClock.elapsedRealtime();

                JSObject result = new JSObject();
                result.put("mimeType", MIME_TYPE);
                call.resolve(result);
            } catch (IOException | RuntimeException error) {
                // Passes true because the failure may come after recorder.start(); stopping a
                // recorder that never started throws inside the helper and is swallowed there.
                releaseRecorderLocked(true);
                call.reject("Unable to start native audio recording.", "RECORDING_START_FAILED", error);
            }
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (recorderLock) {
            final File file = recordingFile;
            if (recorder == null || file == null) {
                call.reject("There is no active recording.", "NO_ACTIVE_RECORDING");
                return;
            }

            // Measured before stop, so finalisation time is excluded; a start at 10,000 ms and a
            // stop at 13,500 ms gives 3,500. It is clamped so it never goes negative.
            final long durationMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAtElapsedMs);
            try {
                recorder.stop();
                recorder.release();
                // State is cleared before the file is read, so a read failure leaves no active
                // recording and the next start is allowed; the local file keeps the path for
                // reading and for the finally delete.
                recorder = null;
                recordingFile = null;
                startedAtElapsedMs = 0L;

                final byte[] bytes = readAllBytes(file);
                // Empty output counts as a failure instead of being returned as a zero-length
                // clip.
                if (bytes.length == 0) {
                    throw new IOException("Native recorder produced an empty file.");
                }
                final JSObject result = new JSObject();
                result.put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("mimeType", MIME_TYPE);
                result.put("durationMs", durationMs);
                result.put("sizeBytes", bytes.length);
                call.resolve(result);
            } catch (IOException | RuntimeException error) {
                // Passes false because stop already ran or threw; the helper only resets and
                // releases whatever is left and clears the fields.
                releaseRecorderLocked(false);
                call.reject("Unable to finish native audio recording.", "RECORDING_STOP_FAILED", error);
            } finally {
                // Runs on both success and failure, so once stop returns the clip exists only in
                // the Base64 result.
                deleteQuietly(file);
            }
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        synchronized (recorderLock) {
            // Resolves even when nothing is recording, because the helper does nothing in that
            // case.
            releaseRecorderLocked(true);
            call.resolve();
        }
    }

    @Override
    protected void handleOnPause() {
        synchronized (recorderLock) {
            // Leaving the foreground discards a recording in progress without notifying
            // JavaScript; a later stop then rejects with NO_ACTIVE_RECORDING.
            releaseRecorderLocked(true);
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (recorderLock) {
            releaseRecorderLocked(true);
        }
    }

    private MediaRecorder createRecorder() {
        // The Context constructor exists from API 31; older devices use the no-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new MediaRecorder(getContext());
        }
        return new MediaRecorder();
    }

    // The caller must hold recorderLock. With no active recording it only clears the fields and
    // deletes any leftover file. reset runs before release even when stop threw.
    private void releaseRecorderLocked(boolean stopRecording) {
        if (recorder != null) {
            if (stopRecording) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // The recorder may not have entered the recording state.
                }
            }
            try {
                recorder.reset();
            } catch (RuntimeException ignored) {
                // Reset failures are ignored during cleanup.
            }
            recorder.release();
            recorder = null;
        }
        deleteQuietly(recordingFile);
        recordingFile = null;
        startedAtElapsedMs = 0L;
    }

    static byte[] readAllBytes(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(file.length(), 1_048_576L))) {
            byte[] buffer = new byte[8_192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static void deleteQuietly(File file) {
        // When immediate deletion fails, the file is queued for removal at process exit.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
