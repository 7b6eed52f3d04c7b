/*
 * Plays a Base64 audio clip from JavaScript through MediaPlayer, and passes synthesis requests to
 * a lazily created OfflineSpeechSynthesizer. play writes the clip to a cache file, takes transient
 * audio focus, arms a timeout and prepares the player asynchronously. The play call stays pending
 * until completion, error, timeout, focus loss or stop settles it. The player, file, focus,
 * timeout and pending call share playerLock and are torn down together by releasePlayerLocked,
 * while the paused flag makes new requests reject in the background.
 */
package cn.com.jalrolin.psci;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "PsciTtsPlayer")
public class PsciTtsPlayerPlugin extends Plugin {
    /**
     * Upper bound on decoded bytes, 8,388,608; that is the decoded size of roughly 11.2 million
     * Base64 characters.
     */
    private static final int MAX_AUDIO_BYTES = 8 * 1024 * 1024;
    /**
     * Three minutes; a play call still pending after this long is rejected as timed out.
     */
    private static final long PLAYBACK_TIMEOUT_MS = 180_000L;

    private final Object playerLock = new Object();
    private final Handler playbackHandler = new Handler(Looper.getMainLooper());
    private OfflineSpeechSynthesizer synthesizer;
    private MediaPlayer player;
    private AudioManager audioManager;
    private File playbackFile;
    private PluginCall playbackCall;
    private Runnable playbackTimeout;
    /**
     * Volatile because synthesize and play read it without taking playerLock.
     */
    private volatile boolean paused;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        // Permanent and transient loss end playback and resolve the pending call with stopped
        // true; a duck-only loss is not handled, so playback continues.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            synchronized (playerLock) {
                finishPlaybackLocked(true);
            }
        }
    };

    @PluginMethod
    public void synthesize(PluginCall call) {
        if (paused) {
            call.reject("App is in background.", "TTS_CANCELLED");
            return;
        }
        // Created on first use with the plugin context and reused for later calls.
        if (synthesizer == null) {
            synthesizer = new OfflineSpeechSynthesizer(getContext());
        }
        synthesizer.synthesize(call);
    }

    @PluginMethod
    public void play(PluginCall call) {
        if (paused) {
            call.reject("App is in background.", "TTS_CANCELLED");
            return;
        }

        final String base64 = call.getString("audioBase64", "").trim();
        final String mimeType = call.getString("mimeType", "audio/mpeg");
        if (base64.isEmpty()) {
            call.reject("TTS audioBase64 is required.", "TTS_AUDIO_REQUIRED");
            return;
        }

        final byte[] bytes;
        try {
            // DEFAULT tolerates line breaks in the input; malformed characters or padding throw
            // IllegalArgumentException.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("TTS audioBase64 is invalid.", "TTS_AUDIO_INVALID", error);
            return;
        }
        // The decoded size must be from 1 byte up to MAX_AUDIO_BYTES inclusive.
        if (bytes.length == 0 || bytes.length > MAX_AUDIO_BYTES) {
            call.reject("TTS audio payload size is invalid.", "TTS_AUDIO_SIZE_INVALID");
            return;
        }

        synchronized (playerLock) {
            // A new clip replaces any current one; the earlier play call is resolved with stopped
            // true and its resources are released.
            finishPlaybackLocked(true);
            try {
                // "audio/wav" gives .wav, anything containing "mp4" such as "audio/mp4" gives
                // .m4a, and everything else, including the default "audio/mpeg", gives .mp3.
                final String suffix = "audio/wav".equals(mimeType) ? ".wav"
                    : mimeType != null && mimeType.contains("mp4") ? ".m4a" : ".mp3";
                playbackFile = File.createTempFile("psci-tts-", suffix, getContext().getCacheDir());
                try (FileOutputStream output = new FileOutputStream(playbackFile)) {
                    output.write(bytes);
                }
                audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // requestAudioFocus returns true when no AudioManager was obtained, so playback
                // then goes ahead without focus.
                if (!requestAudioFocus()) {
                    releasePlayerLocked();
                    call.reject("Unable to acquire audio focus.", "TTS_AUDIO_FOCUS_DENIED");
                    return;
                }
                // Stored rather than resolved: finishPlaybackLocked or failPlaybackLocked settles
                // the call later.
                playbackCall = call;
                playbackTimeout = () -> {
                    synchronized (playerLock) {
                        // Compares with the captured call, so a timeout left over from a replaced
                        // clip does nothing if it still runs.
                        if (playbackCall == call) {
                            failPlaybackLocked("Android TTS playback timed out.");
                        }
                    }
                };
                playbackHandler.postDelayed(playbackTimeout, PLAYBACK_TIMEOUT_MS);
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                player.setDataSource(playbackFile.getAbsolutePath());
                // Each listener first checks that the callback's player is still the current one,
                // so events from a player that was already released and replaced are ignored.
                player.setOnPreparedListener(mediaPlayer -> {
                    synchronized (playerLock) {
                        if (mediaPlayer == player) mediaPlayer.start();
                    }
                });
                player.setOnCompletionListener(mediaPlayer -> {
                    synchronized (playerLock) {
                        if (mediaPlayer == player) finishPlaybackLocked(false);
                    }
                });
                player.setOnErrorListener((mediaPlayer, what, extra) -> {
                    synchronized (playerLock) {
                        if (mediaPlayer == player) failPlaybackLocked("Android native TTS playback failed (" + what + ", " + extra + ").");
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    return true;
                });
                player.prepareAsync();
            } catch (IOException | RuntimeException error) {
                releasePlayerLocked();
                // releasePlayerLocked leaves the pending call in place, so it is cleared here
                // before the direct reject.
                playbackCall = null;
                call.reject("Unable to start Android native TTS playback.", "TTS_PLAYBACK_START_FAILED", error);
            }
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (playerLock) {
            // Settles any pending play call with stopped true; this stop call is resolved either
            // way.
            finishPlaybackLocked(true);
        }
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        // Set before cleanup so that synthesize or play calls arriving during teardown are
        // rejected.
        paused = true;
        if (synthesizer != null) synthesizer.shutdown();
        synchronized (playerLock) { finishPlaybackLocked(true); }
    }

    @Override
    protected void handleOnResume() {
        paused = false;
    }

    private boolean requestAudioFocus() {
        // Requests STREAM_MUSIC with GAIN_TRANSIENT; only AUDIOFOCUS_REQUEST_GRANTED counts as
        // success.
        return audioManager == null || audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }
    }

    private void finishPlaybackLocked(boolean stopped) {
        // The call is taken and cleared before release so it is settled exactly once, even if a
        // listener or the timeout fires afterwards.
        final PluginCall call = playbackCall;
        playbackCall = null;
        releasePlayerLocked();
        if (call != null) {
            final JSObject result = new JSObject();
            result.put("stopped", stopped);
            call.resolve(result);
        }
    }

    private void failPlaybackLocked(String message) {
        final PluginCall call = playbackCall;
        playbackCall = null;
        releasePlayerLocked();
        if (call != null) call.reject(message, "TTS_PLAYBACK_FAILED");
    }

    private void releasePlayerLocked() {
        // The timeout is cancelled first so it cannot fire for a clip that has already ended.
        if (playbackTimeout != null) playbackHandler.removeCallbacks(playbackTimeout);
        playbackTimeout = null;
        if (player != null) {
            // stop throws IllegalStateException if the player never started, for example while
            // still preparing; reset and release still run.
            try { player.stop(); } catch (IllegalStateException ignored) { }
            player.reset();
            player.release();
            player = null;
        }
        abandonAudioFocus();
        if (playbackFile != null && playbackFile.exists() && !playbackFile.delete()) {
            playbackFile.deleteOnExit();
        }
        playbackFile = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Same teardown as pause; a pending play call resolves with stopped true.
        paused = true;
        if (synthesizer != null) synthesizer.shutdown();
        synchronized (playerLock) {
            finishPlaybackLocked(true);
        }
    }
}
