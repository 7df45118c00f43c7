/*
 * Starts MainActivity under Robolectric and talks to its Capacitor bridge the way the page does.
 * Before setup() it installs a fake WebView package, and the Host shadow answers
 * ServiceWorkerController.getInstance(). post() builds the message JSON and hands it to the
 * "androidBridge" JavaScript interface. Answers are never returned directly: RecordingWebView
 * keeps every script the bridge evaluates in a static list, and answers() parses the
 * window.Capacitor.fromNative(...) calls out of it. waitUntil polls that list while draining the
 * main looper, because plugins answer from their own threads.
 */
package com.drabevel.repair;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 启动 MainActivity（只准备设备一侧：WebView 包、ServiceWorkerController），
 * 像网页一样向 androidBridge 投递插件调用，并读取桥回传给网页的结果与事件。
 * 测试类需带 @Config(shadows = {BridgeHarness.Host.class, BridgeHarness.RecordingWebView.class})。
 */
final class BridgeHarness {

    /** Robolectric 没有 WebView 提供者：代替设备的 ServiceWorkerController。 */
    @Implements(ServiceWorkerController.class)
    public static class Host {
        /**
         * Returns null settings and ignores the client, which is enough for the activity to start.
         */
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };

        /**
         * The same stub is returned on every call.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() { return CONTROLLER; }
    }

    /** 记下桥执行的每一段脚本（ShadowWebView 只保留最后一段）。 */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView; it is cleared only when a new harness is built, so a
         * test that builds a second harness loses the earlier answers.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps ShadowWebView's own record of the last script.
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }
    }

    /**
     * answers() strips this prefix and the final character, for example
     * "window.Capacitor.fromNative({...})" becomes "{...}".
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Ids go cb1, cb2 and so on, and are unique only within one harness, which matches the
     * clearing of SCRIPTS.
     */
    private int nextCallbackId = 1;

    BridgeHarness() {
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        // Set before setup(), so that it is already in place while the activity starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** 像网页一样投递 {callbackId, pluginId, methodName, options}，返回该调用的 callbackId。 */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "cb" + nextCallbackId++;
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        ((MessageHandler) handler).postMessage(message.toString());
        return callbackId;
    }

    /** 调用并等待第一条回传：{success, data} 或 {success:false, error}。 */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(post(pluginId, methodName, options));
    }

    /** 等待 callbackId 的第一条回传。 */
    JSONObject await(String callbackId) throws Exception {
        waitUntil("no answer for " + callbackId, () -> !answers(callbackId).isEmpty());
        // Only the first answer is returned; later ones, such as listener events, stay available
        // through answers().
        return answers(callbackId).get(0);
    }

    /** 等到 done 成立（插件在自己的线程上做事），每轮先跑完主线程已到期的任务；10 秒不成立则失败。 */
    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The main looper is drained before each check, so replies that plugins post to the
            // main thread are delivered first.
            idle();
            if (done.call()) return;
            // The timeout is reported as an AssertionError carrying the what text.
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            Thread.sleep(5);
        }
    }

    /** 桥已回传给 callbackId 的全部消息（事件监听会收到多条）。 */
    List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        // Works on a copy, because plugin threads may append while this loop runs, which would
        // break iteration over the live list.
        for (String script : new ArrayList<>(RecordingWebView.SCRIPTS)) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            // optString gives "" when callbackId is absent, so such scripts never match.
            if (callbackId.equals(answer.optString("callbackId"))) got.add(answer);
        }
        return got;
    }

    /** 成功回传的 data。 */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream even when the read fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
