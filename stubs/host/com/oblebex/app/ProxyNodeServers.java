/*
 * Starts an ss-server process per node id from the shipped node list, logging to target, and waits
 * up to about five seconds, retrying every 50 ms, until the node's port accepts a connection.
 * close stops every node still running.
 */
package com.oblebex.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the proxy nodes: Debian's ss-server, one per node of the shipped
 * assets/proxy_nodes.json, listening on the node's host name and port.
 */
public final class ProxyNodeServers implements AutoCloseable {
    private final Map<String, Process> running = new HashMap<>();
    private final Map<String, JSONObject> nodes = new HashMap<>();

    public ProxyNodeServers() throws Exception {
        JSONArray list = new JSONArray(new String(
                Files.readAllBytes(new File("src/main/assets/proxy_nodes.json").toPath()), "UTF-8"));
        for (int index = 0; index < list.length(); index++) {
            nodes.put(list.getJSONObject(index).getString("id"), list.getJSONObject(index));
        }
    }

    /** Starts the node and waits until it accepts connections. */
    public void start(String id) throws Exception {
        JSONObject node = nodes.get(id);
        running.put(id, new ProcessBuilder("ss-server", "-s", node.getString("host"),
                "-p", String.valueOf(node.getInt("port")), "-k", node.getString("password"),
                "-m", node.getString("method"), "--no-delay")
                .redirectErrorStream(true).redirectOutput(new File("target/ss-server-" + id + ".log"))
                .start());
        for (long end = System.currentTimeMillis() + 5_000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(node.getString("host"), node.getInt("port")), 200);
                return;
            } catch (Exception exception) {
                if (System.currentTimeMillis() > end) throw exception;
            }
        }
    }

    public void stop(String id) throws InterruptedException {
        Process process = running.remove(id);
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    @Override public void close() throws InterruptedException {
        for (String id : nodes.keySet()) stop(id);
    }
}
