/*
 * Shares the device position from a foreground service. onStartCommand puts the service in the
 * foreground and starts fused location updates. Each accepted fix goes through PositionRules and
 * is then uploaded on a single background thread. The interval, still-fix count and last send time
 * change only in main-thread location callbacks. Uploads report back only through Prefs and a
 * stopSelf posted to the main thread. The static running flag tells other code whether updates are
 * active.
 */
package app.solnorix.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PositionService extends Service {

    private static final int NOTIFICATION_ID = 4;
    private static final String CHANNEL = "position_sharing";

    /**
     * Volatile because isRunning may be read from other threads; it is true only between a
     * successful update request and onDestroy.
     */
    private static volatile boolean running = false;

    static boolean isRunning() { return running; }

    private final Handler main = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient client;
    private ExecutorService io;
    private LocationCallback callback;
    private long lastSentAt = 0;
    private int stillFixes = 0;
    private long intervalMs = PositionRules.REQUEST_INTERVAL_MS;

    /**
     * Needs the stored disclosure acceptance plus at least one of fine or coarse location
     * permission.
     */
    static boolean mayStart(Context context) {
        if (!Prefs.locationDisclosureAccepted(context)) return false;
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
    }

    static boolean start(Context context) {
        if (!mayStart(context)) return false;
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, PositionService.class));
            return true;
        } catch (RuntimeException e) {
            // Android 12+ may refuse a foreground start from the background.
            return false;
        }
    }

    static void stop(Context context) {
        try {
            context.stopService(new Intent(context, PositionService.class));
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground comes first because a service started with startForegroundService must
        // call startForeground soon, even when it stops straight away. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        if (!goForeground() || !mayStart(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while running leaves the existing updates alone.
        if (!running) {
            beginUpdates();
        }
        return START_NOT_STICKY;
    }

    private boolean goForeground() {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                    && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        getString(R.string.channel_position_name),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.channel_position_description));
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }

            // A tap brings MainActivity forward. With SINGLE_TOP an existing instance gets
            // onNewIntent, which finds no path extra and loads nothing. Android 12 and later
            // require the PendingIntent to state its mutability, hence FLAG_IMMUTABLE.
            PendingIntent openApp = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_solnorix)
                    .setContentTitle(getString(R.string.position_notification_title))
                    .setContentText(getString(R.string.position_notification_text))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.position_notification_text)))
                    .setContentIntent(openApp)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSilent(true)
                    .build();

            // The form that takes the location service type exists only from Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void beginUpdates() {
        client = LocationServices.getFusedLocationProviderClient(this);
        io = Executors.newSingleThreadExecutor();

        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) {
                    handle(location);
                }
            }
        };

        if (requestUpdates(intervalMs)) {
            running = true;
        } else {
            stopSelf();
        }
    }

    /**
     * Requesting again with the same callback is how the interval changes. The minimum interval is
     * capped at 10 s, so both 15 s and 45 s requests allow fixes every 10 s, and dueToSend limits
     * what is actually uploaded. A SecurityException returns false.
     */
    private boolean requestUpdates(long interval) {
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, interval)
                .setMinUpdateIntervalMillis(
                        Math.min(PositionRules.FASTEST_INTERVAL_MS, interval))
                .build();
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * For each fix, the order is: drop fixes that fail acceptFix, update the still count and
     * interval, then throttle and upload. Example: four slow fixes in a row raise the interval to
     * 45 s, and the next moving fix resets the count to 0 and returns to 15 s.
     */
    private void handle(Location location) {
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
        if (!PositionRules.acceptFix(location.getLatitude(),
                location.getLongitude(), accuracy)) {
            return;
        }

        stillFixes = PositionRules.moving(location.hasSpeed(), location.getSpeed())
                ? 0 : stillFixes + 1;
        long wanted = PositionRules.intervalFor(stillFixes);
        if (wanted != intervalMs) {
            intervalMs = wanted;
            if (!requestUpdates(intervalMs)) {
                stopSelf();
                return;
            }
        }

        long now = System.currentTimeMillis();
        if (!PositionRules.dueToSend(lastSentAt, now)) {
            return;
        }
        // Set before the upload runs, so a failed or RETRY upload still waits 20 s before the next
        // attempt.
        lastSentAt = now;

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        final float heading = location.hasBearing() ? location.getBearing() : -1f;
        final float speed = location.hasSpeed() ? location.getSpeed() : -1f;
        final Context app = getApplicationContext();
        // Only copied primitives reach the upload thread. A STOP outcome posts stopSelf back to
        // the main thread.
        io.execute(() -> {
            PositionRules.Outcome outcome =
                    PositionUploader.send(lat, lng, heading, speed);
            if (outcome == PositionRules.Outcome.SENT) {
                Prefs.setPositionSentAt(app, System.currentTimeMillis());
            }
            if (outcome == PositionRules.Outcome.STOP) {
                main.post(this::stopSelf);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning is already false while cleanup runs; shutdown lets an upload
        // already queued finish.
        running = false;
        try {
            if (client != null && callback != null) {
                client.removeLocationUpdates(callback);
            }
        } catch (RuntimeException ignored) {
        }
        if (io != null) {
            io.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
