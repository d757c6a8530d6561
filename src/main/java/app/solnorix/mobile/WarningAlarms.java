package app.solnorix.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;

/**
 * Warnings as alarms that fire while the app is not running.
 *
 * Exact alarms are a special access on Android 12+; without it the alarms are
 * scheduled inexactly instead. canScheduleExact reports which applies.
 */
final class WarningAlarms {

    /**
     * Only static helpers live here. The class is never instantiated.
     */
    private WarningAlarms() {}

    static final String ACTION = "app.solnorix.mobile.WARNING_ALARM";

    static final String EXTRA_KEY = "key";
    static final String EXTRA_AT = "at";
    static final String EXTRA_BODY = "body";
    static final String EXTRA_LATE_BODY = "lateBody";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_CRITICAL = "critical";
    static final String EXTRA_LOCALE = "locale";

    /** The “warnings test” keeps its own slot: it must never stomp a real warning. */
    private static final int TEST_SLOT = 100;

    /** True when exact alarms may be scheduled without asking again. */
    static boolean canScheduleExact(Context context) {
        // Before Android 12 no special access is needed, so exact alarms are always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private static PendingIntent pending(
        Context context,
        int slot,
        WarningRules.Item item,
        String locale,
        int flags
    ) {
        // The slot is the request code and also appears in the data URI. Equal slots map to one
        // PendingIntent, which UPDATE_CURRENT refreshes.
        Intent intent = new Intent(context, WarningReceiver.class)
            .setAction(ACTION)
            // A unique data URI keeps FILTER_EQUALS from aliasing the slots.
            .setData(Uri.parse("solnorix://warning/" + slot));
        if (item != null) {
            intent
                .putExtra(EXTRA_KEY, item.key)
                .putExtra(EXTRA_AT, item.atMs)
                .putExtra(EXTRA_BODY, item.body)
                .putExtra(EXTRA_LATE_BODY, item.lateBody)
                .putExtra(EXTRA_TAG, item.tag)
                .putExtra(EXTRA_CRITICAL, item.critical)
                .putExtra(EXTRA_LOCALE, locale);
        }
        // Always immutable; callers add UPDATE_CURRENT or NO_CREATE.
        return PendingIntent.getBroadcast(
            context,
            slot,
            intent,
            PendingIntent.FLAG_IMMUTABLE | flags
        );
    }

    /** Drop every scheduled warning (a block ended, changed or was deleted). */
    static void cancelAll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (int slot = 0; slot < WarningRules.MAX_ITEMS; slot++) {
            // Extras are ignored when matching, so a lookup with no item still finds the
            // PendingIntent that was created with one.
            PendingIntent intent = pending(context, slot, null, null, PendingIntent.FLAG_NO_CREATE);
            if (intent != null) {
                am.cancel(intent);
                // The PendingIntent itself is cancelled as well, so count() and later NO_CREATE
                // lookups no longer see the slot.
                intent.cancel();
            }
        }
    }

    /**
     * Schedule up to 8 warnings. Returns how many were set. Exact while the
     * access exists; an inexact idle-tolerant alarm otherwise.
     */
    static int schedule(Context context, List<WarningRules.Item> items, String locale) {
        // Clears all eight slots first. Otherwise, going from 5 warnings to 3 would leave slots 3
        // and 4 still set.
        cancelAll(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        boolean exact = canScheduleExact(context);
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();

        int slot = 0;
        for (WarningRules.Item item : items) {
            if (slot >= WarningRules.MAX_ITEMS) break;
            PendingIntent intent = pending(
                context,
                slot,
                item,
                locale,
                PendingIntent.FLAG_UPDATE_CURRENT
            );
            // Converts the wall-clock time to the elapsed-realtime clock, so later changes to the
            // phone's clock do not move the alarm. For example, atMs 90 000 ms after nowWall with
            // nowElapsed 5 000 000 gives a triggerAt of 5 090 000.
            long triggerAt = nowElapsed + (item.atMs - nowWall);
            try {
                if (exact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
                }
            } catch (SecurityException e) {
                // The access can still be missing: degrade, don't drop.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
            }
            slot += 1;
        }
        // Slots are filled in order from 0, so the count set equals the next free slot.
        return slot;
    }

    /**
     * Fire ONE warning in a few seconds, through the same receiver as real
     * warnings. Rides its own slot so it never replaces a real warning.
     */
    static void scheduleTest(Context context, WarningRules.Item item, String locale) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Slot 100 lies outside 0..7, so cancelAll and count never touch it. A second test
        // replaces the first through the same PendingIntent.
        PendingIntent intent = pending(context, TEST_SLOT, item, locale, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = SystemClock.elapsedRealtime() + (item.atMs - System.currentTimeMillis());
        try {
            if (canScheduleExact(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
            }
        } catch (SecurityException e) {
            // The access can still be missing: degrade, don't drop.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intent);
        }
    }

    /** How many warnings are currently scheduled (the test slot is not counted). */
    static int count(Context context) {
        int n = 0;
        for (int slot = 0; slot < WarningRules.MAX_ITEMS; slot++) {
            // Counts slots that still hold a PendingIntent, not alarms that are known to be
            // pending.
            if (pending(context, slot, null, null, PendingIntent.FLAG_NO_CREATE) != null) n += 1;
        }
        return n;
    }
}
