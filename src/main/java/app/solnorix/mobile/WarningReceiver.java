/*
 * Handles the warning alarm broadcast. It keeps the receiver alive with goAsync, drops repeats
 * through WarningDelivery.claim, and picks and cleans the normal or late text. It then hands off
 * to deliver with non-blocking speech. The PendingResult is finished on every exit, either
 * directly or through the done callback given to deliver.
 */
package app.solnorix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WarningReceiver extends BroadcastReceiver {
    /**
     * Matches the key pattern, so it passes safeKey, but it takes the test path and skips
     * deduplication.
     */
    static final String TEST_KEY = "test:0";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !WarningAlarms.ACTION.equals(intent.getAction())) {
            return;
        }

        final PendingResult pending = goAsync();
        try {
            String key = WarningRules.safeKey(intent.getStringExtra(WarningAlarms.EXTRA_KEY));
            boolean testWarning = TEST_KEY.equals(key);

            if (!WarningDelivery.claim(context, key, testWarning)) {
                pending.finish();
                return;
            }

            long now = System.currentTimeMillis();
            boolean critical = intent.getBooleanExtra(WarningAlarms.EXTRA_CRITICAL, false);
            // A missing time defaults to now, so the warning is never judged late and the normal
            // body is used.
            long at = intent.getLongExtra(WarningAlarms.EXTRA_AT, now);
            String body = WarningRules.textFor(
                intent.getStringExtra(WarningAlarms.EXTRA_BODY),
                intent.getStringExtra(WarningAlarms.EXTRA_LATE_BODY),
                critical,
                at,
                now
            );
            body = PayloadRules.cleanText(body, WarningRules.TEXT_MAX);
            if (body == null) {
                pending.finish();
                return;
            }

            String tag = PayloadRules.safeTag(intent.getStringExtra(WarningAlarms.EXTRA_TAG));
            String locale = PayloadRules.safeLocale(intent.getStringExtra(WarningAlarms.EXTRA_LOCALE));
            WarningDelivery.deliver(
                context,
                PayloadRules.DEFAULT_TITLE,
                body,
                tag,
                PayloadRules.DEFAULT_PATH,
                locale,
                true,
                critical,
                false,
                pending::finish
            );
        } catch (RuntimeException e) {
            // Releases the broadcast before rethrowing, so a failure does not leave it held open.
            pending.finish();
            throw e;
        }
    }
}
