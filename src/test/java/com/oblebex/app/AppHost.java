package com.oblebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part around MainActivity under Robolectric: Android's (the native library folder,
 * the activity's life, real time passing with the main looper running) and the browser's (the
 * built-in extension's messages). It records every text the splash stage and status show.
 */
final class AppHost implements AutoCloseable {
    /** Called for each new line on the screen. */
    Consumer<String> onScreen = line -> {};
    final File configFolder;
    final ProxyNodeServers nodes = new ProxyNodeServers();
    final List<String> screen = new ArrayList<>();
    /** The activity launched last. */
    MainActivity activity;
    private ConfigHost configHost;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    AppHost(String... nodeIds) throws Exception {
        configFolder = Files.createTempDirectory("config-host").toFile();
        for (String id : nodeIds) nodes.start(id);
    }

    AppHost serve(String name, String content) throws Exception {
        Files.write(new File(configFolder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (configHost == null) configHost = new ConfigHost(configFolder);
        return this;
    }

    MainActivity launch() {
        // Android points nativeLibraryDir at the APK's native libraries; here it holds the core.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs").getAbsolutePath();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        watch(root);
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                watch(child);
            }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        launched.add(controller.start().resume().visible());
        return activity = controller.get();
    }

    void destroy(MainActivity activity) {
        for (ActivityController<MainActivity> controller : launched) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
        launched.removeIf(controller -> controller.get() == activity);
    }

    private void watch(View added) {
        for (View view : views(added)) {
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            record(text.getText());
            text.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    record(s);
                }
            });
        }
    }

    /** The view and all views below it. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            views.addAll(views(((ViewGroup) view).getChildAt(index)));
        }
        return views;
    }

    private void record(CharSequence text) {
        String line = text.toString();
        if (!line.isEmpty() && (screen.isEmpty() || !screen.get(screen.size() - 1).equals(line))) {
            screen.add(line);
            onScreen.accept(line);
        }
    }

    /** The texts a person sees now: the splash stage line or the status text. */
    static List<String> visibleTexts(View window) {
        return views(window).stream().filter(view -> view instanceof TextView && view.isShown())
                .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
    }

    boolean shown(String text) {
        return screen.stream().anyMatch(line -> line.contains(text));
    }

    /** Lets real time pass with the main looper running on the same clock. */
    void pump(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); pump(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + screen);
        }
    }

    /** The next intent the activity started for a result with this action; null when none. */
    Intent startedForResult(String action) {
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) return started.intent;
        }
        return null;
    }

    static GeckoSession session(MainActivity activity) {
        return views(activity.getWindow().getDecorView()).stream().filter(view -> view instanceof GeckoView)
                .findFirst().map(view -> ((GeckoView) view).getSession()).orElse(null);
    }

    /** Launches and waits until the first page of the browser has stopped. */
    GeckoSession launchToFirstPage() {
        MainActivity activity = launch();
        pumpUntil(() -> session(activity) != null && !session(activity).loads.isEmpty(), 30_000);
        pump(100);
        return session(activity);
    }

    /** What the built-in extension's content script sends once a page shows content. */
    static void sendContent(GeckoSession session, GeckoSession from, boolean topLevel) {
        session.getWebExtensionController().getMessageDelegate("app_ui").onMessage("app_ui",
                new JSONObject(), new WebExtension.MessageSender(from, "https://launch.example/",
                        WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT, topLevel));
    }

    @Override public void close() throws Exception {
        for (ActivityController<MainActivity> controller : new ArrayList<>(launched)) destroy(controller.get());
        nodes.close();
        if (configHost != null) configHost.close();
    }
}
