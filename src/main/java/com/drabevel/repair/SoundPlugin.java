/*
 * Plays short alerts, either spoken text through the platform TextToSpeech engine or the default
 * notification sound. The plugin methods and playRingtone post their work on tts, ringtone and
 * pendingText to the main-thread handler, so those steps run one after another in queue order;
 * available reads ttsReady without posting. Engine creation is asynchronous. load starts it, and a
 * speak that arrives before onInit leaves its text in pendingText and rings in the meantime.
 * onInit then speaks that text or rings again. Each ringtone is stopped 2.5 seconds after it
 * starts unless a newer one has replaced it.
 */
package com.drabevel.repair;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * 声音提醒插件（Android TTS + 系统铃声）。
 * <p>
 * 方法清单：
 * - available()       : 返回 { tts: boolean }，TTS 引擎是否已就绪
 * - ring()            : 播系统通知铃声（短声），不经 TTS
 * - speak({text})     : 优先用 TTS 朗读 text，TTS 未就绪或失败则回退为铃声
 * - stop()            : 停止铃声与 TTS
 * <p>
 * TTS 与铃声操作都派发到主线程 Handler 串行执行。
 */
@CapacitorPlugin(name = "Sound")
public class SoundPlugin extends Plugin {

    private static final String TAG = "Sound";
    /**
     * The same ID goes with every utterance and comes back to the progress listener, where it is
     * only logged.
     */
    private static final String UTTERANCE_ID = "zhixiu_reminder";

    /** 当前播放的系统通知铃声。 */
    private Ringtone ringtone;

    /** 原生 TTS。初始化失败则走铃声兜底。 */
    private TextToSpeech tts;

    /** TTS 初始化完成标志。初始化是异步的，加载(load)后可能还没就绪。 */
    private boolean ttsReady = false;

    /** 等 TTS 就绪后再播的「待播」文案（首次 speak 到引擎就绪前用）。 */
    private String pendingText = null;

