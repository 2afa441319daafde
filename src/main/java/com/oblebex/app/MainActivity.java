package com.oblebex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

/**
 * Hosts a GeckoView browser behind a splash panel with a 0–100 progress bar. The splash stays
 * until the first page sends a content message through the built-in extension, and startBrowser
 * runs once the tunnel is reported ready.
 */
public class MainActivity extends Activity {
    private static final String TAG = "SpaceChinaApp";
    private static final String PROXY_PROBE_HOST = "launch.example";
    private static final String DEFAULT_URL = "https://launch.example";
    private static final int REQUEST_FILE = 4102;
    private static final String PREFS_NAME = "app_remote_config";
    private static final String PREF_URL = "launch_url";
    private static final String CONFIG_URL = "https://config.example/app-config.json";
    private static final long PAGE_READY_TIMEOUT_MS = 20_000L;

    private FrameLayout root;
    private ImageView splash;
    private LinearLayout startupPanel;
    private ProgressBar startupProgress;
    private TextView startupStage;
    private SwipeRefreshLayout refresh;
    private GeckoView view;
    private GeckoRuntime runtime;
    private GeckoSession session;
    private TextView status;
    private Process proxyProcess;
    /**
     * Incremented on every page start. Delayed callbacks capture it and do nothing once a newer
     * navigation has begun.
     */
    private int navigationGeneration;
    private boolean currentPageContentReady;
    private boolean debugCustomerServiceLaunch;
    private boolean firstPageReady;
    private int lastPageProgress;
    /**
     * -1 means no recovery is pending. Any other value is the navigation generation that already
     * has a recovery reload scheduled, so one page load is never retried twice in parallel.
     */
    private int recoveryScheduledGeneration = -1;
    private GeckoSession.PromptDelegate.FilePrompt pendingFilePrompt;
    private GeckoResult<GeckoSession.PromptDelegate.PromptResponse> pendingFileResult;
    /**
     * The volatile fields below are written on worker threads and read on the UI thread.
     */
    private volatile String launchUrl = DEFAULT_URL;
    private volatile boolean splashDone;
    private volatile boolean tunnelReady;
    private volatile String startupError;
    private volatile WebExtension.Port pendingUploadPort;
    private AppUpdateManager updateManager;
    private boolean normalStartupStarted;
    /**
     * A GeckoRuntime can be created only once per process, so it is kept in a static field across
     * activity instances.
     */
    private static GeckoRuntime sharedRuntime;
    private int whiteScreenRetryCount;
    private final Object proxyLock = new Object();
    private volatile List<ProxyNode> proxyNodes = Collections.emptyList();
    private volatile ProxyNode activeProxyNode;
    private ProxyConfigManager proxyConfigManager;
    private volatile boolean proxySwitching;

