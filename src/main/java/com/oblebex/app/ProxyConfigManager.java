package com.oblebex.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the proxy nodes that ship in assets/proxy_nodes.json and remembers the node that last
 * connected, so that a new start tries it first.
 */
final class ProxyConfigManager {
    private static final String TAG = "SpaceChinaApp";
    private static final String PREFS_NAME = "proxy_nodes";
    private static final String PREF_LAST_NODE = "last_success_node";

    private final Context context;

    ProxyConfigManager(Context context) {
        this.context = context;
    }

    /**
     * The nodes in file order with the last successful one moved first. A list that cannot be
     * read gives no nodes.
     */
    List<ProxyNode> loadNodes() {
        List<ProxyNode> nodes = new ArrayList<>();
        try (InputStream input = context.getAssets().open("proxy_nodes.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONArray array = new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
            String lastNode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(PREF_LAST_NODE, null);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                ProxyNode node = new ProxyNode(item.getString("id"), item.getString("label"),
                        item.getString("host"), item.getInt("port"), item.getString("password"),
                        item.getString("method"));
                if (node.id.equals(lastNode)) nodes.add(0, node);
                else nodes.add(node);
            }
        } catch (Exception exception) {
            Log.w(TAG, "Proxy node list cannot be read", exception);
            nodes.clear();
        }
        return nodes;
    }

    void markSuccess(ProxyNode node) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_NODE, node.id)
                .apply();
    }
}
