package org.mozilla.geckoview;

import android.content.Context;

/** Stand-in for GeckoView's GeckoRuntime: it keeps the app's context for built-in extensions. */
public class GeckoRuntime {
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
