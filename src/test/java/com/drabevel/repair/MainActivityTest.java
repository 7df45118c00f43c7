/*
 * Checks that MainActivity starts a working Capacitor bridge with the AutoUpdate and Sound plugins
 * and serves its page, and that every field in the hand-written R class matches a real resource of
 * the same type and name.
 */
package com.drabevel.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeHarness.Host.class, BridgeHarness.RecordingWebView.class})
public class MainActivityTest {

    /** 启动：桥起来、两个插件已注册、页面已加载并带上桥脚本，androidBridge 接受插件调用。 */
    @Test
    public void startsBridgeWithPluginsAndPage() throws Exception {
        BridgeHarness app = new BridgeHarness();
        Bridge bridge = app.activity.getBridge();
        assertNotNull(bridge.getPlugin("AutoUpdate"));
        assertNotNull(bridge.getPlugin("Sound"));

        // The WebView is expected to load the local origin rather than a remote page.
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Fetches the page through the bridge's local server, as the WebView would, using the
        // minimal request from get().
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get("https://localhost/"));
        String html = new String(BridgeHarness.readAll(page.getData()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Repair</h1>"));
        assertTrue("native-bridge.js injected", html.contains("androidBridge"));

        // data() asserts success, so one round trip proves that androidBridge reaches a plugin.
        BridgeHarness.data(app.call("AutoUpdate", "appVersion", null));
    }

    /** 手写 R.java 的每个 id 都指向同名资源。 */
    @Test
    public void handWrittenIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        // Each nested class, such as a per-type group of ids, is checked against the resource type
        // it names.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The fields are static, so they are read with a null instance.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                // Resource names with '.' are matched to field names with '_', for example an
                // entry "a.b" must be held by field a_b.
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                checked++;
            }
        }
        // A total over all nested classes, so adding or removing a field in R means changing this
        // count.
        assertEquals(18, checked);
    }

    private static WebResourceRequest get(String url) {
        // Answers a plain main-frame GET with no headers, not a redirect and with no user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
