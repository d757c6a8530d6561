package app.solnorix.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Warnings as notifications, from a push, an alarm or the test warning. A warning that is also
 * spoken goes to the channel with sound; one that is not goes to the silent channel.
 */
final class AppNotifications {
    static final String CHANNEL = "warnings";
    static final String CHANNEL_SPOKEN = "warnings_spoken";

    /**
     * One id for every warning: the tag tells them apart, so a later warning with the same tag
     * replaces the earlier one.
     */
    private static final int NOTIFICATION_ID = 1;

    private AppNotifications() {
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel silent = new NotificationChannel(CHANNEL,
                context.getString(R.string.channel_warnings_name),
                NotificationManager.IMPORTANCE_HIGH);
        silent.setDescription(context.getString(R.string.channel_warnings_description));
        silent.setSound(null, null);
        manager.createNotificationChannel(silent);

        NotificationChannel spoken = new NotificationChannel(CHANNEL_SPOKEN,
                context.getString(R.string.channel_warnings_spoken_name),
                NotificationManager.IMPORTANCE_HIGH);
        spoken.setDescription(context.getString(R.string.channel_warnings_spoken_description));
        manager.createNotificationChannel(spoken);
    }

    /**
     * A tap opens MainActivity with the path, which it checks before loading it on the site. The
     * request code follows the tag, so each tag keeps its own path.
     */
    static void show(Context context, String title, String body, String tag, String path,
                     boolean playSound) {
        PendingIntent open = PendingIntent.getActivity(context, tag.hashCode(),
                new Intent(context, MainActivity.class)
                        .putExtra(MainActivity.EXTRA_PATH, path)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context,
                playSound ? CHANNEL_SPOKEN : CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_solnorix)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSilent(!playSound);
        NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_ID, notification.build());
    }
}
