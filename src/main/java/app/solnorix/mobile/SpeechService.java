package app.solnorix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speaks a warning from a foreground service, holding a wake lock so the CPU does not sleep while the
 * sentence is being spoken.
 */
public class SpeechService extends Service {
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_LOCALE = "locale";
    static final String EXTRA_CRITICAL = "critical";

    private static final String CHANNEL = "warning_speech";
    /**
     * A single worker: the sentences come in one at a time, so two warnings arriving together do not talk
     * over each other.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();
    private static final int NOTIFICATION_ID = 3;
    /**
     * The timeout releases the lock even if the finally block never runs; the announcer's worst
     * case stays under it.
     */
    private static final long WAKE_LOCK_MS = 45000;

    /** Returns false when Android refuses to start the foreground service. */
    static boolean start(Context context, String text, String locale, boolean critical) {
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, SpeechService.class)
                            .putExtra(EXTRA_TEXT, text)
                            .putExtra(EXTRA_LOCALE, locale)
                            .putExtra(EXTRA_CRITICAL, critical));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Text is cut to 200 characters; a null intent gives null text and the service stops at
        // once.
        String text = intent == null ? null : PayloadRules.cleanText(intent.getStringExtra(EXTRA_TEXT), 200);
        String locale = PayloadRules.safeLocale(intent == null ? null : intent.getStringExtra(EXTRA_LOCALE));
        boolean critical = intent != null && intent.getBooleanExtra(EXTRA_CRITICAL, false);

        // Called before the emptiness check: a service started as foreground must promote itself.
        goForeground(text == null ? "" : text);
        if (text == null) {
            // Stopping by startId leaves the service running when a later start is still pending.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The worker uses the application context, not this service.
        Context context = getApplicationContext();
        QUEUE.execute(() -> {
            PowerManager.WakeLock lock = null;
            try {
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (power != null) {
                    lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solnorix:warning");
                    lock.acquire(WAKE_LOCK_MS);
                }
                SpeechAnnouncer.speakWarning(context, text, locale, critical);
            } finally {
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
                // Stopping in finally ends this start even if speaking throws.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void goForeground(String text) {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                    && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL, getString(R.string.channel_speech_name), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.channel_speech_description));
                // The channel makes no sound or vibration so it does not compete with the chime;
                // once created, its settings are not changed by this code again.
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_solnorix)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setSilent(true)
                    .build();
            // The short-service type exists from Android 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Runs as a short service; the system's time limit ends it through onTimeout.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // Speak anyway without the foreground notification.
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    // Stop when the system's foreground-service time limit is reached.
    @Override public void onTimeout(int startId) {
        // This form is the short-service timeout callback; the two-argument form below is the one
        // newer Android calls.
        stopSelf();
    }

    @Override public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }
}