    /**
     * Normal startup continues only from onCurrentVersionReady, so the update check can hold the
     * app on the splash.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPhotoLibraryPermission();
        getWindow().setStatusBarColor(Color.WHITE);
        // Light status bar: dark icons on the white background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        root = new FrameLayout(this);
        setContentView(root);
        proxyConfigManager = new ProxyConfigManager(this);
        launchUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_URL, DEFAULT_URL);
        // A stored value that is not an https URL with a host falls back to DEFAULT_URL.
        if (!isAllowedLaunchUrl(launchUrl)) {
            launchUrl = DEFAULT_URL;
        }
        debugCustomerServiceLaunch = false;

        showSplash();
        updateStartup("正在检查应用版本", 4);

        updateManager = new AppUpdateManager(this, new AppUpdateManager.Listener() {
            @Override public void onStatus(String title, int value) {
                updateStartup(title, value);
            }

            @Override public void onCurrentVersionReady() {
                continueNormalStartup();
            }
        });
        updateManager.check();
    }

    private void continueNormalStartup() {
        // Repeated onCurrentVersionReady callbacks must not start a second tunnel, config fetch or
        // splash timer.
        if (normalStartupStarted) return;
        normalStartupStarted = true;
        updateStartup("正在建立加密代理通道", 8);

        // removeAllViews also drops the splash views, so their fields are nulled first; otherwise
        // showSplash's null check would skip rebuilding them over the new browser UI. Whichever of
        // this callback and the tunnel's UI callback runs second starts the browser.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            splashDone = true;
            root.removeAllViews();
            splash = null;
            startupPanel = null;
            startupProgress = null;
            startupStage = null;
            setupBrowserUi();
            showSplash();
            updateStartup(tunnelReady ? "加密代理已就绪" : "正在建立加密代理通道",
                    tunnelReady ? 35 : 12);
            if (tunnelReady) startBrowser();
            else if (startupError != null) showError(startupError);
        }, 700);
        // The config fetch runs apart from the tunnel. The page loads whatever launchUrl holds
        // once the extension is installed, and a later refresh is only stored for the next start.
        if (!debugCustomerServiceLaunch) {
            runOnOwnThread(this::refreshLaunchUrl);
        }
        runOnOwnThread(this::startTunnel);
    }

    /**
     * Best effort: a non-200 status, any exception or a disallowed URL keeps the current launch
     * URL. The timestamp query keeps caches from serving an old config.
     */
    private void refreshLaunchUrl() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CONFIG_URL + "?t=" + System.currentTimeMillis()).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[512];
                int total = 0;
                int read;
                // The size check runs after each read, so up to 4095 + 512 = 4607 bytes can be
                // kept. A truncated body fails JSON parsing and is ignored by the catch.
                while ((read = input.read(chunk)) != -1 && total < 4096) {
                    output.write(chunk, 0, read);
                    total += read;
                }
            }
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            String candidate = json.optString("url", "").trim();
            if (!isAllowedLaunchUrl(candidate)) return;

            launchUrl = candidate;
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(PREF_URL, candidate)
                    .apply();
        } catch (Exception exception) {
            // Keep the last known launch URL.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Requires https and a host exactly equal to one of the two names, ignoring case. Subdomains
     * do not match, and null or unparsable input returns false.
     */
    private boolean isAllowedCustomerServiceUrl(String uri) {
        if (uri == null) return false;
        try {
            Uri parsed = Uri.parse(uri);
            String host = parsed.getHost();
            return "https".equalsIgnoreCase(parsed.getScheme()) && host != null &&
                    ("support-one.example".equalsIgnoreCase(host) ||
                            "support-two.example".equalsIgnoreCase(host));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Accepts any https URL with a non-empty host. Null, relative and other-scheme URLs are
     * rejected.
     */
    private boolean isAllowedLaunchUrl(String uri) {
        if (uri == null) return false;
        try {
            Uri parsed = Uri.parse(uri);
            return "https".equalsIgnoreCase(parsed.getScheme()) && parsed.getHost() != null &&
                    !parsed.getHost().isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    private void setupBrowserUi() {
        refresh = new SwipeRefreshLayout(this);
        view = new GeckoView(this);
        refresh.addView(view, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        status = new TextView(this);
        status.setText("正在启动内置浏览器和安全连接…");
        status.setTextSize(15);
        status.setTextColor(Color.DKGRAY);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.WHITE);
        status.setPadding(24, 24, 24, 24);
        root.addView(refresh, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added after refresh, the status view covers the browser until it is hidden.
        // Pull-to-refresh stays disabled until the first page is revealed.
        root.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        refresh.setColorSchemeColors(Color.rgb(37, 99, 235));
        refresh.setEnabled(false);
        refresh.setOnRefreshListener(() -> {
            if (session != null) session.reload();
            else refresh.setRefreshing(false);
        });
    }

    private void showTunnelVerifying() {
        updateStartup("正在验证安全线路配置", 10);
    }

    private void showErrorIfSplashDone() {
        if (splashDone) showError(startupError);
    }

    /**
     * Tries nodes in list order and stops at the first that passes. Progress spreads the nodes
     * over 12..32; with 5 nodes, the third shows 12 + 40 / 5 = 20.
     */
    private boolean connectAnyProxy(List<ProxyNode> nodes) {
        int total = nodes.size();
        for (int index = 0; index < total; index++) {
            ProxyNode node = nodes.get(index);
            int progress = 12 + Math.min(20, (index * 20) / Math.max(1, total));
            runOnUiThread(() -> updateStartup("正在连接" + node.label, progress));
            if (tryProxyNode(node, index + 1, total)) return true;
        }
        return false;
    }

    /**
     * Holding proxyLock keeps at most one core process alive and lets onDestroy wait for an
     * attempt in progress. Any failure stops the process just started and returns false with
     * proxyProcess null.
     */
    private boolean tryProxyNode(ProxyNode node, int index, int total) {
        synchronized (proxyLock) {
            try {
                Log.i(TAG, "Trying proxy node " + node.id + " (" + index + "/" + total + ")");
                // Every node binds the same local port 1080, so the previous core must exit first.
                stopProxyProcessLocked();
                // A TCP check of the remote endpoint avoids launching the core for a host that
                // does not answer within 2.2 s.
                if (!canReachEndpoint(node.host, node.port, 2_200)) {
                    throw new IOException("Proxy endpoint is unreachable");
                }
                File core = new File(getApplicationInfo().nativeLibraryDir, "libsslocal.so");
                proxyProcess = new ProcessBuilder(
                        core.getAbsolutePath(), "-s", node.endpoint(), "-k", node.password,
                        "-m", node.method, "-b", "127.0.0.1:1080", "--timeout", "600",
                        "--tcp-no-delay")
                        .redirectErrorStream(true).start();
                Process startedProcess = proxyProcess;
                // The merged output is drained on its own thread, because a full, unread pipe can
                // block the process.
                runOnOwnThread(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(startedProcess.getInputStream()))) {
                        while (reader.readLine() != null) {}
                    } catch (IOException ignored) {}
                });
                // Two stages: the local port must accept connections within 3 s, then a real
                // CONNECT through it must succeed within 6.5 s.
                waitForProxy(3_000);
                verifySocksTunnel(PROXY_PROBE_HOST, 443, 6_500);
                activeProxyNode = node;
                proxyConfigManager.markSuccess(node);
                Log.i(TAG, "Proxy node active: " + node.id);
                return true;
            } catch (Exception exception) {
                Log.w(TAG, "Proxy node failed: " + node.id, exception);
                stopProxyProcessLocked();
                return false;
            }
        }
    }

    private boolean canReachEndpoint(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Minimal SOCKS5 exchange as in RFC 1928: a greeting offering only "no authentication", then
     * CONNECT with a domain-name address so the proxy side resolves the name. Success shows the
     * node actually reached host:port.
     */
    private void verifySocksTunnel(String host, int port, int timeoutMs) throws IOException {
        byte[] domain = IDN.toASCII(host).getBytes(StandardCharsets.US_ASCII);
        // The name length travels in one byte, so it must be 1..255.
        if (domain.length < 1 || domain.length > 255) {
            throw new IOException("Invalid proxy probe host");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 1080), 1_000);
            socket.setSoTimeout(timeoutMs);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            DataInputStream input = new DataInputStream(socket.getInputStream());

            // Version 5, one method, method 0. The reply must select method 0.
            output.write(new byte[]{5, 1, 0});
            output.flush();
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) {
                throw new IOException("SOCKS authentication failed");
            }

            // Version 5, command 1 (CONNECT), reserved 0, address type 3 (domain), length-prefixed
            // name, then the port in two big-endian bytes.
            output.writeByte(5);
            output.writeByte(1);
            output.writeByte(0);
            output.writeByte(3);
            output.writeByte(domain.length);
            output.write(domain);
            output.writeShort(port);
            output.flush();

            // Reply: version, reply code (0 means success), reserved byte, address type, then a
            // bound address (4 bytes for IPv4, 16 for IPv6, length-prefixed for a name) and a
            // two-byte port. All of it is consumed.
            if (input.readUnsignedByte() != 5) throw new IOException("Invalid SOCKS response");
            int reply = input.readUnsignedByte();
            input.readUnsignedByte();
            int addressType = input.readUnsignedByte();
            if (reply != 0) throw new IOException("SOCKS tunnel probe failed with code " + reply);
            if (addressType == 1) skipFully(input, 4);
            else if (addressType == 4) skipFully(input, 16);
            else if (addressType == 3) skipFully(input, input.readUnsignedByte());
            else throw new IOException("Invalid SOCKS address type");
            skipFully(input, 2);
        }
    }

    /**
     * skipBytes may return 0 before the end of the stream. A single read then separates a real end
     * of stream, which throws, from a slow peer.
     */
    private void skipFully(DataInputStream input, int remaining) throws IOException {
        while (remaining > 0) {
            int skipped = input.skipBytes(remaining);
            if (skipped <= 0) {
                if (input.read() == -1) throw new EOFException("Unexpected SOCKS response end");
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    /**
     * Caller must hold proxyLock. Clearing the field first makes waitForProxy see null. If the
     * process is still alive after 800 ms it is killed forcibly; on interrupt it is killed at once
     * and the interrupt flag is restored.
     */
    private void stopProxyProcessLocked() {
        Process process = proxyProcess;
        proxyProcess = null;
        if (process == null) return;
        process.destroy();
        try {
            if (!process.waitFor(800, TimeUnit.MILLISECONDS)) process.destroyForcibly();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    /**
     * Runs on the UI thread. True means a failover is running or has just started, so the caller
     * must not reload. False means fewer than two nodes are known.
     */
    private boolean beginProxyFailover(int generation) {
        if (proxySwitching) return true;
        if (proxyNodes.size() < 2) return false;
        proxySwitching = true;
        if (!firstPageReady) {
            showSplash();
            updateStartup("线路异常，正在切换备用线路", 72);
        }
        runOnOwnThread(() -> {
            List<ProxyNode> fallbackNodes = new ArrayList<>();
            ProxyNode current = activeProxyNode;
            // Other nodes go first in list order, and the current node is kept last as a final
            // fallback.
            for (ProxyNode node : proxyNodes) {
                if (current == null || !node.id.equals(current.id)) fallbackNodes.add(node);
            }
            if (current != null) fallbackNodes.add(current);

            boolean connected = connectAnyProxy(fallbackNodes);
            runOnUiThread(() -> {
                proxySwitching = false;
                recoveryScheduledGeneration = -1;
                // A result for an outdated navigation or a closing activity is dropped. The
                // switching flag is cleared even then, so a later stall can start a new failover.
                if (generation != navigationGeneration || session == null ||
                        isFinishing() || isDestroyed()) {
                    return;
                }
                if (connected) {
                    whiteScreenRetryCount = 0;
                    currentPageContentReady = false;
                    if (!firstPageReady) updateStartup("备用线路已连接，正在重新加载", 78);
                    refresh.setRefreshing(true);
                    session.reload();
                } else {
                    showError("主备安全线路均暂时不可用\n请稍后重新打开");
                }
            });
        });
        return true;
    }

    /**
     * Polls the local port with 250 ms connect attempts about every 100 ms until the deadline, and
     * fails early if the core exits. Progress grows from 12 toward 33 and is posted only when it
     * rises; 1500 ms of 3000 gives 12 + 10 = 22.
     */
    private void waitForProxy(int timeoutMs) throws IOException, InterruptedException {
        long started = System.currentTimeMillis();
        long deadline = started + timeoutMs;
        IOException last = null;
        int lastReported = 12;
        while (System.currentTimeMillis() < deadline) {
            Process process = proxyProcess;
            if (process == null || !process.isAlive()) {
                throw new IOException("Shadowsocks core exited");
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 1080), 250);
                return;
            } catch (IOException exception) {
                last = exception;
                long elapsed = System.currentTimeMillis() - started;
                int reported = 12 + (int) Math.min(21, (elapsed * 21) / timeoutMs);
                if (reported > lastReported) {
                    lastReported = reported;
                    runOnUiThread(() -> updateStartup("正在建立加密代理通道", reported));
                }
                Thread.sleep(100);
            }
        }
        throw new IOException("Local proxy did not become ready", last);
    }

    /**
     * Must run on the UI thread. Returns early once a session exists, so the two startup paths
     * cannot open two sessions.
     */
    private void startBrowser() {
        if (session != null) return;
        try {
            updateStartup("正在启动安全浏览器内核", 48);
            Handler uiProgress = new Handler(Looper.getMainLooper());
            // These steps apply only before any navigation has started, so they never lower the
            // progress shown later.
            uiProgress.postDelayed(() -> {
                if (!firstPageReady && navigationGeneration == 0) {
                    updateStartup("正在启动安全浏览器内核", 52);
                }
            }, 1_500);
            uiProgress.postDelayed(() -> {
                if (!firstPageReady && navigationGeneration == 0) {
                    updateStartup("正在启动安全浏览器内核", 56);
                }
            }, 3_000);
            uiProgress.postDelayed(() -> {
                if (!firstPageReady && navigationGeneration == 0) {
                    updateStartup("正在启动安全浏览器内核", 59);
                }
            }, 5_000);
            if (sharedRuntime == null) {
                GeckoRuntimeSettings settings = new GeckoRuntimeSettings.Builder()
                        .configFilePath("").build();
                sharedRuntime = GeckoRuntime.create(getApplicationContext(), settings);
            }
            runtime = sharedRuntime;
            session = new GeckoSession();
            session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
                @Override public void onSessionStateChange(GeckoSession s, GeckoSession.SessionState state) {}
                // Each page start opens a new generation and arms a 20 s watchdog. If no content
                // message arrives in time, recovery is scheduled for that generation.
                @Override public void onPageStart(GeckoSession s, String url) {
                    refresh.setRefreshing(true);
                    int generation = ++navigationGeneration;
                    lastPageProgress = 0;
                    currentPageContentReady = false;
                    recoveryScheduledGeneration = -1;
                    if (!firstPageReady) {
                        showSplash();
                        updateStartup("正在加载中国航天", 65);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (generation == navigationGeneration && !currentPageContentReady) {
                            schedulePageRecovery(generation);
                        }
                    }, PAGE_READY_TIMEOUT_MS);
                }
                @Override public void onPageStop(GeckoSession s, boolean success) {
                    refresh.setRefreshing(false);
                    // A stop without a content message, such as a blank or failed page, schedules
                    // recovery. A late content message still cancels it through
                    // currentPageContentReady.
                    if (!currentPageContentReady) schedulePageRecovery(navigationGeneration);
                }
                @Override public void onProgressChange(GeckoSession s, int progress) {
                    lastPageProgress = progress;
                    if (!firstPageReady) {
                        // Maps page progress 0..100 onto 65..99; 50% gives 65 + 17 = 82.
                        updateStartup("正在加载中国航天", 65 + Math.min(34, progress * 34 / 100));
                    }
                }
                @Override public void onSecurityChange(GeckoSession s, SecurityInformation sec) {}
            });
            session.setPromptDelegate(new GeckoSession.PromptDelegate() {
                @Override public GeckoResult<PromptResponse> onFilePrompt(
                        GeckoSession s, FilePrompt prompt) {
                    // Only one file prompt is tracked. An unanswered earlier prompt is dismissed
                    // so its page does not wait forever.
                    if (pendingFileResult != null) pendingFileResult.complete(pendingFilePrompt.dismiss());
                    pendingFilePrompt = prompt;
                    pendingFileResult = new GeckoResult<>(new Handler(Looper.getMainLooper()));
                    GeckoResult<PromptResponse> result = pendingFileResult;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    if (prompt.mimeTypes != null && prompt.mimeTypes.length > 0) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, prompt.mimeTypes);
                    }
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    try {
                        startActivityForResult(Intent.createChooser(intent, "选择要发送的照片"), REQUEST_FILE);
                    } catch (Exception exception) {
                        // If no picker can be launched, the prompt is dismissed at once.
                        result.complete(prompt.dismiss());
                        clearFilePrompt();
                    }
                    return result;
                }
            });
            session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
                @Override public GeckoResult<Integer> onContentPermissionRequest(
                        GeckoSession s, ContentPermission permission) {
                    // Deny content permission requests.
                    return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
                }
                @Override public void onMediaPermissionRequest(
                        GeckoSession s, String uri, MediaSource[] video, MediaSource[] audio,
                        MediaCallback callback) {
                    // Camera and microphone requests are always refused.
                    callback.reject();
                }
                @Override public void onAndroidPermissionsRequest(
                        GeckoSession s, String[] permissions, Callback callback) {
                    // Only the latest callback is kept; a newer request replaces one still
                    // pending.
                    pendingAndroidPermissionCallback = callback;
                    requestPermissions(permissions, 4103);
                }
            });
            session.open(runtime);
            view.setSession(session);

            // Loading waits until the built-in extension is installed, so the message delegate
            // exists before the first page can report content. An install failure replaces the
            // splash with an error.
            runtime.getWebExtensionController()
                    .ensureBuiltIn("resource://android/assets/secure_proxy/",
                            "secure-proxy@local.app")
                    .accept(ext -> {
                session.getWebExtensionController()
                        .setMessageDelegate(ext, new WebExtension.MessageDelegate() {
                    @Override public GeckoResult<Object> onMessage(
                            String nativeApp, Object message, WebExtension.MessageSender sender) {
                        // Any message from this session's top-level frame counts as rendered
                        // content and is applied 100 ms later on the main thread. Returning null
                        // sends no reply.
                        if (sender.session == session && sender.isTopLevel()) {
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    MainActivity.this::markPageContentReady, 100);
                        }
                        return null;
                    }
                    @Override public void onConnect(WebExtension.Port port) {
                        // Accept only ports from this session on the customer-service hosts.
                        if (port.sender.session != session ||
                                port.sender.environmentType != WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT ||
                                !isAllowedCustomerServiceUrl(port.sender.url)) {
                            port.disconnect();
                            return;
                        }
                        port.setDelegate(new WebExtension.PortDelegate() {
                            @Override public void onPortMessage(Object message, WebExtension.Port sender) {
                                if (!(message instanceof JSONObject)) return;
                                JSONObject body = (JSONObject) message;
                                String type = body.optString("type");
                                if ("file-input-request".equals(type)) {
                                    // Holds the newest port that asked for a file. It is cleared
                                    // below only when that same port disconnects.
                                    pendingUploadPort = sender;
                                    Log.i(TAG, "Customer-service file input is ready: " + sender.sender.url);
                                } else if ("image-injected".equals(type)) {
                                    Log.i(TAG, "Customer-service page accepted image: " +
                                            body.optString("name") + " (" + body.optLong("size") + " bytes)");
                                } else if ("image-injection-error".equals(type)) {
                                    Log.e(TAG, "Customer-service image injection failed: " +
                                            body.optString("message"));
                                }
                            }
                            @Override public void onDisconnect(WebExtension.Port sender) {
                                if (pendingUploadPort == sender) pendingUploadPort = null;
                            }
                        });
                    }
                }, "app_ui");
                updateStartup("安全浏览器内核已就绪", 60);
                status.setText("安全连接已建立，正在加载…");
                session.loadUri(launchUrl);
                    }, error -> {
                        showError("无法启用安全代理\n" + error.getMessage());
                    });
        } catch (Exception exception) {
            showError("无法启动内置浏览器\n" + exception.getMessage());
        }
    }

    /**
     * Does nothing while a splash exists. Otherwise it stacks a full-screen logo and a bottom
     * panel above whatever root already holds.
     */
    private void showSplash() {
        if (splash != null) return;

        splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash_logo);
        splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash.setBackgroundColor(Color.WHITE);
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        startupPanel = new LinearLayout(this);
        startupPanel.setOrientation(LinearLayout.VERTICAL);
        startupPanel.setGravity(Gravity.CENTER);
        startupPanel.setPadding(dp(22), dp(13), dp(22), dp(13));
        startupPanel.setElevation(dp(8));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.argb(246, 255, 255, 255));
        panelBackground.setCornerRadius(dp(18));
        panelBackground.setStroke(dp(1), Color.rgb(225, 234, 244));
        startupPanel.setBackground(panelBackground);

        startupStage = new TextView(this);
        startupStage.setTextSize(13);
        startupStage.setTextColor(Color.rgb(19, 63, 104));
        startupStage.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        startupStage.setLetterSpacing(0.04f);
        startupStage.setGravity(Gravity.CENTER);
        startupPanel.addView(startupStage,
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

        startupProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        startupProgress.setMax(100);
        startupProgress.setProgress(0);
        startupProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(17, 91, 165)));
        startupProgress.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(224, 233, 243)));
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(4));
        progressParams.setMargins(0, dp(7), 0, 0);
        startupPanel.addView(startupProgress, progressParams);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(MATCH_PARENT, dp(80), Gravity.BOTTOM);
        params.setMargins(dp(30), 0, dp(30), dp(28));
        root.addView(startupPanel, params);
    }

    private void updateStartup(String stage, int progress) {
        // Clamps to 0..100; 5 is shown as "05%". The call has no visible effect once the splash
        // views are gone.
        int safeProgress = Math.max(0, Math.min(100, progress));
        if (startupStage != null) {
            startupStage.setText(stage + "   ·   " +
                    String.format(Locale.CHINA, "%02d%%", safeProgress));
        }
        if (startupProgress != null) startupProgress.setProgress(safeProgress, true);
    }

    private void hideSplash() {
        if (splash != null) {
            root.removeView(splash);
            splash = null;
        }
        if (startupPanel != null) {
            root.removeView(startupPanel);
            startupPanel = null;
        }
        startupProgress = null;
        startupStage = null;
    }

    private void revealBrowser() {
        // Runs once. After 120 ms it removes the splash and status overlays and enables
        // pull-to-refresh.
        if (firstPageReady) return;
        firstPageReady = true;
        currentPageContentReady = true;
        whiteScreenRetryCount = 0;
        recoveryScheduledGeneration = -1;
        updateStartup("安全加载完成", 100);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            hideSplash();
            status.setVisibility(View.GONE);
            refresh.setEnabled(true);
            refresh.setRefreshing(false);
        }, 120);
    }

    /**
     * Called for every content message, not only the first. Clearing the retry state makes a later
     * stall start again at the first attempt.
     */
    private void markPageContentReady() {
        currentPageContentReady = true;
        whiteScreenRetryCount = 0;
        recoveryScheduledGeneration = -1;
        refresh.setRefreshing(false);
        if (!firstPageReady) revealBrowser();
    }

    /**
     * At most one recovery per generation. It is skipped once content has arrived, without a
     * session, or while the activity is closing.
     */
    private void schedulePageRecovery(int generation) {
        if (currentPageContentReady || session == null || isFinishing() || isDestroyed()) return;
        if (generation != navigationGeneration || recoveryScheduledGeneration == generation) return;
        recoveryScheduledGeneration = generation;
        final int attempt = whiteScreenRetryCount + 1;
        // Waits 2.5 s more per earlier attempt, capped at 15 s: 2.5, 5, 7.5 s and so on.
        long delay = Math.min(15_000L, 2_500L + (whiteScreenRetryCount * 2_500L));
        if (!firstPageReady) {
            updateStartup("正在确认页面内容",
                    Math.max(65, Math.min(98, 65 + (lastPageProgress * 33 / 100))));
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Rechecked after the delay, because content, the session or the navigation may have
            // changed meanwhile.
            if (currentPageContentReady || session == null || isFinishing() || isDestroyed()) {
                return;
            }
            if (generation != navigationGeneration) return;
            whiteScreenRetryCount = attempt;
            // From the second attempt a proxy failover is tried first. The plain reload below runs
            // only when no failover can start.
            if (attempt >= 2 && beginProxyFailover(generation)) return;
            if (!firstPageReady) updateStartup("页面未显示，正在自动刷新（第" + attempt + "次）", 70);
            refresh.setRefreshing(true);
            session.reload();
        }, delay);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Runs the task on a thread of its own, which ends with the task. */
    private static void runOnOwnThread(Runnable task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Needs the status view created by setupBrowserUi.
     */
    private void showError(String message) {
        hideSplash();
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        refresh.setRefreshing(false);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update manager may consume the result first.
        if (updateManager != null && updateManager.onActivityResult(requestCode)) return;
        // The pending prompt is always completed, by confirm or dismiss. It is cleared only if no
        // newer prompt has replaced it in the meantime.
        if (requestCode != REQUEST_FILE || pendingFileResult == null) return;
        GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = pendingFileResult;
        GeckoSession.PromptDelegate.FilePrompt prompt = pendingFilePrompt;
        try {
            Uri selected = null;
            if (resultCode == RESULT_OK && data != null) {
                if (data.getData() != null) selected = data.getData();
                else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    // Multiple selection is off, so only the first clip item is used.
                    selected = data.getClipData().getItemAt(0).getUri();
                }
            }
            if (selected == null) {
                result.complete(prompt.dismiss());
                return;
            }
            try {
                // The persistable grant is requested with only the flags the picker returned. Its
                // failure is ignored and does not stop the upload.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    getContentResolver().takePersistableUriPermission(selected, flags);
                }
            } catch (Exception ignored) {}
            // Hand the page a private cached copy of the selected image. A customer-service page
            // that asked for a file takes it through the bridge, so the prompt is dismissed there.
            Uri staged = stageSelectedImage(selected);
            if (pendingUploadPort != null) {
                sendStagedImageToCustomer(new File(staged.getPath()), getContentResolver().getType(selected));
                result.complete(prompt.dismiss());
            } else {
                result.complete(prompt.confirm(this, staged));
            }
        } catch (Exception exception) {
            Log.e(TAG, "Unable to prepare selected image for customer service", exception);
            result.complete(prompt.dismiss());
        } finally {
            if (pendingFileResult == result) clearFilePrompt();
        }
    }

    /**
     * Copies picked content into the cache directory. Files older than 24 hours are pruned first,
     * and a partial copy is deleted on any failure.
     */
    private Uri stageSelectedImage(Uri source) throws IOException {
        File directory = new File(getCacheDir(), "customer_uploads");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create upload cache");
        }
        File[] old = directory.listFiles();
        long expiresAt = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);
        if (old != null) {
            for (File file : old) if (file.isFile() && file.lastModified() < expiresAt) file.delete();
        }

        String name = null;
        try (Cursor cursor = getContentResolver().query(
                source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {}
        if (name == null || name.trim().isEmpty()) name = "photo.jpg";
        // Keeps only safe characters; "my photo (1).jpg" becomes "my_photo__1_.jpg". The
        // millisecond prefix keeps repeated names apart.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.equals(".") || name.equals("..")) name = "photo.jpg";
        File target = new File(directory, System.currentTimeMillis() + "_" + name);

        try (InputStream input = getContentResolver().openInputStream(source);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            if (input == null) throw new IOException("Cannot open selected image");
            byte[] buffer = new byte[32768];
            long copiedBytes = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                copiedBytes += read;
                // Stops past 30 MB without writing the oversized chunk. An empty source is
                // rejected too.
                if (copiedBytes > 30L * 1024 * 1024) {
                    throw new IOException("Selected image is larger than 30 MB");
                }
                output.write(buffer, 0, read);
            }
            if (copiedBytes == 0) throw new IOException("Selected image is empty");
            Log.i(TAG, "Prepared customer-service image: " + target.getName() + " (" + copiedBytes + " bytes)");
            return Uri.fromFile(target);
        } catch (Exception exception) {
            target.delete();
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Cannot copy selected image", exception);
        }
    }

    private void sendStagedImageToCustomer(File file, String mimeType) throws IOException {
        WebExtension.Port port = pendingUploadPort;
        if (port == null) throw new IOException("Customer-service upload bridge is unavailable");
        // 96 KiB of raw bytes encode to 131072 Base64 characters. A 200000-byte file gives 3
        // chunks of 98304, 98304 and 3392 bytes.
        final int chunkSize = 96 * 1024;
        final byte[] bytes;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file));
             ByteArrayOutputStream output = new ByteArrayOutputStream(
                     (int) Math.min(file.length(), 8L * 1024 * 1024))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            bytes = output.toByteArray();
        }
        String id = Long.toHexString(System.nanoTime());
        String safeMime = mimeType != null && mimeType.startsWith("image/") ? mimeType : "image/jpeg";
        // The image is sent to the page as Base64 chunks that the page reassembles by id.
        int chunks = (bytes.length + chunkSize - 1) / chunkSize;
        try {
            port.postMessage(new JSONObject()
                    .put("type", "selected-image-start").put("id", id)
                    .put("name", file.getName().replaceFirst("^[0-9]+_", ""))
                    .put("mime", safeMime).put("size", bytes.length)
                    .put("chunks", chunks));
            for (int index = 0; index < chunks; index++) {
                int offset = index * chunkSize;
                int length = Math.min(chunkSize, bytes.length - offset);
                String encoded = Base64.encodeToString(bytes, offset, length, Base64.NO_WRAP);
                port.postMessage(new JSONObject()
                        .put("type", "selected-image-chunk").put("id", id)
                        .put("index", index).put("data", encoded));
            }
            port.postMessage(new JSONObject().put("type", "selected-image-complete").put("id", id));
            Log.i(TAG, "Delivered customer-service image to page: " + file.getName() +
                    " (" + bytes.length + " bytes)");
        } catch (Exception exception) {
            throw new IOException("Cannot deliver selected image to customer page", exception);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private void clearFilePrompt() {
        pendingFilePrompt = null;
        pendingFileResult = null;
    }

    @Override public void onBackPressed() {
        // While a session exists, Back only navigates web history and never closes the activity.
        if (updateManager != null && updateManager.isBlocking()) return;
        if (session != null) session.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (updateManager != null) updateManager.onDestroy();
        if (session != null) session.close();
        // Taking proxyLock waits for any node attempt in progress before the core is stopped.
        synchronized (proxyLock) { stopProxyProcessLocked(); }
        super.onDestroy();
    }

    private void requestPhotoLibraryPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 4103);
        }
    }
    public GeckoSession.PermissionDelegate.Callback pendingAndroidPermissionCallback;

    private void startTunnel() {
        runOnUiThread(this::showTunnelVerifying);
        proxyNodes = proxyConfigManager.loadNodes();
        if (!connectAnyProxy(proxyNodes)) {
            startupError = "安全线路暂时不可用\n请检查网络后重新打开";
            runOnUiThread(this::showErrorIfSplashDone);
            return;
        }
        tunnelReady = true;
        runOnUiThread(() -> {
            tunnelReady = true;
            // The label falls back when no node is active. The browser starts here only if the
            // splash delay has already run; otherwise that delayed callback starts it.
            updateStartup((activeProxyNode == null ? "安全线路" : activeProxyNode.label) + "已就绪", 35);
            if (splashDone) startBrowser();
        });
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4103 && pendingAndroidPermissionCallback != null) {
            // Grants only when every result is granted. An empty result, as from a cancelled
            // request, rejects.
            boolean allGranted = grantResults.length != 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
            }
            if (allGranted) pendingAndroidPermissionCallback.grant();
            else pendingAndroidPermissionCallback.reject();
            pendingAndroidPermissionCallback = null;
        }
    }
}
