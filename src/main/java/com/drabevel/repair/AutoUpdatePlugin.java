/*
 * Runs the self-update steps for the web layer of a Capacitor app: reading the installed version
 * name, checking and requesting the permission to install packages, downloading an APK, and
 * opening the system installer. download runs on one background thread. It streams the response
 * into files/updates under the app's files directory and fires downloadProgress events as it goes.
 * It then checks the file and stores it in downloadedApk. install reads that field, so it depends
 * on a finished download or on a path passed in. When the install permission is missing, install
 * returns needPermission without installing, so another install call is needed after the user
 * grants it.
 */
package com.drabevel.repair;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自定义自动更新插件。
 * <p>
 * 支持能力：
 * - appVersion()         : 返回当前 App versionName
 * - download(url,fileName): 后台线程流式下载 APK 到 context.getFilesDir()/updates，实时回传进度
 * - install(path)        : 通过 FileProvider + Intent 触发系统安装界面
 * - canInstall()         : Android 8.0+ 检查是否有“安装未知应用”权限
 * <p>
 * 进度事件通过 notifyListeners("downloadProgress", data) 推送给前端。
 */
@CapacitorPlugin(name = "AutoUpdate")
public class AutoUpdatePlugin extends Plugin {

    private static final String TAG = "AutoUpdate";

    // 单线程下载队列，下载任务依次执行
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 记录最近一次下载完成的 APK 文件，install() 优先使用它；
    // 仅当它不存在时才使用前端传入的 path。
    private volatile File downloadedApk = null;

