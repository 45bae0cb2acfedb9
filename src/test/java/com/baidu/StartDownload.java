/*
 * Runs DownloadFileService once under Robolectric from command-line system properties and prints
 * what it produced. It fakes SDK_INT only when -Dsdk is given, builds the same extras the unit
 * tests use, handles the intent and idles the main looper so posted toasts run. It then prints the
 * latest toast, the text of notification 2, that notification's tap intent and how many bytes can
 * be read from the tap URI.
 */
package com.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * The start: Robolectric stands in for Android and starts DownloadFileService with the given extras.
 * mvn test -Dtest=StartDownload -Durl=URL -Dname=NAME -Dmime=TYPE [-Dua=UA] [-Dcookie=COOKIE] [-Dsdk=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartDownload {
    @Test
    public void start() throws Exception {
        if (System.getProperty("sdk") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(System.getProperty("sdk")));
        }
        Context context = RuntimeEnvironment.getApplication();
        // Optional properties that are not set come back from System.getProperty as null, so they
        // are stored as null extras.
        Intent intent = new Intent(context, DownloadFileService.class)
                .putExtra("EXTRA_URL", System.getProperty("url"))
                .putExtra("EXTRA_FILE_NAME", System.getProperty("name"))
                .putExtra("EXTRA_MIME_TYPE", System.getProperty("mime"))
                .putExtra("EXTRA_UA", System.getProperty("ua"))
                .putExtra("EXTRA_COOKIE", System.getProperty("cookie"));
        Robolectric.buildIntentService(DownloadFileService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
        // Without notification 2 there is no tap URI to read, so the run stops after reporting it.
        if (notification == null) {
            System.out.println("notification 2: none");
            return;
        }
        System.out.println("notification 2: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("tap: " + tap.getAction() + " " + tap.getData() + " " + tap.getType());
        try (InputStream saved = context.getContentResolver().openInputStream(tap.getData())) {
            // transferTo into a null stream counts the bytes without keeping them.
            System.out.println("saved: " + saved.transferTo(java.io.OutputStream.nullOutputStream()) + " bytes");
        }
    }
}
