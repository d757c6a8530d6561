package app.solnorix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WarningReceiver extends BroadcastReceiver {
    static final String TEST_KEY = "test:0";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"app.solnorix.mobile.WARNING_ALARM".equals(intent.getAction())) {
            return;
        }

        // The broadcast stays open until finish; every exit below, including the catch, must call
        // it exactly once.
        final PendingResult pending = goAsync();
        try {
            String key = WarningRules.safeKey(intent.getStringExtra("key"));
            boolean testWarning = TEST_KEY.equals(key);

            // A null key still passes claim and is delivered without being recorded.
            if (!WarningDelivery.claim(context, key, testWarning)) {
                pending.finish();
                return;
            }

            long now = System.currentTimeMillis();
            boolean critical = intent.getBooleanExtra("critical", false);
            // A missing "at" defaults to now, so the warning is never late and the normal body is
            // used.
            long at = intent.getLongExtra("at", now);
            String body = WarningRules.textFor(
                intent.getStringExtra("body"),
                intent.getStringExtra("lateBody"),
                critical,
                at,
                now
            );
            body = PayloadRules.cleanText(body, 200);
            // A body that cleans to null ends the broadcast with no notification.
            if (body == null) {
                pending.finish();
                return;
            }

            String tag = PayloadRules.safeTag(intent.getStringExtra("tag"));
            String locale = PayloadRules.safeLocale(intent.getStringExtra("locale"));
            WarningDelivery.deliver(
                context,
                "SolnoRix",
                body,
                tag,
                "/dashboard",
                locale,
                true,
                critical,
                false,
                pending::finish
            );
        } catch (RuntimeException e) {
            // Finish before rethrowing so the async result is not left open.
            pending.finish();
            throw e;
        }
    }
}
