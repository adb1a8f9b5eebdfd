/*
 * Saves one map per request on the IntentService worker thread. It looks up the live map by file
 * name, writes it under that map's lock, sends the result broadcast and then leaves the
 * foreground. AudioCacheUpdater uses startForeground too, with its own notification id and title.
 */
package lukas.graham.aslam.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered in AudioCacheService under FILENAME to the app's private file
 * of that name. Started as a foreground service, it shows a notification while it writes. Reports
 * SAVED, or ERROR when no map is registered or writing fails, as a local broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, as Android 8 and
     * later require, with a notification on the "audio_cache" channel.
     */
    static void startForeground(Service service, int notificationId, int titleId) {
        // Notification channels exist only from Android 8. Creating a channel that already exists
        // leaves it unchanged, so running this on every request still gives one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // NotificationCompat ignores the channel id on older releases. setOngoing keeps the user
        // from swiping the notification away while the write runs.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work: a service started with startForegroundService must call
        // startForeground within a short time, or the system stops it.
        startForeground(this, R.id.audio_cache_saver_notification, R.string.status_saving_cache);

        String filename = intent.getStringExtra("lukas.graham.aslam.com.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        // A file name with no registered map is reported as ERROR and nothing is written.
        if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(saved
                ? "lukas.graham.aslam.com.AudioCacheSaver.broadcast.SAVED"
                : "lukas.graham.aslam.com.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("lukas.graham.aslam.com.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // true also removes the notification shown by startForeground.
        stopForeground(true);
    }
}
