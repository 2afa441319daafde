/*
 * Imitates the messaging types so that tests can play the content script and see what the app
 * sends.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for GeckoView's WebExtension and its messaging types. The content script's side is
 * played by the host: it builds senders and ports and calls the delegates the app registered.
 */
public class WebExtension {
    public final String location;
    public final String id;

    public WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public static class MessageSender {
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean topLevel;

        public MessageSender(GeckoSession session, String url, int environmentType, boolean topLevel) {
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    public static class Port {
        public final MessageSender sender;
        /** What the app posted, in order. */
        public final List<JSONObject> sent = new ArrayList<>();
        public boolean disconnected;
        private PortDelegate delegate;

        public Port(MessageSender sender) {
            this.sender = sender;
        }

        /**
         * Only records the message; nothing reaches a content script.
         */
        public void postMessage(JSONObject message) {
            sent.add(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public PortDelegate getDelegate() {
            return delegate;
        }

        public void disconnect() {
            disconnected = true;
            if (delegate != null) delegate.onDisconnect(this);
        }
    }

    public interface MessageDelegate {
        GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender);

        void onConnect(Port port);
    }

    public interface PortDelegate {
        void onPortMessage(Object message, Port port);

        void onDisconnect(Port port);
    }

    /** A session's message delegates, one per native app. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        /**
         * Keys delegates by native app alone and ignores the extension, while GeckoView keys them
         * by extension and native app.
         */
        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            delegates.put(nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(String nativeApp) {
            return delegates.get(nativeApp);
        }
    }
}
