package com.oblebex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (README), not part of the test run: it starts the stand-ins,
 * creates MainActivity as Android would, lets real time pass, prints each line the screen shows,
 * writes target/splash.png while the splash shows, and plays the browser's first content message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void start() throws Exception {
        try (AppHost host = new AppHost("node-1", "node-2")
                .serve("app-update.json", "{\"versionCode\": 1, \"url\": \"https://config.example/app.apk\"}")
                .serve("app-config.json", "{\"url\": \"https://launch.example\"}")) {
            host.onScreen = line -> System.out.println("[screen] " + line.replace('\n', ' '));
            GeckoSession session = host.launchToFirstPage();
            View window = host.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream("target/splash.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("[screen] splash written to target/splash.png");
            AppHost.sendContent(session, session, true);
            host.pumpUntil(() -> host.shown("安全加载完成"), 5_000);
            host.pump(500);
        }
    }
}
