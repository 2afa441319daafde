package com.oblebex.app;

/** One shadowsocks node of the node list that ships with the app. */
final class ProxyNode {
    final String id;
    final String label;
    final String host;
    final int port;
    final String password;
    final String method;

    ProxyNode(String id, String label, String host, int port, String password, String method) {
        this.id = id;
        this.label = label;
        this.host = host;
        this.port = port;
        this.password = password;
        this.method = method;
    }

    /** host:port, as the core's -s option takes it. */
    String endpoint() {
        return host + ":" + port;
    }
}