    /** 主线程 Handler：TTS/Ringtone 相关操作在主线程执行。 */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // ensureTts is posted to the main handler instead of called directly, so engine creation
        // joins the same queue as all later sound work.
        super.load();
        // 提前初始化 TTS，省得首次播报还要等引擎绑定
        main.post(new Runnable() { public void run() { ensureTts(); } });
    }

    /**
     * 返回 TTS 引擎是否已就绪。
     */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        // The value is read at once without posting: it is false while the engine is still
        // starting, after a failed start, and when Chinese voice data is missing.
        ret.put("tts", ttsReady);
        call.resolve(ret);
    }

    /**
     * 播一声系统通知铃声。不经 TTS。
     */
    @PluginMethod
    public void ring(final PluginCall call) {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    playRingtone();
                    // playRingtone 本身再投递一次，结果需排在其后读取
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            JSObject ret = new JSObject();
                            // The handler runs tasks in order, so this runs after playRingtone's
                            // posted step; ok is false when getRingtone returned null or setting
                            // up the sound threw.
                            ret.put("ok", ringtone != null);
                            call.resolve(ret);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "ring failed", e);
                    JSObject ret = new JSObject();
                    ret.put("ok", false);
                    call.resolve(ret);
                }
            }
        });
    }

    /**
     * 用 TTS 朗读 text。TTS 未就绪/失败则回退为铃声，保证至少有声。
     */
    @PluginMethod
    public void speak(final PluginCall call) {
        // 未传 text 时使用默认文案
        final String text = call.getString("text", "您有新的消息，请及时处理");
        main.post(new Runnable() {
            @Override
            public void run() {
                // Once tts is set, ensureTts creates no new engine. After a failed start or
                // missing language data, ttsReady stays false, so each later speak takes the else
                // branch: it rings and leaves text in pendingText, which only onInit consumes.
                ensureTts();
                if (ttsReady) {
                    boolean started = doSpeak(text);
                    JSObject ret = new JSObject();
                    // ok is true even when speech failed and the ringtone played instead; fallback
                    // tells those cases apart.
                    ret.put("ok", true);
                    if (!started) {
                        // TTS 启动失败时回退到系统铃声兜底
                        playRingtone();
                        ret.put("fallback", "ring");
                    }
                    call.resolve(ret);
                } else {
                    // TTS 引擎还没准备好：挂起「待播」，引擎就绪后自动播；
                    // 同时先播一声铃声，避免等初始化期间完全没声。
                    pendingText = text;
                    playRingtone();
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    ret.put("pending", true);
                    call.resolve(ret);
                }
            }
        });
    }

    /**
     * 停止铃声与 TTS。
     */
    @PluginMethod
    public void stop(final PluginCall call) {
        main.post(new Runnable() {
            @Override
            public void run() {
                stopRingtone();
                // pendingText is not cleared, so a text waiting for the engine is still spoken
                // after stop once onInit runs.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                call.resolve();
            }
        });
    }

    // ===== TTS =====

    /** 真正执行朗读。返回 true=已启动朗读，false=启动失败（需回退铃声）。 */
    private boolean doSpeak(String text) {
        // The early return keeps calls before onInit, or after a failed start, away from the
        // engine, and makes the caller fall back to the ringtone.
        if (tts == null || !ttsReady) return false;
        try {
            // 打断当前正在读的句子
            if (tts.isSpeaking()) {
                tts.stop();
            }
            // 音频属性设成「通知」用途
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            tts.setAudioAttributes(attrs);
            Bundle params = new Bundle();
            // QUEUE_FLUSH：不排队，直接打断旧的播新的
            int code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, UTTERANCE_ID);
            if (code != TextToSpeech.SUCCESS) {
                Log.w(TAG, "tts.speak returned " + code);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "tts.speak exception", e);
            return false;
        }
    }

    // ===== Ringtone =====

    private void playRingtone() {
        // Posting puts the work on the main thread; when called from the main thread it runs after
        // the current task finishes, which ring relies on when reading the result.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 先停上一次的。
                    stopRingtone();
                    Context ctx = getContext();
                    // 系统默认「通知」铃声 URI，取不到则用来电铃声
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (uri == null) {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                    // getRingtone can return null, in which case nothing plays and the field stays
                    // null after the stopRingtone above.
                    ringtone = RingtoneManager.getRingtone(ctx, uri);
                    if (ringtone != null) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                        // 铃声短声，2.5 秒后自动停（只停这一声，不停之后的新铃声）。
                        final Ringtone current = ringtone;
                        main.postDelayed(new Runnable() {
                            @Override
                            public void run() { if (ringtone == current) stopRingtone(); }
                        }, 2500);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ring failed", e);
                }
            }
        });
    }

    /** 停上一次的铃声。 */
    private void stopRingtone() {
        if (ringtone != null) {
            try {
                if (ringtone.isPlaying()) ringtone.stop();
            } catch (Exception ignored) {}
            // The field is cleared even when stop threw, so any timer still waiting on this sound
            // fails its identity check.
            ringtone = null;
        }
    }

    // ===== TTS 初始化 =====

    /** 初始化 TTS 引擎（异步）。已初始化则跳过；失败则标记不可用。 */
    private void ensureTts() {
        // The guard lets only one engine exist; a constructor that throws leaves tts null, so the
        // next call tries again.
        if (tts != null || ttsReady) return;
        try {
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // 中文语音优先
                        int langResult = tts.setLanguage(Locale.CHINA);
                        if (langResult == TextToSpeech.LANG_MISSING_DATA
                                || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            langResult = tts.setLanguage(new Locale("zh", "CN"));
                        }
                        // The result of the second attempt decides readiness, while tts stays set,
                        // so this engine is never created again.
                        ttsReady = (langResult != TextToSpeech.LANG_MISSING_DATA
                                && langResult != TextToSpeech.LANG_NOT_SUPPORTED);
                        if (!ttsReady) {
                            Log.w(TAG, "中文语音数据缺失，播报将回退到铃声");
                        }
                        // 设置音频属性为通知用途。
                        try {
                            tts.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                        } catch (Exception e) {
                            Log.w(TAG, "setAudioAttributes failed", e);
                        }
                        // 注册播放回调：出错时回退播铃声。
                        try {
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override public void onStart(String utteranceId) { Log.d(TAG, "tts start: " + utteranceId); }
                                @Override public void onDone(String utteranceId) {
                                    Log.d(TAG, "tts done: " + utteranceId);
                                }
                                @Override public void onError(String utteranceId) {
                                    Log.w(TAG, "tts error: " + utteranceId);
                                    // The ringtone is started through the main handler, keeping
                                    // ringtone work on the main-thread queue; playRingtone posts
                                    // once more.
                                    main.post(new Runnable() { public void run() { playRingtone(); } });
                                }
                            });
                        } catch (Exception e) {
                            Log.w(TAG, "setOnUtteranceProgressListener failed", e);
                        }

                        // 有待播文案就播，TTS 不可用或失败则播铃声。
                        if (pendingText != null) {
                            String p = pendingText;
                            pendingText = null;
                            if (ttsReady) {
                                if (!doSpeak(p)) { playRingtone(); }
                            } else {
                                playRingtone();
                            }
                        }
                    } else {
                        ttsReady = false;
                        Log.w(TAG, "TTS init failed: " + status);
                        // 引擎不可用，待播文案回退到铃声。
                        if (pendingText != null) {
                            pendingText = null;
                            // A failed engine start turns the waiting text into one ringtone; the
                            // text itself is dropped.
                            playRingtone();
                        }
                    }
                }
            });
        } catch (Exception e) {
            ttsReady = false;
            Log.e(TAG, "TTS init exception", e);
            if (pendingText != null) {
                pendingText = null;
                playRingtone();
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing tts and ttsReady here means a later ensureTts would create a new engine.
        stopRingtone();
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
        }
        ttsReady = false;
        super.handleOnDestroy();
    }
}
