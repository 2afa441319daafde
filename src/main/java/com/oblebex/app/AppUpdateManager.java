package com.oblebex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Compares the installed version with the update manifest on the config host. A newer version
 * holds the app on the splash: its APK is downloaded into the cache and handed to the system
 * installer, and the app goes on with the version it has once the installer returns. Any
 * failure lets the app go on at once.
 */
final class AppUpdateManager {
    interface Listener {
        void onStatus(String title, int value);

        void onCurrentVersionReady();
    }

    private static final String TAG = "SpaceChinaApp";
    private static final String MANIFEST_URL = "https://config.example/app-update.json";
    private static final int REQUEST_INSTALL = 4104;

    private final Activity activity;
    private final Listener listener;
    private volatile boolean blocking;
    private volatile boolean destroyed;

    AppUpdateManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void check() {
        ExecutorService updateCheck = Executors.newSingleThreadExecutor();
        updateCheck.execute(this::checkAndDownload);
        updateCheck.shutdown();
    }

    boolean isBlocking() {
        return blocking;
    }

    /** True for the installer's result only: blocking ends and the start goes on. */
    boolean onActivityResult(int requestCode) {
        if (requestCode != REQUEST_INSTALL) return false;
        blocking = false;
        listener.onCurrentVersionReady();
        return true;
    }

    /** A download in progress stops, and no callback comes after this. */
    void onDestroy() {
        destroyed = true;
    }

    private void checkAndDownload() {
        try {
            // The timestamp query keeps caches from serving an old manifest. The body is bounded
            // as the launch config's is; a truncated one fails parsing.
            HttpURLConnection connection = open(MANIFEST_URL + "?t=" + System.currentTimeMillis());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[512];
                int read;
                while ((read = input.read(chunk)) != -1 && body.size() < 4096) body.write(chunk, 0, read);
            } finally {
                connection.disconnect();
            }
            JSONObject manifest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            long installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
            String url = manifest.optString("url", "").trim();
            if (manifest.optLong("versionCode", 0) <= installed ||
                    !url.toLowerCase(Locale.ROOT).startsWith("https://")) {
                post(listener::onCurrentVersionReady);
                return;
            }
            blocking = true;
            File apk = download(url);
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            post(() -> {
                try {
                    activity.startActivityForResult(intent, REQUEST_INSTALL);
                } catch (Exception exception) {
                    // No installer could be started: go on with the installed version.
                    Log.w(TAG, "Cannot start the installer", exception);
                    blocking = false;
                    listener.onCurrentVersionReady();
                }
            });
        } catch (Exception exception) {
            Log.w(TAG, "Update check failed, starting the installed version", exception);
            blocking = false;
            post(listener::onCurrentVersionReady);
        }
    }

    /** Downloads into cache/updates while the splash shows the percent. */
    private File download(String url) throws IOException {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create update cache");
        }
        File apk = new File(directory, "update.apk");
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(apk)) {
            long length = connection.getContentLengthLong();
            long received = 0;
            int shown = -1;
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (destroyed) throw new IOException("Update download stopped");
                output.write(buffer, 0, read);
                received += read;
                int percent = length > 0 ? (int) Math.min(100, received * 100 / length) : 0;
                if (percent != shown) {
                    shown = percent;
                    post(() -> listener.onStatus("正在下载新版本", percent));
                }
            }
            return apk;
        } catch (IOException exception) {
            apk.delete();
            throw exception;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private void post(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!destroyed) action.run();
        });
    }
}
