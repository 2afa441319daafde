// Sends every request of the browser through the app's tunnel: the core's local SOCKS5 port,
// with host names resolved on the proxy side.
browser.proxy.onRequest.addListener(
  () => ({ type: "socks", host: "127.0.0.1", port: 1080, proxyDNS: true }),
  { urls: ["<all_urls>"] }
);
