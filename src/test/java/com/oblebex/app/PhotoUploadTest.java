/*
 * Robolectric tests of the page's file prompt in MainActivity. The picked content is copied into
 * cache/customer_uploads under a timestamped, sanitised name, and a file last modified 25 hours
 * earlier is removed. A photo can also be sent to a support page's extension port in base64
 * chunks. Empty content, content over 30 MiB and a cancelled picker are all dismissed without a
 * copy.
 */
package com.oblebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    /**
     * Seven bytes, compared byte for byte after staging or after decoding the chunks.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5};

    /** The page's file input opens the picker; the person picks this content, or cancels (null). */
    private static PromptResponse pick(AppHost host, GeckoSession session, byte[] content) {
        // The returned GeckoResult completes only after the chooser's activity result reaches the
        // activity.
        GeckoResult<PromptResponse> result = session.getPromptDelegate()
                .onFilePrompt(session, new GeckoSession.PromptDelegate.FilePrompt(new String[]{"image/*"}));
        Intent picked = null;
        if (content != null) {
            Uri uri = Uri.parse("content://media.example/photos/7");
            // The resolver serves the bytes for this URI, and the cursor answers every column with
            // the display name, whose space and parentheses the app must replace.
            shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
            shadowOf(host.activity.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return "my photo (1).jpg"; }
                @Override public void close() {}
            });
            picked = new Intent().setData(uri);
        }
        // A cancel is sent as RESULT_CANCELED with no data intent.
        shadowOf(host.activity).receiveResult(host.startedForResult(Intent.ACTION_CHOOSER),
                content == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        PromptResponse[] response = new PromptResponse[1];
        result.accept(value -> response[0] = value, null);
        // The response is filled when the result completes on the main looper; if that takes
        // longer than 100 ms, null is returned.
        host.pump(100);
        return response[0];
    }

    private static File uploads(AppHost host) {
        return new File(host.activity.getCacheDir(), "customer_uploads");
    }

    @Test public void pickedPhotoIsStagedUnderASafeNameAndConfirmed() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            File old = new File(uploads(host), "1_old.jpg");
            assertTrue(uploads(host).mkdirs() && old.createNewFile());
            // 25 hours in milliseconds, so the old file is older than a full day.
            old.setLastModified(System.currentTimeMillis() - 25 * 3600_000L);
            PromptResponse response = pick(host, session, PHOTO);
            assertFalse(old.exists());
            assertTrue(response.confirmed);
            File staged = new File(response.uri.getPath());
            assertEquals(uploads(host), staged.getParentFile());
            // "my photo (1).jpg" becomes "my_photo__1_.jpg": the space, '(' and ')' each turn into
            // '_', and digits and an underscore come first.
            assertTrue(staged.getName(), staged.getName().matches("[0-9]+_my_photo__1_\\.jpg"));
            assertArrayEquals(PHOTO, Files.readAllBytes(staged.toPath()));
        }
    }

    @Test public void customerServicePageReceivesThePhotoThroughTheBridge() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            WebExtension.MessageDelegate delegate = session.getWebExtensionController().getMessageDelegate("app_ui");
            WebExtension.Port otherHost = new WebExtension.Port(new WebExtension.MessageSender(
                    session, "https://other.example/chat", 2, true));
            WebExtension.Port extensionPage = new WebExtension.Port(new WebExtension.MessageSender(
                    session, "https://support-one.example/chat", 1, true));
            WebExtension.Port port = new WebExtension.Port(new WebExtension.MessageSender(
                    session, "https://support-one.example/chat", 2, true));
            for (WebExtension.Port each : new WebExtension.Port[]{otherHost, extensionPage, port}) {
                delegate.onConnect(each);
            }
            assertTrue(otherHost.disconnected && extensionPage.disconnected);
            assertFalse(port.disconnected);
            // This request routes the next pick to the port instead of the page's file input.
            port.getDelegate().onPortMessage(new JSONObject().put("type", "file-input-request"), port);

            // The prompt is dismissed, since the photo travels over the port.
            assertFalse(pick(host, session, PHOTO).confirmed);
            assertEquals("selected-image-start", port.sent.get(0).getString("type"));
            assertEquals(PHOTO.length, port.sent.get(0).getInt("size"));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The messages are a start carrying the size, base64 data chunks, and a final
            // complete; decoding and joining the middle chunks must give PHOTO back.
            for (JSONObject chunk : port.sent.subList(1, port.sent.size() - 1)) {
                received.write(Base64.decode(chunk.getString("data"), Base64.DEFAULT));
            }
            assertArrayEquals(PHOTO, received.toByteArray());
            assertEquals("selected-image-complete", port.sent.get(port.sent.size() - 1).getString("type"));
        }
    }

    @Test public void emptyOrOversizedPhotoOrCancelledPickerIsDismissedWithoutACopy() throws Exception {
        try (AppHost host = new AppHost("node-1")) {
            GeckoSession session = host.launchToFirstPage();
            // An empty pick and one byte over 30 MiB are both dismissed, and no staged file is
            // left behind.
            for (byte[] rejected : new byte[][]{new byte[0], new byte[30 * 1024 * 1024 + 1]}) {
                assertFalse(pick(host, session, rejected).confirmed);
                assertEquals(0, uploads(host).list().length);
            }
            PromptResponse cancelled = pick(host, session, null);
            assertFalse(cancelled.confirmed);
            // A cancelled picker gives an unconfirmed response with no URI.
            assertNull(cancelled.uri);
        }
    }
}
