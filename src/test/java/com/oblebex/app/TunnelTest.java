/*
 * Robolectric tests that launch MainActivity through AppHost, given zero to two node ids. They
 * check the status lines on host.screen, the URLs the GeckoSession stub recorded and, in one case,
 * that no pool worker is left idle.
 */
package com.oblebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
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

    /**
     * Cutting the first connecting line at its first space keeps only the part before it, so the
     * check holds whatever follows; that part must name the node the previous launch ended on.
     */
    @Test public void firstNodeDownUsesTheSecondAndANewStartTriesItFirst() throws Exception {
        try (AppHost host = new AppHost("node-2")) {
            host.launch();
            host.pumpUntil(() -> host.shown("备用安全线路已就绪"), 30_000);
            host.destroy(host.activity);
            // Clearing the screen makes the later search see only lines from the second launch.
            host.screen.clear();
            host.launchToFirstPage();
            assertEquals("正在连接备用安全线路", host.screen.stream()
                    .filter(line -> line.startsWith("正在连接")).findFirst().get().split(" ")[0]);
        }
    }

    @Test public void noNodeUpShowsTheErrorInsteadOfTheSplash() throws Exception {
        try (AppHost host = new AppHost()) {
            MainActivity activity = host.launch();
            host.pumpUntil(() -> host.shown("安全线路暂时不可用"), 30_000);
            // Extra pumping lets any delayed view change land before the whole visible text is
            // compared.
            host.pump(200);
            assertEquals("[安全线路暂时不可用\n请检查网络后重新打开]",
                    AppHost.visibleTexts(activity.getWindow().getDecorView()).toString());
            // No session may exist when the error is shown.
            assertNull(AppHost.session(activity));
        }
    }

    @Test public void aPageWithoutContentSwitchesToTheOtherNodeOnTheSecondAttempt() throws Exception {
        try (AppHost host = new AppHost("node-1", "node-2")) {
            // Counted before launch so that workers already parked by Robolectric or earlier tests
            // are not blamed on this one.
            long idleBefore = idlePoolWorkers();
            GeckoSession session = host.launchToFirstPage();
            host.pumpUntil(() -> host.shown("备用线路已连接，正在重新加载"), 30_000);
            assertTrue(host.shown("线路异常，正在切换备用线路"));
            assertTrue(host.shown("正在连接备用安全线路"));
            host.pump(100);
            assertEquals(3, session.loads.size());
            // Start, config refresh, both node attempts and the failover leave no idle thread.
            host.pumpUntil(() -> idlePoolWorkers() <= idleBefore, 5_000);
        }
    }

    @Test public void everyNodeDownAtTheSecondAttemptShowsTheError() throws Exception {
        try (AppHost host = new AppHost("node-1", "node-2")) {
            host.launchToFirstPage();
            // Closing host.nodes after the first page leaves no node for the next attempt.
            host.nodes.close();
            host.pumpUntil(() -> host.shown("主备安全线路均暂时不可用"), 30_000);
        }
    }

    /** Pool threads parked for a next task, which only an executor never shut down keeps. */
    private static long idlePoolWorkers() {
        // A worker waiting in ThreadPoolExecutor.getTask has that method on its stack, so counting
        // such stacks counts the idle workers of every pool in the process.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("getTask")
                        && frame.getClassName().equals(ThreadPoolExecutor.class.getName())))
                .count();
    }
}
