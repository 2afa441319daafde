package com.oblebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    @Test public void bothNodesUpUsesTheFirstAndStartsTheBrowser() throws Exception {
        try (AppHost host = new AppHost("node-1", "node-2")) {
            GeckoSession session = host.launchToFirstPage();
            assertTrue(host.screen.toString(), host.shown("主安全线路已就绪"));
            assertEquals("https://launch.example", session.loads.get(0));
        }
    }
}
