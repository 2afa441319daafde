/*
 * Records loads, back presses and closing for tests, and answers each load with an instant,
 * successful page cycle.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GeckoView's GeckoSession: it loads and renders nothing. loadUri and reload post
 * a page start, full progress and a successful stop to the main looper; goBack and close are
 * recorded for the host.
 */
public class GeckoSession {
    public static class SessionState {}

    public interface ProgressDelegate {
        class SecurityInformation {}

        void onSessionStateChange(GeckoSession session, SessionState state);

        void onPageStart(GeckoSession session, String url);

        void onPageStop(GeckoSession session, boolean success);

        void onProgressChange(GeckoSession session, int progress);

        void onSecurityChange(GeckoSession session, SecurityInformation securityInfo);
    }

    public interface PromptDelegate {
        /** Tells whether the prompt was confirmed, and with which file. */
        class PromptResponse {
            public final boolean confirmed;
            public final Uri uri;

            PromptResponse(boolean confirmed, Uri uri) {
                this.confirmed = confirmed;
                this.uri = uri;
            }
        }

        class FilePrompt {
            public final String[] mimeTypes;

            public FilePrompt(String[] mimeTypes) {
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context context, Uri uri) {
                return new PromptResponse(true, uri);
            }

            public PromptResponse dismiss() {
                return new PromptResponse(false, null);
            }
        }

        GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);
    }

    public interface PermissionDelegate {
        class ContentPermission {
            public static final int VALUE_DENY = 2;
        }

        class MediaSource {}

        interface MediaCallback {
            void reject();
        }

        interface Callback {
            void grant();

            void reject();
        }

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback);

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);
    }

    /** Every loadUri and reload, in order, with the URL it loaded. */
    public final List<String> loads = new ArrayList<>();
    public int backCount;
    public boolean closed;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private ProgressDelegate progressDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    /**
     * Does nothing here, where GeckoView attaches the session to the runtime.
     */
    public void open(GeckoRuntime runtime) {}

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    /**
     * Every load succeeds at once with progress 100 and no network access, unlike GeckoView.
     */
    public void loadUri(String uri) {
        loads.add(uri);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressDelegate == null) return;
            progressDelegate.onPageStart(this, uri);
            progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, true);
        });
    }

    /**
     * Reloads the last recorded URL, or about:blank when there is none, and records it again as a
     * new load.
     */
    public void reload() {
        loadUri(loads.isEmpty() ? "about:blank" : loads.get(loads.size() - 1));
    }

    /**
     * Only counts here; unlike GeckoView, no page history is walked.
     */
    public void goBack() {
        backCount++;
    }

    public void close() {
        closed = true;
    }
}
