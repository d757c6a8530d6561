package app.solnorix.mobile;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the backend's pushes and converts them into warnings that the application delivers.
 *
 * <p>It checks whether the phone itself had already handled the warning before delivering it, so the same
 * event is only told once.</p>
 */
public class SolnoRixMessagingService extends FirebaseMessagingService {
    private static final String LOG = "SolnoRixPush";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // A push without a usable body is dropped before claiming, so it does not use up the
        // warning's key.
        String body = PayloadRules.cleanText(data.get("body"), 200);
        if (body == null) {
            return;
        }
        String title = PayloadRules.title(data.get("title"));
        String tag = PayloadRules.safeTag(data.get("tag"));
        String url = PayloadRules.safePath(data.get("url"));
        String locale = PayloadRules.safeLocale(data.get("locale"));
        boolean spoken = PayloadRules.isSpoken(data.get("spoken"));
        // "urgent" is read with the same yes/no rule as "spoken".
        boolean critical = PayloadRules.isSpoken(data.get("urgent"));

        // Claiming comes before delivery, so a warning the phone already gave on its own is not
        // given twice.
        if (!WarningDelivery.claim(this, data.get("key"), /* testWarning= */ false)) {
            // Already handled by this phone's own clock
            Log.i(LOG, "warning already handled by the phone's own clock");
            return;
        }

        WarningDelivery.deliver(this, title, body, tag, url, locale, spoken, critical, true, null);
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged here.
        Log.i(LOG, "device token refreshed");
    }
}
