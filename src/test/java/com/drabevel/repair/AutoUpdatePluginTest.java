/*
 * Tests the AutoUpdate plugin end to end through the bridge, against a local HttpServer that
 * serves three fixed byte bodies. Each test builds a fresh BridgeHarness and server, sends calls
 * as the page would, and checks the JSON answers, the files written under the app's files
 * directory and the intents the activity started. Install permission is toggled on the shadow
 * package manager, so the same call can be checked in both states. The download helper also waits
 * until the bridge has dropped the saved call, so a later call never overlaps an unfinished
 * download.
 */
package com.drabevel.repair;

import static com.drabevel.repair.BridgeHarness.data;
import static com.drabevel.repair.BridgeHarness.readAll;
import static com.drabevel.repair.BridgeHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeHarness.Host.class, BridgeHarness.RecordingWebView.class})
public class AutoUpdatePluginTest {

    // 150 KiB (153600 bytes) with the "PK" ZIP header, which is the body every successful download
    // is compared against.
    private static final byte[] APK = apk(150 * 1024);

    private BridgeHarness app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = new BridgeHarness();
        // 设备默认不允许安装未知应用（Robolectric 不会在测试之间复位这一项）
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Port 0 lets the system pick a free port, and options() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/app.apk", APK);
        // Has the ZIP header but only 1024 bytes, so the test shows that a small body is refused
        // even with a valid header.
        serve("/small.apk", apk(1024));
        // Same size as APK but all zeros with no header, so it is refused for its content and not
        // for its size.
        serve("/page.apk", new byte[150 * 1024]);
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void appVersionIsVersionName() throws Exception {
        assertEquals("1.0", data(app.call("AutoUpdate", "appVersion", null)).getString("version"));
    }

    @Test
    public void canInstallFollowsTheDevice() throws Exception {
        assertFalse(data(app.call("AutoUpdate", "canInstall", null)).getBoolean("canInstall"));
        allowInstalls();
        assertTrue(data(app.call("AutoUpdate", "canInstall", null)).getBoolean("canInstall"));
    }

    @Test
    public void requestInstallPermissionOpensSettingsOnlyWhenNotAllowed() throws Exception {
        // The call succeeds in both states; only the first one starts the settings page.
        assertTrue(app.call("AutoUpdate", "requestInstallPermission", null).getBoolean("success"));
        assertSettingsOpened();
        allowInstalls();
        assertTrue(app.call("AutoUpdate", "requestInstallPermission", null).getBoolean("success"));
        // getNextStartedActivity returns null when no activity was started after the earlier one
        // was consumed.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void downloadStreamsApkWithProgress() throws Exception {
        // Progress events are answered under the listener's callbackId, not under the download's.
        String listener = app.post("AutoUpdate", "addListener", new JSONObject().put("eventName", "downloadProgress"));
        JSONObject res = download("/app.apk", "new version?.apk");
        // The requested name "new version?.apk" is expected to be stored with the space and the
        // '?' each replaced by '_'.
        File file = new File(app.activity.getFilesDir(), "updates/new_version_.apk");
        assertEquals(file.getAbsolutePath(), res.getString("path"));
        assertEquals(APK.length, res.getLong("size"));
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));

        List<JSONObject> events = app.answers(listener);
        // Only the first event (0) and the last event (100) are fixed; how many events come
        // between depends on chunking.
        assertEquals(0, data(events.get(0)).getInt("percent"));
        assertEquals(100, data(events.get(events.size() - 1)).getInt("percent"));
    }

    @Test
    public void downloadRejectsNoUrlHttpErrorAndNoApk() throws Exception {
        // A url made only of whitespace counts as empty.
        assertEquals("下载地址为空", error(app.call("AutoUpdate", "download", new JSONObject().put("url", " "))));
        // No context is registered for /missing.apk, so HttpServer answers 404.
        assertEquals("下载失败：HTTP 404", error(app.call("AutoUpdate", "download", options("/missing.apk", "a.apk"))));
        for (String path : new String[] {"/small.apk", "/page.apk"}) {
            assertEquals("下载的内容不是有效的安装包，请检查网络后重试",
                    error(app.call("AutoUpdate", "download", options(path, "bad.apk"))));
            // A refused download must leave no file behind under the requested name.
            assertFalse(new File(app.activity.getFilesDir(), "updates/bad.apk").exists());
        }
    }

    @Test
    public void installHandsLastDownloadToInstaller() throws Exception {
        assertEquals("安装包不存在，请先下载", error(app.call("AutoUpdate", "install", null)));
        download("/app.apk", "update.apk");
        // This path does not exist, yet the test expects the earlier update.apk to be installed,
        // so install uses the last download rather than this option.
        JSONObject other = new JSONObject().put("path", "/nowhere.apk");

        // Without permission, install answers needPermission instead of failing, and the settings
        // page follows on the plugin thread.
        assertTrue(data(app.call("AutoUpdate", "install", other)).getBoolean("needPermission"));
        assertSettingsOpened();

        allowInstalls();
        assertTrue(data(app.call("AutoUpdate", "install", other)).getBoolean("ok"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        // The file is exposed through the fileprovider authority under the "updates" path, not as
        // a file URI.
        assertEquals("content://com.drabevel.repair.fileprovider/updates/update.apk", uri.toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the content resolver proves that the provider serves the same bytes
        // that were downloaded.
        assertArrayEquals(APK, readAll(app.activity.getContentResolver().openInputStream(uri)));
    }

    private JSONObject download(String path, String fileName) throws Exception {
        // Posted rather than called, so that the callbackId is kept for the saved-call check
        // below.
        String callbackId = app.post("AutoUpdate", "download", options(path, fileName));
        JSONObject res = data(app.await(callbackId));
        assertTrue(res.getBoolean("ok"));
        // 下载结束后桥不再保存这次调用（释放在插件线程上进行）
        waitUntil("download call still saved", () -> app.activity.getBridge().getSavedCall(callbackId) == null);
        return res;
    }

    private JSONObject options(String path, String fileName) throws Exception {
        // Built from the server's actual port, which is only known after create().
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new JSONObject().put("url", url).put("fileName", fileName);
    }

    private void allowInstalls() {
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** install 先回传 needPermission 再在插件线程上打开设置页：稍等片刻。 */
    private void assertSettingsOpened() throws Exception {
        // peek leaves the intent queued, so the get on the next line consumes exactly this one and
        // later checks start from an empty queue.
        waitUntil("settings page not opened", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.drabevel.repair", intent.getDataString());
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Content length is set to the exact body size, so the client sees a known size for
            // the progress and size checks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static byte[] apk(int size) {
        // Bytes after the two-byte header are filled with 7 so the body is not all zeros.
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 7);
        bytes[0] = 'P';
        bytes[1] = 'K';
        return bytes;
    }

    private static String error(JSONObject answer) throws Exception {
        // The whole answer becomes the assertion message, so an unexpected success shows its data.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
