// Tells the app once that the top-level page shows content. On the customer-service hosts it
// also bridges a file input to the app, which sends the picked photo back in Base64 chunks.
(function () {
  function reportContent() {
    const body = document.body;
    if (!body || !(body.innerText.trim() || body.querySelector("img,video,canvas,svg,iframe"))) return false;
    browser.runtime.sendNativeMessage("app_ui", { type: "content", url: location.href });
    return true;
  }
  if (!reportContent()) {
    const observer = new MutationObserver(() => { if (reportContent()) observer.disconnect(); });
    observer.observe(document.documentElement, { childList: true, subtree: true, characterData: true });
  }

  if (!["support-one.example", "support-two.example"].includes(location.hostname)) return;
  const port = browser.runtime.connectNative("app_ui");
  const images = {};
  let input = null;
  document.addEventListener("click", (event) => {
    const target = event.target.closest && event.target.closest("input[type=file]");
    if (!target) return;
    input = target;
    port.postMessage({ type: "file-input-request" });
  }, true);
  port.onMessage.addListener((message) => {
    if (message.type === "selected-image-start") {
      images[message.id] = { name: message.name, mime: message.mime, chunks: [] };
    } else if (message.type === "selected-image-chunk" && images[message.id]) {
      images[message.id].chunks[message.index] = message.data;
    } else if (message.type === "selected-image-complete" && images[message.id]) {
      const image = images[message.id];
      delete images[message.id];
      try {
        const parts = image.chunks.map((data) => Uint8Array.from(atob(data), (c) => c.charCodeAt(0)));
        const file = new File(parts, image.name, { type: image.mime });
        const transfer = new DataTransfer();
        transfer.items.add(file);
        input.files = transfer.files;
        input.dispatchEvent(new Event("change", { bubbles: true }));
        port.postMessage({ type: "image-injected", name: file.name, size: file.size });
      } catch (error) {
        port.postMessage({ type: "image-injection-error", message: String(error) });
      }
    }
  });
})();
