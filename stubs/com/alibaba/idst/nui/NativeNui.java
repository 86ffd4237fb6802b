// Plain stand-in for the Alibaba NUI speech engine (com.alibaba.idst.nui.NativeNui): checks the
// init JSON, keeps the TTS parameters, and turns each text into 16 kHz mono 16-bit PCM (one tone
// per character, silence for spaces and punctuation), handed to the callback in chunks on the
// engine's own thread, one text after another.
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeNui {

    /** 100 ms of audio a chunk. */
    private static final int CHUNK_BYTES = 3200;

    private final HashMap<String, String> params = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nui-tts");
        t.setDaemon(true);
        return t;
    });
    private INativeTtsCallback callback;
    private boolean initialized;
    // Bumped by tts_release, so texts still being synthesized stop with TTS_EVENT_CANCEL.
    private volatile int generation;

    /**
     * Returns 0, or 240002 for JSON that does not parse, 240005 for a missing app_key or url,
     * 240070 (authentication failed) for a missing or empty token, 140900 when the workspace
     * folder does not exist.
     */
    public synchronized int tts_initialize(INativeTtsCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        initialized = false;
        JSONObject json;
        try {
            json = new JSONObject(parameters);
        } catch (JSONException | NullPointerException e) {
            return 240002;
        }
        if (callback == null || json.optString("app_key").isEmpty() || json.optString("url").isEmpty()) {
            return 240005;
        }
        if (json.optString("token").isEmpty()) {
            return 240070;
        }
        String workspace = json.optString("workspace");
        if (workspace.isEmpty() || !new File(workspace).isDirectory()) {
            return 140900;
        }
        this.callback = callback;
        initialized = true;
        return 0;
    }

    /**
     * Returns 140001 before init; speed_level must be a number from 0.5 to 2.0 (else 240002).
     */
    public synchronized int setparamTts(String key, String value) {
        if (!initialized) {
            return 140001;
        }
        if ("speed_level".equals(key)) {
            float speed;
            try {
                speed = Float.parseFloat(value);
            } catch (NumberFormatException | NullPointerException e) {
                return 240002;
            }
            if (!(speed >= 0.5f && speed <= 2.0f)) {
                return 240002;
            }
        }
        params.put(key, value);
        return 0;
    }

    /**
     * Queues text for synthesis and returns 0; 240011 before init, 240002 for an empty text. A
     * text over 16 KB is refused during synthesis with TTS_EVENT_ERROR 144002. An empty taskId
     * gets a generated one.
     */
    public synchronized int startTts(String priority, String taskId, String text) {
        if (!initialized) {
            return 240011;
        }
        if (text == null || text.isEmpty()) {
            return 240002;
        }
        final String id = taskId == null || taskId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : taskId;
        final INativeTtsCallback cb = callback;
        final int gen = generation;
        String level = params.get("speed_level");
        final float speed = level == null ? 1.0f : Float.parseFloat(level);
        worker.execute(() -> synthesize(cb, gen, id, text, speed));
        return 0;
    }

    /** Returns 140013 when not initialized; texts still in synthesis are cancelled. */
    public synchronized int tts_release() {
        if (!initialized) {
            return 140013;
        }
        initialized = false;
        generation++;
        callback = null;
        params.clear();
        return 0;
    }

    private void synthesize(INativeTtsCallback cb, int gen, String taskId, String text, float speed) {
        if (gen != generation) {
            cb.onTtsEventCallback(Constants.TtsEvent.TTS_EVENT_CANCEL, taskId, 0);
            return;
        }
        if (text.getBytes(StandardCharsets.UTF_8).length > 16 * 1024) {
            cb.onTtsEventCallback(Constants.TtsEvent.TTS_EVENT_ERROR, taskId, 144002);
            return;
        }
        cb.onTtsEventCallback(Constants.TtsEvent.TTS_EVENT_START, taskId, 0);
        // 200 ms a character at speed 1.0; a faster speed gives fewer samples.
        int samples = (int) (16000 * 0.2f / speed);
        byte[] chunk = new byte[CHUNK_BYTES];
        int fill = 0;
        for (int i = 0; i < text.length(); i++) {
            if (gen != generation) {
                cb.onTtsEventCallback(Constants.TtsEvent.TTS_EVENT_CANCEL, taskId, 0);
                return;
            }
            char c = text.charAt(i);
            boolean silent = !Character.isLetterOrDigit(c);
            double freq = 220 + (c % 32) * 20;
            for (int n = 0; n < samples; n++) {
                short s = 0;
                if (!silent) {
                    // 5 ms fade in and out keeps the tones from clicking.
                    double fade = Math.min(1.0, Math.min(n, samples - n) / 80.0);
                    s = (short) (Math.sin(2 * Math.PI * freq * n / 16000) * 8000 * fade);
                }
                chunk[fill++] = (byte) s;
                chunk[fill++] = (byte) (s >> 8);
                if (fill == CHUNK_BYTES) {
                    cb.onTtsDataCallback("", 0, chunk);
                    chunk = new byte[CHUNK_BYTES];
                    fill = 0;
                }
            }
        }
        if (fill > 0) {
            cb.onTtsDataCallback("", 0, Arrays.copyOf(chunk, fill));
        }
        cb.onTtsEventCallback(Constants.TtsEvent.TTS_EVENT_END, taskId, 0);
    }
}