    /** 返回当前 App 的 versionName，用于前端比对版本。 */
    @PluginMethod
    public void appVersion(PluginCall call) {
        JSObject ret = new JSObject();
        // Any failure in the package lookup gives an empty version instead of a rejection, so the
        // caller always gets a resolved result holding a string.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionName = pInfo.versionName == null ? "" : pInfo.versionName;
            ret.put("version", versionName);
        } catch (Exception e) {
            ret.put("version", "");
        }
        call.resolve(ret);
    }

    /** 检查是否具有“安装未知来源应用”权限（Android 8.0+ 必需）。 */
    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject ret = new JSObject();
        // Below Android 8.0 there is no per-app install permission to check, so the result stays
        // true there.
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager manager = getContext().getPackageManager();
            allow = manager.canRequestPackageInstalls();
        }
        ret.put("canInstall", allow);
        call.resolve(ret);
    }

    /** 调用系统设置页让用户开启“安装未知应用”权限。 */
    @PluginMethod
    public void requestInstallPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager manager = getContext().getPackageManager();
            if (!manager.canRequestPackageInstalls()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()));
                    // The flag lets the context start an activity even when that context is not
                    // itself an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    // 带包名的设置页打不开时，退化到不带包名的设置页
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } catch (Exception ignored) { }
                }
            }
        }
        // The call resolves empty in every case, including when no settings screen could be
        // opened, so the caller must ask canInstall again to learn the outcome.
        call.resolve();
    }

    /**
     * 下载 APK 到本地私有目录，实时回传进度。
     *    参数：url(下载地址)、fileName(可选文件名，默认 update.apk)。
     */
    @PluginMethod
    public void download(final PluginCall call) {
        final String urlStr = call.getString("url");
        final String fileName = call.getString("fileName", "update.apk");
        final Context ctx = getContext();

        // A blank URL is rejected before setKeepAlive, so no saved call is left behind to release.
        if (urlStr == null || urlStr.trim().isEmpty()) {
            call.reject("下载地址为空");
            return;
        }

        call.setKeepAlive(true); // 保持调用，供后台线程回传结果，结束后在 finally 中释放

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, for example "my app/v1.apk" becomes "my_app_v1.apk", so no path separator
        // survives into the name.
        final String safeFileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        // 保存到应用私有目录，无需额外读写存储权限
        final File outFile = new File(new File(ctx.getFilesDir(), "updates"), safeFileName);

        // The executor has a single thread, so a second download waits until the first one ends;
        // two downloads with the same fileName write the same file one after the other.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    // The first event goes out before any network work, so listeners see 0 percent
                    // with the connecting message.
                    notifyProgress(call, 0, "正在连接服务器");
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 20 s to connect and 30 s without data while
                    // reading; either one throws and ends in the rejection in the catch below.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    // HttpURLConnection does not follow a redirect that switches between http and
                    // https, so such a 3xx response falls into the rejection just below.
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) AutoUpdate");

                    int code = conn.getResponseCode();
                    // Returning here still runs the finally block, which closes the connection and
                    // releases the kept-alive call.
                    if (code < 200 || code >= 300) {
                        call.reject("下载失败：HTTP " + code);
                        return;
                    }

                    long total = conn.getContentLength(); // 可能为 -1（分块未知长度）
                    File dir = outFile.getParentFile();
                    if (dir != null && !dir.exists()) dir.mkdirs();
                    if (outFile.exists()) outFile.delete();

                    in = new BufferedInputStream(conn.getInputStream());
                    out = new FileOutputStream(outFile);

                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    int n;
                    // Starting at -1 lets the first even value, including 0, be reported.
                    int lastPercent = -1;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        if (total > 0) {
                            // Example: total 1,000,000 bytes and downloaded 24,576 gives 2457600 /
                            // 1000000 = 2, an even value that differs from the last one, so one
                            // event is sent; if a read jumps from 1 straight to 3, nothing is sent
                            // until 4. With an unknown length (total -1), only the 0 and 100
                            // events go out.
                            int pct = (int) (downloaded * 100 / total);
                            // 百分比变化且为偶数时推送一次进度，避免过度刷屏
                            if (pct != lastPercent && (pct % 2 == 0)) {
                                lastPercent = pct;
                                notifyProgress(call, pct, "正在下载 " + (downloaded / 1024) + " KB");
                            }
                        }
                    }
                    // The output stream stays open until finally; isValidApk reads the file
                    // through a separate stream.
                    out.flush();

                    // 完整性校验：APK 是 ZIP 容器，前两字节必为 'P','K'（0x50 0x4B），且长度不小于 100 KB。
                    if (!isValidApk(outFile)) {
                        // A file that fails the check is deleted, so a later install cannot pick
                        // it up through the path parameter.
                        if (outFile.exists()) outFile.delete();
                        call.reject("下载的内容不是有效的安装包，请检查网络后重试");
                        return;
                    }

                    // This field is only set after the check passes; a later failed download
                    // leaves the old value, which is why install checks again that the file
                    // exists.
                    downloadedApk = outFile; // 记录下载成功的文件，供 install() 使用

                    JSObject res = new JSObject();
                    res.put("ok", true);
                    res.put("path", outFile.getAbsolutePath());
                    res.put("size", outFile.length());
                    // When the length is known, the loop may already have sent 100, so listeners
                    // can receive 100 twice before the call resolves with path and size.
                    notifyProgress(call, 100, "下载完成");
                    call.resolve(res);
                } catch (Exception e) {
                    Log.e(TAG, "download error", e);
                    // The exception message, or a generic text when it is null, is passed to the
                    // web side in the rejection.
                    String msg = e.getMessage() == null ? "未知错误" : e.getMessage();
                    call.reject("下载失败：" + msg);
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (Exception ignored) { }
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignored) { }
                    if (conn != null) conn.disconnect();
                    // 结果已回传：在桥保存调用的线程上释放，免得保存的调用越积越多
                    getBridge().execute(new Runnable() { public void run() { call.release(getBridge()); } });
                }
            }
        });
    }

    /**
     * 判断文件是否为有效 APK：
     * 1) APK 本质是 ZIP，必须以 "PK" 开头（0x50 0x4B）；
     * 2) 体积需 ≥ 100 KB（防止把几 KB 的文本/错误页当安装包）。
     */
    private boolean isValidApk(File f) {
        try {
            // The size check runs before the file is opened: a 50 KB HTML error page fails here at
            // once, while a 2 MB file goes on to the signature check.
            if (f == null || !f.exists() || f.length() < 100 * 1024) return false;
            FileInputStream fis = new FileInputStream(f);
            try {
                byte[] sig = new byte[2];
                int n = fis.read(sig);
                // n must equal 2 because a shorter read means there were not two bytes to compare;
                // 'P' and 'K' fit in a byte, so each comparison is exact.
                return n == 2 && sig[0] == 'P' && sig[1] == 'K';
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Events are sent by event name, so every listener for downloadProgress receives them,
     * whichever call started the download.
     */
    private void notifyProgress(PluginCall call, int percent, String message) {
        JSObject data = new JSObject();
        data.put("percent", percent);
        data.put("message", message);
        notifyListeners("downloadProgress", data);
    }

    /**
     * 触发系统安装。
     *    - Android 8.0+ 未授权时先引导授权；
     *    - 通过 FileProvider 把私有目录文件生成 content:// Uri 再交给系统安装器。
     */
    @PluginMethod
    public void install(PluginCall call) {
        // 优先使用最近一次下载完成的文件；它不存在时才使用前端传入的 path
        File file = downloadedApk;
        // The path passed in is only consulted when no downloaded file is remembered or that file
        // has since disappeared.
        if (file == null || !file.exists()) {
            String explicitPath = call.getString("path");
            if (explicitPath != null && !explicitPath.trim().isEmpty()) {
                file = new File(explicitPath);
            }
        }
        if (file == null || !file.exists()) {
            call.reject("安装包不存在，请先下载");
            return;
        }
        final Context ctx = getContext();

        // Android 8.0+ 需要先确认“安装未知应用”权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean allow = ctx.getPackageManager().canRequestPackageInstalls();
            if (!allow) {
                // 返回需要授权的标记，并打开系统设置页
                JSObject ret = new JSObject();
                ret.put("needPermission", true);
                // The result is sent before the settings screen opens, and a failure to open it is
                // ignored, so the caller gets needPermission either way and nothing is installed.
                call.resolve(ret);
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Exception ignored) { }
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7+ 私有文件需借助 FileProvider 生成可被外部应用读取的 Uri
                apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Before Android 7 a plain file Uri is handed over as it is.
                apkUri = Uri.fromFile(file);
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

            JSObject ret = new JSObject();
            ret.put("ok", true);
            // ok only means the installer screen was started, not that the user finished the
            // installation.
            call.resolve(ret);
        } catch (Exception e) {
            String msg = e.getMessage() == null ? "未知错误" : e.getMessage();
            call.reject("无法打开安装界面：" + msg);
        }
    }
}
