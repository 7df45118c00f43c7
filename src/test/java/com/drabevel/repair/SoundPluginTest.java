/*
 * Tests the Sound plugin's ringtone and text-to-speech calls through the bridge. The Engine shadow
 * adds isSpeaking, and setUp registers the default notification sound as playable media. A create
 * listener records every MediaPlayer made, so lastPlayer() is the ringtone most recently started.
 * Tests drive the TTS engine by calling the plugin's onInit listener themselves, and they move
 * time with the main looper's clock. A second start() builds a new harness, and with it a new
 * TextToSpeech that engine() then returns.
 */
package com.drabevel.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeHarness.Host.class, BridgeHarness.RecordingWebView.class, SoundPluginTest.Engine.class})
public class SoundPluginTest {

    /** 设备的 TTS 引擎：从开始朗读到 stop 之间报告正在朗读（ShadowTextToSpeech 没有 isSpeaking）。 */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Counts as speaking once any text has been spoken and stop has not been called since.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    // Filled by the create listener and never cleared, so players from an earlier start() remain
    // in it.
    private final List<MediaPlayer> players = new ArrayList<>();
    private BridgeHarness app;

    @Before
    public void setUp() {
        // 设备的默认通知铃声，以及铃声背后创建的播放器
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
    }

    /** 启动应用，并打开设备的通知音量（Robolectric 默认为 0，铃声不会响）。 */
    private void start() {
        app = new BridgeHarness();
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 with no flags.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    @Test
    public void availableOnlyOnceEngineIsUpWithChineseVoice() throws Exception {
        // Before onInit the engine is not ready, so nothing is available.
        assertFalse(available());
        engineUp(TextToSpeech.SUCCESS);
        assertFalse("no Chinese voice", available());

        // Language availability is added before the restart, so the next engine reports the
        // Chinese voice when it starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        start();
        engineUp(TextToSpeech.SUCCESS);
        assertTrue(available());
    }

    @Test
    public void ringPlaysNotificationSoundFor2500ms() throws Exception {
        assertTrue(sound("ring", null).getBoolean("ok"));
        MediaPlayer player = lastPlayer();
        assertTrue(player.isPlaying());
        // Moving the clock 2500 ms runs the plugin's delayed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(player.isPlaying());

        // 前一声的定时停止不掐断 1.5 秒后的下一声
        sound("ring", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        sound("ring", null);
        MediaPlayer second = lastPlayer();
        // The clock is now at 3000 ms after the first ring and 1500 ms after the second; the first
        // ring's stop, due at 2500, has run, and the second ring must still be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(second.isPlaying());
        // Now at 2500 ms after the second ring, so its own stop has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(second.isPlaying());
    }

    @Test
    public void speakSpeaksTextOrDefaultOnceReady() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        engineUp(TextToSpeech.SUCCESS);
        JSONObject res = sound("speak", new JSONObject().put("text", "工单已派发"));
        assertTrue(res.getBoolean("ok"));
        // pending is only set when the text has to wait for the engine.
        assertFalse(res.has("pending"));
        assertEquals("工单已派发", engine().getLastSpokenText());
        // With no options, the plugin's default text is spoken.
        sound("speak", null);
        assertEquals("您有新的消息，请及时处理", engine().getLastSpokenText());
    }

    @Test
    public void speakBeforeReadyRingsAndSpeaksPendingTextOrRingsWhenEngineFails() throws Exception {
        JSONObject res = sound("speak", new JSONObject().put("text", "有新工单"));
        // While the engine is not ready, speak answers ok with pending and plays the ringtone.
        assertTrue(res.getBoolean("ok") && res.getBoolean("pending"));
        assertTrue(lastPlayer().isPlaying());
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        engineUp(TextToSpeech.SUCCESS);
        // The text queued before onInit is spoken once the engine reports SUCCESS.
        assertEquals("有新工单", engine().getLastSpokenText());

        start();
        sound("speak", new JSONObject().put("text", "有新工单"));
        MediaPlayer first = lastPlayer();
        engineUp(TextToSpeech.ERROR);
        // When the engine reports ERROR, a new ringtone player is started instead of speaking.
        assertTrue(lastPlayer() != first && lastPlayer().isPlaying());
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void stopStopsRingtoneAndSpeech() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        engineUp(TextToSpeech.SUCCESS);
        sound("speak", new JSONObject().put("text", "有新工单"));
        sound("ring", null);
        assertTrue(app.call("Sound", "stop", null).getBoolean("success"));
        assertFalse(lastPlayer().isPlaying());
        // stop must reach both the ringtone player and the TTS engine.
        assertTrue(engine().isStopped());
    }

    @Test
    public void destroyShutsEngineDown() {
        // Takes the activity through pause, stop and destroy, as the device would when it closes.
        app.controller.pause().stop().destroy();
        assertTrue(engine().isShutdown());
    }

    private boolean available() throws Exception {
        return sound("available", null).getBoolean("tts");
    }

    private JSONObject sound(String method, JSONObject options) throws Exception {
        return BridgeHarness.data(app.call("Sound", method, options));
    }

    /** 设备一侧：引擎绑定完成，回调 onInit。 */
    private void engineUp(int status) {
        // Calls the listener that the plugin passed to TextToSpeech, then drains the main looper
        // so work posted from onInit runs.
        engine().getOnInitListener().onInit(status);
        BridgeHarness.idle();
    }

    private static Engine engine() {
        // Returns the Engine shadow of the most recently created TextToSpeech, which belongs to
        // the newest harness.
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private MediaPlayer lastPlayer() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }
}
