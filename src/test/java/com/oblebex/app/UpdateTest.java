/*
 * Robolectric tests of the update step that runs before the tunnel. host.serve puts a file in the
 * served config folder, and each test checks whether an installer is started for result and
 * whether the tunnel stage line appears.
 */
package com.oblebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Compared by exact text, so its spacing and percentage must match the activity's line.
     */
    private static final String TUNNEL_STAGE = "正在建立加密代理通道   ·   08%";

    @Test public void upToDateGoesOnToTheTunnel() throws Exception {
        try (AppHost host = new AppHost().serve("app-update.json",
                "{\"versionCode\": 1, \"url\": \"https://config.example/app.apk\"}")) {
            host.launch();
            host.pumpUntil(() -> host.shown(TUNNEL_STAGE), 10_000);
            assertNull(host.startedForResult(Intent.ACTION_VIEW));
        }
    }

    @Test public void newerVersionDownloadsAndHoldsTheAppUntilTheInstallerReturns() throws Exception {
        try (AppHost host = new AppHost().serve("app-update.json",
                "{\"versionCode\": 2, \"url\": \"https://config.example/app.apk\"}")) {
            // 300000 zero bytes give the download a known length to check in the cache copy.
            Files.write(new File(host.configFolder, "app.apk").toPath(), new byte[300_000]);
            MainActivity activity = host.launch();
            // A one-slot array lets the lambda hand out the intent it found.
            Intent[] started = new Intent[1];
            host.pumpUntil(() -> (started[0] = host.startedForResult(Intent.ACTION_VIEW)) != null, 10_000);
            Intent installer = started[0];
            assertTrue(host.shown("正在下载新版本   ·   100%"));
            assertEquals("content://com.oblebex.app.fileprovider/updates/update.apk",
                    installer.getData().toString());
            assertEquals(300_000, new File(activity.getCacheDir(), "updates/update.apk").length());

            // While the installer is pending, back neither finishes the activity nor moves on to
            // the tunnel.
            activity.onBackPressed();
            host.pump(200);
            assertFalse(activity.isFinishing());
            assertFalse(host.shown(TUNNEL_STAGE));

            // Two cancelled results must bring the tunnel stage line only once, so a repeated
            // result is ignored.
            shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
            shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
            host.pump(300);
            assertEquals(1, host.screen.stream().filter(TUNNEL_STAGE::equals).count());
        }
    }

    @Test public void missingManifestUnreachableHostOrFailedDownloadGoesOn() throws Exception {
        String newer = "{\"versionCode\": 2, \"url\": \"https://config.example/missing.apk\"}";
        // The three cases are a config file alone, a newer manifest whose apk answers 404, and
        // nothing served; each must still reach the tunnel.
        for (String[] served : new String[][]{{"app-config.json", "{}"}, {"app-update.json", newer}, null}) {
            try (AppHost host = served == null ? new AppHost() : new AppHost().serve(served[0], served[1])) {
                host.launch();
                host.pumpUntil(() -> host.shown(TUNNEL_STAGE), 10_000);
            }
        }
    }
}
