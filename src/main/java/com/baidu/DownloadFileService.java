/*
 * Downloads one file per queued intent on IntentService's worker thread, reading the URL, MIME
 * type, user agent, cookie and file name from intent extras. onHandleIntent opens the HTTP
 * connection and follows 302 redirects. It streams the body into a MediaStore Downloads row on
 * Android 10+ or into a file under the public Downloads folder on older versions. Progress and the
 * final result go to one notification with id 2, and toasts are posted to the main thread. The
 * mimeType field is set by onHandleIntent before showNotification reads it for the finished
 * notification's view intent.
 */
package com.baidu;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.org.mud.mgn.gbb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件
 */
public class DownloadFileService extends IntentService {
    private final String logTag = DownloadFileService.class.getSimpleName();
    private NotificationManager notificationManager;
    /**
     * Set from the EXTRA_MIME_TYPE extra at the start of each download; used both for the
     * MediaStore row and for the view intent of the finished notification.
     */
    private String mimeType;

    public DownloadFileService() {
        // The name given to IntentService's worker thread.
        super("DownloadService");
    }

    private void cancelNotification() {
        // Uses the same id 2 that showNotification posts under, so this removes the progress
        // notification.
        notificationManager.cancel(2);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the one given to the builder in showNotification. Low
            // importance makes the repeated progress updates post without sound.
            NotificationChannel notificationChannel = new NotificationChannel("download_service_notification", "设备通知", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds and posts notification id 2. Each call replaces the previous notification, so
     * progress updates and the final result share one entry.
     */
    private void showNotification(int percent, boolean downloadFinished, Uri uri) {
        String appName = getResources().getString(R.string.download_title);
        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            PackageManager packageManager = getPackageManager();
            // The app label replaces the download_title string; if the lookup throws, that string
            // stays as the title.
            appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_service_notification")
                .setContentTitle(appName)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        if (!downloadFinished) {
            builder.setContentText(getString(R.string.download_progress, percent));
            builder.setProgress(100, percent, false);
        } else {
            builder.setContentText(getString(R.string.download_success));
        }
        // A progress notification is ongoing and cannot be swiped away; the finished one is
        // removed when tapped.
        builder.setAutoCancel(downloadFinished);
        builder.setOngoing(!downloadFinished);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }
        if (downloadFinished && uri != null) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 the URI is a FileProvider or MediaStore content URI, so the
                // opened activity needs these grants to read it.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            installIntent.setDataAndType(uri, mimeType);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, a later download reuses this
            // PendingIntent and replaces its data with the newest URI.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        Notification notification = builder.build();
        notificationManager.notify(2, notification);
    }

    private void showToast(final String msg) {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadFileService.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched on every intent because onHandleIntent is the only place that sets this field
        // before the notification helpers use it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int lastPercent = 0;
        // Kept as long so files over 2 GB neither overflow the byte count nor the product 100 *
        // current.
        long fileLength = 0;
        long current = 0;
        String saveName = "";
        Uri uri = null;
        showNotification(lastPercent, false, null);
        try {
            mimeType = intent.getStringExtra("EXTRA_MIME_TYPE");
            String downloadUrl = intent.getStringExtra("EXTRA_URL");
            URL url = new URL(downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String useragent = intent.getStringExtra("EXTRA_UA");
            if (!TextUtils.isEmpty(useragent)) {
                urlConnection.setRequestProperty("User-Agent", useragent);
            }
            urlConnection.setRequestProperty("Referer", downloadUrl);
            String cookie = intent.getStringExtra("EXTRA_COOKIE");
            if (!TextUtils.isEmpty(cookie)) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            urlConnection.connect();
            int count = 0;
            // Only 302 is treated as a redirect. count rises after each reconnect; after five
            // followed redirects, a sixth 302 makes count 6 and the download is abandoned before
            // that new response is read.
            while (urlConnection.getResponseCode() == 302) {
                String location = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();
                url = new URL(location);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                count++;
                if (count > 5) {
                    Log.e(logTag, "重定向超过5次");
                    showToast("文件下载失败");
                    cancelNotification();
                    return;
                }
            }
            // getContentLength() gives -1 past 2 GB; the long form exists from Android 7.
            fileLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? urlConnection.getContentLengthLong() : urlConnection.getContentLength();
            inputStream = urlConnection.getInputStream();
            saveName = intent.getStringExtra("EXTRA_FILE_NAME");
            // From Android 10 the file is written through a MediaStore Downloads row, so no direct
            // path to shared storage is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // If insert returned null, outputStream stays null and the failure branch
                    // below reports the download as failed.
                    outputStream = getContentResolver().openOutputStream(uri);
                }
                // Only used for the toast text, for example Download/app.apk.
                saveName = Environment.DIRECTORY_DOWNLOADS + File.separator + saveName;
            } else {
                File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                File saveFile = new File(downloadDir, saveName);
                String basePath = downloadDir.getCanonicalPath() + File.separator;
                // Canonical paths resolve ".." and links. A name such as "../x.apk" would land
                // outside the Downloads folder, so it is rejected. Because uri is still null here,
                // the catch block deletes nothing.
                if (!saveFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid file name: " + saveName);
                }
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                outputStream = new FileOutputStream(saveFile);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(saveFile);
                } else {
                    // The authority is the package name plus ".file_provider"; FileProvider maps
                    // saveFile to a content URI under it.
                    uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".file_provider", saveFile);
                }
                saveName = saveFile.getAbsolutePath();
            }
            if (outputStream != null) {
                int BUFF_SIZE = 1024 * 10;
                byte[] buffer = new byte[BUFF_SIZE];
                int readLen = 0;
                while ((readLen = inputStream.read(buffer)) != -1) {
                    current += readLen;
                    outputStream.write(buffer, 0, readLen);
                    // The multiplication happens in long before the cast. For example, with
                    // fileLength 1000 and current 60, percent is 6.
                    int percent = (int) (100 * current / fileLength);
                    // Updates are shown only in steps of at least 5 points and only up to 90. With
                    // the numbers above, 6 minus 0 passes and lastPercent becomes 6; the next
                    // update needs 11 or more. Past 90, the bar waits for the final notification.
                    if (percent - lastPercent >= 5 && percent <= 90) {
                        lastPercent = percent;
                        showNotification(lastPercent, false, null);
                    }
                }
                Log.i(logTag, "下载完成");
                showToast("文件已下载到到：" + saveName);
                // Passing true with the URI swaps the progress bar for the success text and adds a
                // tap action that opens the file.
                showNotification(100, true, uri);
            } else {
                Log.i(logTag, "下载失败");
                showToast("文件下载失败");
                cancelNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(logTag, "下载失败");
            // Once the row or file exists, a failure removes the partial download with it.
            if (uri != null) {
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    new File(uri.getPath()).delete();
                } else {
                    getContentResolver().delete(uri, null, null);
                }
            }
            showToast("文件下载失败");
            cancelNotification();
        } finally {
            // Runs on success, on failure and on the early return after too many redirects; in
            // that last case both streams are still null.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
