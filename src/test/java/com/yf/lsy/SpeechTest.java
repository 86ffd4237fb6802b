/*
 * Drives speech the way Dart does, over lsyChannel. speakTokenChannel stores the device id and
 * token and starts engine init on a thread named tts-init, speakChannel queues texts,
 * speedLevelChannel stores a rate, and releaseChannel stops everything. The ear listener turns
 * each AudioTrack write into a byte count, so assertions compare amounts of speech heard. token
 * waits for init by joining that thread, while idle advances the main looper, because playback
 * times itself by Android's clock. setUp clears the static TtsSettings flags and the manager
 * before each test.
 */
package com.yf.lsy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.PowerManager;

import app.hooks.AppHooks;
import app.tasks.WorkerTask;
import app.tts.PlaybackState;
import app.tts.TtsManager;
import app.tts.TtsSettings;

import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Written by the listener on whichever thread writes audio and read by the test thread, hence
     * volatile.
     */
    volatile int audio;
    final ShadowAudioTrack.OnAudioDataWrittenListener ear = (t, data, f) -> {
        // A write counts in full only if some byte is non-zero, so silence adds nothing: [0,1,0,0]
        // adds 4, while [0,0,0,0] adds 0.
        for (byte b : data) if (b != 0) { audio += data.length; return; }
    };
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("lsy", 0);
    DartSide dart;

    @Before
    public void setUp() {
        TtsManager.instance = null;
        TtsSettings.available = TtsSettings.initialized = TtsSettings.engineReady = false;
        TtsSettings.engineStarted = TtsSettings.isTtsEnabled = TtsSettings.isTts = false;
        ShadowAudioTrack.addAudioDataListener(ear);
        // Listening on lsyChannel records the calls native code makes to Dart, such as
        // speakErrorChannel.
        dart = new DartSide("lsyChannel");
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(ear);
        if (TtsManager.instance != null) TtsManager.instance.ttsState.state = PlaybackState.release;
    }

    Object say(String method, Object arg) {
        return dart.call("lsyChannel", method, arg);
    }

    /** speakTokenChannel, then waits for its init without moving the clock. */
    TtsManager token(String arg) throws Exception {
        assertNull(say("speakTokenChannel", arg));
        // Joins every thread named tts-init so init has finished without advancing Android's
        // clock, then runs whatever it posted to the main looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("tts-init")) t.join();
        ShadowLooper.idleMainLooper();
        return TtsManager.instance;
    }

    /** Runs Android's clock until speech is over. */
    void idle() throws Exception {
        TtsManager m = TtsManager.instance;
        // Runs at least 5 rounds, then more while the manager read at the start is busy,
        // initializing or playing, up to 3000 rounds, which is at most 30 s of looper time at 10
        // ms each; the 2 ms sleep gives the playback thread real time to write.
        for (int i = 0; i < 5 || m != null && (m.busy || m.initializing || m.ttsState.state == PlaybackState.playing) && i < 3000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    void push(String text) throws Exception {
        // The message must be sent; the started intent service is then run by hand, and idle lets
        // any speech finish.
        assertTrue(PushServiceFactory.getCloudPushService().deliverMessage(app, "m", "", text));
        Robolectric.buildService(MyMessageIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void speakTokenStoresAndInitialisesAndFailureReachesDart() throws Exception {
        assertNull(say("speakTokenChannel", "dev1-tok1"));
        // Without the && separator nothing is stored and no manager is made.
        assertFalse(prefs.contains("deviceId") || prefs.contains("speakToken") || TtsManager.instance != null);
        token("dev1&&tok1");
        // dev1&&tok1 splits into deviceId dev1 and speakToken tok1, and today's date is stored
        // under ali_token_date.
        assertEquals("dev1", prefs.getString("deviceId", null));
        assertEquals("tok1", prefs.getString("speakToken", null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), prefs.getString("ali_token_date", null));
        assertTrue(TtsSettings.engineReady && TtsSettings.isTts && TtsSettings.isTtsEnabled);
        assertTrue(dart.received.isEmpty());
        // An empty token after && fails init: Dart receives speakErrorChannel with null arguments,
        // and speech is switched off.
        token("dev1&&");
        assertEquals("[lsyChannel speakErrorChannel null]", dart.received.toString());
        assertFalse(TtsSettings.engineReady || TtsSettings.isTtsEnabled);
    }

    @Test
    public void textsBeforeInitAreSpokenAfterItOneAtATime() throws Exception {
        say("speakChannel", "ab");
        say("speakChannel", "cd");
        idle();
        assertEquals(0, audio);
        TtsManager m = token("dev1&&tok1");
        // After init the first text is current and the second waits in order; together they give
        // 32000 bytes.
        assertEquals("ab", m.currentText);
        assertEquals("cd", m.textQueue.peek().text);
        idle();
        assertEquals(32000, audio);
    }

    @Test
    public void speedLevelIsStoredAndUsed() throws Exception {
        token("dev1&&tok1");
        assertNull(say("speedLevelChannel", "1.0"));
        assertNull(say("speakChannel", "ab"));
        idle();
        int slow = audio;
        audio = 0;
        say("speedLevelChannel", "2.0");
        assertEquals("2.0", prefs.getString("speedLevel", null));
        say("speakChannel", "ab");
        idle();
        assertTrue(audio > 0);
        // The same text at speed 2.0 gives exactly half the bytes it gave at 1.0.
        assertEquals(slow, 2 * audio);
    }

    @Test
    public void releaseClearsQueueStopsPlayerEngineAndWakeLock() throws Exception {
        TtsManager m = token("dev1&&tok1");
        say("speakChannel", "abcd");
        say("speakChannel", "ef");
        AudioTrack t;
        while ((t = m.ttsState.track) == null || t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) Thread.sleep(1);
        // The loop above waits until the playback thread has made and started the track, so
        // release meets a playing player and a held wake lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Release runs twice; the second call leaves the same state, and tts_release returns the
        // same code both times.
        for (int i = 0; i < 2; i++) {
            assertNull(say("releaseChannel", null));
            assertTrue(m.textQueue.isEmpty() && !m.busy && m.currentText == null);
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, t.getPlayState());
            assertEquals(140013, m.nuiEngine.tts_release());
            assertFalse(lock.isHeld() || TtsSettings.engineReady || TtsSettings.isTtsEnabled);
        }
        // No non-silent audio reached the ear, even for the texts queued before release.
        idle();
        assertEquals(0, audio);
    }

    @Test
    public void pushIsSpokenOnlyWhileSpeechIsOn() throws Exception {
        AgooChannel.getInstance().enabled = true;
        say("registerPush", "dev1");
        TtsManager m = token("dev1&&tok1");
        // With speech on, the pushed text ab gives 16000 bytes; after release, cd is still posted,
        // making 2 notifications, but it is neither spoken nor kept for later.
        push("ab");
        assertEquals(16000, audio);
        say("releaseChannel", null);
        push("cd");
        assertTrue(audio == 16000 && m.retryText == null && m.textQueue.isEmpty());
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void failedInitKeepsTheTextAndNeedsNoErrorChannel() throws Exception {
        say("speakChannel", "ab");
        // With no error channel, a failed init must not reach Dart; the text sent earlier is kept
        // and spoken once a valid token arrives.
        AppHooks.errorChannel = null;
        token("dev1&&");
        idle();
        assertTrue(dart.received.isEmpty());
        assertFalse(TtsSettings.isTtsEnabled);
        assertEquals(0, audio);
        token("dev1&&tok1");
        idle();
        assertEquals(16000, audio);
    }

    @Test
    public void refusedAndFailedTextsAreLoggedWithTheirCodeAndTheQueueMovesOn() throws Exception {
        token("dev1&&tok1");
        // An empty text and one of 17000 characters are each refused or fail and are logged under
        // ErrorLogger with their code, while ab after them still plays.
        say("speakChannel", "");
        say("speakChannel", "a".repeat(17000));
        say("speakChannel", "ab");
        idle();
        assertEquals(16000, audio);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorLogger")) log.append(item.msg).append('\n');
        assertTrue(log.toString(), log.indexOf("tts-error: 错误码:240002") >= 0 && log.indexOf("tts-error: 错误码:144002") >= 0);
    }

    @Test
    public void releaseBeforeInitIsHarmlessAndSpeechAfterReleaseDropsOldAudio() throws Exception {
        say("releaseChannel", null);
        assertFalse(TtsSettings.isTtsEnabled);
        TtsManager m = token("dev1&&tok1");
        say("speakChannel", "abcd");
        while (!m.ttsState.inputComplete) Thread.sleep(1);
        // Reached once the player has all of abcd's input; releasing mid-speech and initialising
        // again must leave only ab's 16000 bytes heard.
        say("releaseChannel", null);
        token("dev1&&tok1");
        say("speakChannel", "ab");
        idle();
        assertEquals(16000, audio);
    }

    @Test
    public void abortRecoveryClearsItsState() {
        TtsManager m = TtsManager.instance = new TtsManager();
        m.recovering = m.active = true;
        m.current = "x";
        m.pendingItems.add("y");
        // Running WorkerTask with 8 on a recovering manager clears recovering, active, current and
        // pendingItems and cancels its timer, so scheduling on that timer throws.
        new WorkerTask(8, m).run();
        assertFalse(m.recovering || m.active);
        assertNull(m.current);
        assertTrue(m.pendingItems.isEmpty());
        assertThrows(IllegalStateException.class, () -> m.timer.schedule(new TimerTask() { public void run() {} }, 1));
    }
}
