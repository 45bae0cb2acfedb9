/*
 * Runs DownloadFileService under Robolectric against a local HTTP server and checks what it leaves
 * behind: the toast text, notification 2, its tap intent and the stored bytes. Every test goes
 * through download, which fakes Build.VERSION.SDK_INT so the same service takes its SDK 35 path or
 * its SDK 28 path, then restores the real value. The server handler keeps the last request's
 * headers in received, so header checks hold only after a download has run. Only the path /app.apk
 * returns BODY; any other path gets a 404 with no body.
 */
package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.org.mud.mgn.gbb.R;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {
    /**
     * BODY is both what the server sends and what the saved file must match byte for byte.
     */
    private static final byte[] BODY = "downloaded apk bytes".getBytes(StandardCharsets.UTF_8);
    private static final String MIME = "application/vnd.android.package-archive";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Overwritten by each request the server handles and read by tests only after download
     * returns.
     */
    private Headers received;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so url() must read back the bound port rather
        // than assume one; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 tells HttpServer there is no body, so a 404 sends none, while a 200
            // declares exactly BODY.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            if (found) {
                exchange.getResponseBody().write(BODY);
            }
            // Closing the exchange completes the response; without it the client could keep
            // waiting for more data.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, so each test gets a fresh server from startServer.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service as Android does, with the version it reads set to sdk, and returns notification 2. */
    private Notification download(int sdk, String url, String name) {
        // The real value is saved first and restored in finally, so a throwing service call cannot
        // leave the faked SDK in place for later tests.
        int realSdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            Intent intent = new Intent(context, DownloadFileService.class)
                    .putExtra("EXTRA_URL", url).putExtra("EXTRA_FILE_NAME", name).putExtra("EXTRA_MIME_TYPE", MIME)
                    .putExtra("EXTRA_UA", "TestAgent/1.0").putExtra("EXTRA_COOKIE", "session=42");
            // Resetting makes getTextOfLatestToast reflect only this download, which matters when
            // one test calls download twice.
            ShadowToast.reset();
            // handleIntent runs the work synchronously on the test thread; idling the main looper
            // afterwards runs what the service posted there, such as toasts.
            Robolectric.buildIntentService(DownloadFileService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
        }
        // Returns null when the service posted no notification with id 2.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
    }

    private static Intent tapIntent(Notification notification) {
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so tests can see what a
        // tap would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void savesThroughMediaStoreWithRequestHeaders() throws IOException {
        Notification notification = download(35, url("/app.apk"), "app.apk");

        assertEquals("文件已下载到到：Download/app.apk", ShadowToast.getTextOfLatestToast());
        assertEquals("TestAgent/1.0", received.getFirst("User-Agent"));
        assertEquals("session=42", received.getFirst("Cookie"));
        // The Referer is expected to be the download URL itself.
        assertEquals(url("/app.apk"), received.getFirst("Referer"));
        // On the SDK 35 path the tap data is the MediaStore row's URI, so it serves both to read
        // the stored bytes back and to query that row's columns.
        Uri uri = tapIntent(notification).getData();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            in.transferTo(saved);
            assertArrayEquals(BODY, saved.toByteArray());
        }
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("app.apk", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(MIME, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            // startsWith rather than equals accepts a relative path with a trailing separator.
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Download"));
        }
    }

    @Test
    public void finishedNotificationOpensTheFile() {
        Notification notification = download(35, url("/app.apk"), "app.apk");

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel must exist with low importance once a download has succeeded.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("download_service_notification").getImportance());
        assertEquals(context.getString(R.string.download_success), notification.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel set and ongoing cleared means the finished notification can be dismissed and
        // goes away when tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent tap = tapIntent(notification);
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(MIME, tap.getType());
        assertEquals("media", tap.getData().getAuthority());
        assertTrue((tap.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failureToastsAndLeavesNoNotification() {
        // Each input must end the same way: the failure toast and no notification 2.
        for (String url : new String[] {url("/missing.apk"), ""}) {
            assertNull(download(35, url, "app.apk"));
            assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savesBelowAndroid10IntoExternalDownloadsThroughFileProvider() throws IOException {
        Notification notification = download(28, url("/app.apk"), "app.apk");

        // On the SDK 28 path the file goes under the external storage root's Download directory,
        // and the tap URI uses a FileProvider authority instead of the media authority.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
        assertEquals("文件已下载到到：" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        Intent tap = tapIntent(notification);
        assertEquals("content://com.org.mud.mgn.gbb.file_provider/download/app.apk", tap.getData().toString());
        assertEquals(MIME, tap.getType());
    }

    @Test
    public void belowAndroid10RefusesNameLeavingDownloads() {
        // The name ../x.apk would resolve to x.apk directly under the external storage root; the
        // service must refuse it, show the failure toast and create no file there.
        assertNull(download(28, url("/app.apk"), "../x.apk"));

        assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x.apk").exists());
    }
}
