package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for GeckoView's view: it renders nothing and only holds its session. */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }
}
