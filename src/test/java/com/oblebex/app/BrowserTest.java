/*
 * Robolectric tests that drive MainActivity through AppHost and check the browser's behaviour.
 * They cover how the launch URL from app-config.json is kept in the app_remote_config preferences
 * and reused. They also cover when the splash gives way to the page, when a white page is
 * reloaded, how page permission requests pass through Android's permission dialog results, and
 * what back and destroy do. Each test opens its own AppHost with one node, and try-with-resources
 * closes it, which destroys every launched activity and stops the servers.
 */
package com.oblebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Opens the same preferences file the app writes, through the Robolectric application, so the
     * test reads exactly what the activity stored.
     */
    private static SharedPreferences remoteConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_remote_config", Context.MODE_PRIVATE);
    }

    /**
     * The first start stores a valid https URL. Later starts with a plain http URL, a URL without
     * a host, or no config file must still load that stored URL and leave it unchanged.
     */
    @Test public void launchUrlFromTheConfigIsStoredAndLoadedOnTheNextStart() throws Exception {
        String stored = "https://support-two.example/home";
        try (AppHost host = new AppHost("node-1").serve("app-config.json", "{\"url\": \"" + stored + "\"}")) {
            host.launch();
            // The config is fetched off the main thread, so this polls in 20 ms pumps for up to 10
            // s until the stored value appears.
            host.pumpUntil(() -> stored.equals(remoteConfig().getString("launch_url", null)), 10_000);
            host.destroy(host.activity);
            // A null entry means the config file is deleted; it comes last so the file stays
            // absent for the final launch.
            for (String rejected : new String[]{"http://plain.example/", "https:///no-host", null}) {
                if (rejected == null) new File(host.configFolder, "app-config.json").delete();
                else host.serve("app-config.json", "{\"url\": \"" + rejected + "\"}");
                GeckoSession session = host.launchToFirstPage();
                host.pump(500);
                // loads.get(0) is the first URL the new session loaded, which must be the stored
                // one rather than the rejected one.
                assertEquals(stored, session.loads.get(0));
                assertEquals(stored, remoteConfig().getString("launch_url", null));
                host.destroy(host.activity);
            }
            remoteConfig().edit().putString("launch_url", "http://plain.example/").commit();
            assertEquals("https://launch.example", host.launchToFirstPage().loads.get(0));
        }
    }

    /**
     * Content messages from another session or from a non-top-level frame must leave the splash
     * up; only a top-level message from the page's own session hides it.
     */
    @Test public void splashStaysUntilTopLevelContentAndPullToRefreshReloads() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            assertNotNull(session.getWebExtensionController().getMessageDelegate("app_ui"));
            View window = host.activity.getWindow().getDecorView();
            AppHost.sendContent(session, new GeckoSession(), true);
            AppHost.sendContent(session, session, false);
            host.pump(300);
            // shown searches every line recorded so far, while visibleTexts below reads only what
            // is on screen now, so the stage moved past 99% and now shows the 98% confirmation
            // line.
            assertTrue(host.shown("正在加载中国航天   ·   99%"));
            assertTrue(AppHost.visibleTexts(window).toString(),
                    AppHost.visibleTexts(window).contains("正在确认页面内容   ·   98%"));

            AppHost.sendContent(session, session, true);
            host.pump(400);
            // An empty list means no TextView is shown at all: both the splash stage line and the
            // status text are gone.
            assertEquals(List.of(), AppHost.visibleTexts(window));

            ViewGroup root = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
            // The refresh listener is a private field of SwipeRefreshLayout, read by reflection;
            // calling onRefresh directly plays a pull gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.getChildAt(0))).onRefresh();
            // Two loads: the first page plus the reload.
            assertEquals(2, session.loads.size());
        }
    }

    /**
     * Drives the looper's clock directly, without real waiting. After 2.2 s there is still one
     * load and by 2.6 s there are two, beyond the 100 ms launchToFirstPage already pumped.
     */
    @Test public void whitePageIsReloadedUnlessContentOrANewNavigationCame() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idleFor(Duration.ofMillis(2_200));
            assertEquals(1, session.loads.size());
            looper.idleFor(Duration.ofMillis(400));
            assertEquals(2, session.loads.size());

            // A top-level content message ends the white-page check: six more seconds bring no
            // third load.
            AppHost.sendContent(session, session, true);
            looper.idleFor(Duration.ofSeconds(6));
            assertEquals(2, session.loads.size());

            // The second navigation, 1 s after the first, restarts the wait. At 3 s there are
            // still four loads (first, reload, next, other), and at 4 s the fifth reloads "other",
            // the latest URL.
            session.loadUri("https://launch.example/next");
            looper.idleFor(Duration.ofMillis(1_000));
            session.loadUri("https://launch.example/other");
            looper.idleFor(Duration.ofMillis(2_000));
            assertEquals(4, session.loads.size());
            looper.idleFor(Duration.ofMillis(1_000));
            assertEquals(List.of("https://launch.example/next", "https://launch.example/other",
                    "https://launch.example/other"), session.loads.subList(2, 5));
        }
    }

    /**
     * The app asks for READ_MEDIA_IMAGES at launch. Once that is denied, a content permission
     * request resolves to 2 and a media request is rejected.
     */
    @Test public void pagePermissionsAreDeniedOrForwarded() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            // Android answers a permission request through the activity result of its dialog.
            String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
            // startedForResult skips the other intents the launch started until it finds a
            // permission request.
            Intent photo = host.startedForResult("android.content.pm.action.REQUEST_PERMISSIONS");
            assertArrayEquals(new String[]{"android.permission.READ_MEDIA_IMAGES"}, photo.getStringArrayExtra(names));
            answer(host, photo, PackageManager.PERMISSION_DENIED);
            GeckoSession.PermissionDelegate delegate = session.getPermissionDelegate();
            List<Object> answers = new ArrayList<>();
            delegate.onContentPermissionRequest(session, new GeckoSession.PermissionDelegate.ContentPermission())
                    .accept(answers::add, null);
            delegate.onMediaPermissionRequest(session, "https://launch.example/", null, null,
                    () -> answers.add("media rejected"));
            // The answers are delivered on the main looper, so it must run before the list is
            // checked.
            host.pump(50);
            assertEquals(List.of("media rejected", 2), answers);

            answers.clear();
            String[] asked = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
            int granted = PackageManager.PERMISSION_GRANTED;
            // Both granted gives grant; an empty result array and one denied result both give
            // reject.
            for (int[] results : new int[][]{{granted, granted}, {}, {granted, PackageManager.PERMISSION_DENIED}}) {
                delegate.onAndroidPermissionsRequest(session, asked, new GeckoSession.PermissionDelegate.Callback() {
                    @Override public void grant() { answers.add("grant"); }
                    @Override public void reject() { answers.add("reject"); }
                });
                Intent request = host.startedForResult("android.content.pm.action.REQUEST_PERMISSIONS");
                assertArrayEquals(asked, request.getStringArrayExtra(names));
                answer(host, request, results);
            }
            assertEquals(List.of("grant", "reject", "reject"), answers);
        }
    }

    /**
     * Builds the reply Android's permission dialog sends: the asked names echoed back with one
     * result per name, delivered to the activity's onActivityResult.
     */
    private static void answer(AppHost host, Intent request, int... results) {
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Looks among the test JVM's descendant processes for one whose command ends in ss-local, the
     * core started from the folder AppHost sets as nativeLibraryDir.
     */
    private static boolean coreRunning() {
        return ProcessHandle.current().descendants()
                .anyMatch(process -> process.info().command().orElse("").endsWith("ss-local"));
    }

    @Test public void backGoesBackAndDestroyClosesTheSessionAndStopsTheCore() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            // With a page loaded, back steps the session back once and the activity keeps running.
            host.activity.onBackPressed();
            assertEquals(1, session.backCount);
            assertFalse(host.activity.isFinishing());
            assertTrue(coreRunning());
            // Destroying the activity must close the session and end the core process.
            host.destroy(host.activity);
            assertTrue(session.closed);
            assertFalse(coreRunning());
        }
    }
}
