/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a worker thread and streams it to the page
 * as Base64 chunks through JavaScript callbacks. start launches one worker per session, and stop
 * and stopAll clear the running flag and stop the shared recorder, which ends the read loop in
 * record. The fields worker, recorder and activeId are guarded by the instance lock, while running
 * and destroyed are volatile so the worker sees changes to them. The page may receive a started
 * callback with true or false, one chunk callback per read, and a stopped callback only when a
 * live session fails on its own.
 */
package com.zalrenia.ders;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

final class NativeMicrophoneCapture {
    private static final int SAMPLE_RATE = 16_000;
    /**
     * Holds 100 ms of audio: 16,000 / 10 = 1,600 samples, times 2 bytes per sample, gives 3,200
     * bytes per chunk.
     */
    private static final int CHUNK_BYTES = SAMPLE_RATE / 10 * 2;

    private final Activity activity;
    private final WebView webView;
    private Thread worker;
    private AudioRecord recorder;
    private String activeId;
    private volatile boolean running;
    private volatile boolean destroyed;

    NativeMicrophoneCapture(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Only one session runs at a time. A second start while a worker exists reports false for the
     * new id and leaves the current session untouched.
     */
    synchronized void start(String id) {
        if (worker != null) {
            notifyStarted(id, false);
            return;
        }
        activeId = id;
        running = true;
        worker = new Thread(() -> record(id), "OxenDersMicrophone");
        worker.start();
    }

    /**
     * Ignores any id other than the active one, so a stale stop cannot end a newer session. An
     * IllegalStateException from a recorder that is not recording is ignored.
     */
    void stop(String id) {
        AudioRecord current;
        synchronized (this) {
            if (!id.equals(activeId)) return;
            running = false;
            current = recorder;
        }
        if (current != null) {
            try {
                current.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Marks the object destroyed first, so emit drops every later callback, including any stopped
     * notice from the worker.
     */
    synchronized void stopAll() {
        destroyed = true;
        if (activeId != null) stop(activeId);
    }

    private void record(String id) {
        AudioRecord localRecorder = null;
        boolean sessionStarted = false;
        boolean stopSignalRequired = false;
        try {
            int minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            );
            // A non-positive size is treated as an unsupported format and reported as a failed
            // start.
            if (minimum <= 0) throw new IllegalStateException("No supported audio buffer");
            // The buffer holds at least two chunks. For example, with a 1,280-byte minimum,
            // max(2,560, 6,400) gives 6,400 bytes.
            localRecorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, CHUNK_BYTES * 2))
                .build();
            if (localRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone could not initialize");
            }
            // If stop ran while the recorder was being built, the session ends here with no
            // started callback, and finally releases the recorder.
            synchronized (this) {
                if (!running) return;
                recorder = localRecorder;
            }

            localRecorder.startRecording();
            if (localRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Microphone did not start");
            }
            sessionStarted = true;
            notifyStarted(id, true);

            byte[] buffer = new byte[CHUNK_BYTES];
            // Each blocking read returns up to one chunk. A chunk read after stop has cleared
            // running is dropped, and a negative read is an error that ends the session.
            while (running) {
                int read = localRecorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                if (read < 0) throw new IllegalStateException("Microphone read failed: " + read);
                if (read > 0 && running) {
                    notifyChunk(id, Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                }
            }
        } catch (RuntimeException ignored) {
            // Only an unrequested failure during an active session is reported as a stop
            stopSignalRequired = sessionStarted && running;
            if (!sessionStarted) notifyStarted(id, false);
        } finally {
            // Clearing the shared state in finally lets a later start create a new worker, however
            // this one ended.
            running = false;
            synchronized (this) {
                recorder = null;
                activeId = null;
                worker = null;
            }
            // The recorder is stopped again and released here. stop throws if the recorder never
            // started recording, and that exception is ignored.
            if (localRecorder != null) {
                try {
                    localRecorder.stop();
                } catch (IllegalStateException ignored) {
                }
                localRecorder.release();
            }
            if (sessionStarted && stopSignalRequired) notifyStopped(id);
        }
    }

    private void notifyStarted(String id, boolean granted) {
        emit("window.oxenDersNativeMicrophoneStarted && "
            + "window.oxenDersNativeMicrophoneStarted("
            + JSONObject.quote(id) + "," + granted + ")");
    }

    private void notifyChunk(String id, String base64) {
        emit("window.oxenDersNativeAudioChunk && "
            + "window.oxenDersNativeAudioChunk(" + JSONObject.quote(id) + ","
            + JSONObject.quote(base64) + ")");
    }

    private void notifyStopped(String id) {
        emit("window.oxenDersNativeMicrophoneStopped && "
            + "window.oxenDersNativeMicrophoneStopped(" + JSONObject.quote(id) + ")");
    }

    /**
     * Posts to the UI thread, where WebView calls must run; destroyed is checked on both sides of
     * the post.
     */
    private void emit(String script) {
        if (destroyed) return;
        activity.runOnUiThread(() -> {
            if (!destroyed) webView.evaluateJavascript(script, null);
        });
    }
}
