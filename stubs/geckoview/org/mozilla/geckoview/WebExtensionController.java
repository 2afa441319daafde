/*
 * Checks a built-in extension's asset manifest for the expected id and completes the result before
 * returning it.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for GeckoView's WebExtensionController: a built-in extension is installed when its
 * manifest.json lies in the app's assets and names the expected gecko id.
 */
public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final Context context;

    WebExtensionController(Context context) {
        this.context = context;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        try {
            if (!uri.startsWith(ASSETS)) throw new IOException("Not a built-in extension: " + uri);
            String manifest;
            try (InputStream input = context.getAssets().open(
                    uri.substring(ASSETS.length()) + "manifest.json")) {
                manifest = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            String found = new JSONObject(manifest).getJSONObject("browser_specific_settings")
                    .getJSONObject("gecko").getString("id");
            if (!found.equals(id)) throw new IOException("Extension id " + found + " is not " + id);
            result.complete(new WebExtension(uri, id));
        } catch (Exception exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }
}
