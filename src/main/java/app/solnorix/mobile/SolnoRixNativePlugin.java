/*
 * Exposes native phone features to the web page as a Capacitor plugin: each @PluginMethod reads
 * its arguments from the PluginCall, passes them through the rules helpers, does the work and
 * answers the page with resolve or reject. Work that can block, such as writing a file or
 * speaking, runs on its own named thread, and view or window work is posted to the activity's UI
 * thread. Push support runs enable, then the permission dialog, then afterPermission, then
 * fetchToken, with Firebase tasks answering the call from their completion listeners. Switches
 * such as spoken timings, countdown and the location disclosure are stored through Prefs, and
 * getStatus reads them back along with system state.
 */
package app.solnorix.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native bridge the website talks to:
 *  - push permission / token / disable,
 *  - bar colours,
 *  - saving files to Downloads,
 *  - system print,
 *  - opening the download page,
 *  - countdown, warnings, speech and position sharing.
 */
@CapacitorPlugin(
    name = "SolnoRixNative",
    permissions = {
        @Permission(alias = "notifications", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class SolnoRixNativePlugin extends Plugin {

    /** True when a Firebase app has been initialised. */
    private boolean pushBuilt() {
        // An empty list means no Firebase app was initialised in this build, so enable and
        // getToken reject with NOT_BUILT and disable resolves with nothing to do.
        return !FirebaseApp.getApps(getContext()).isEmpty();
    }

    // ---------------------------------------------------------------------
    // Phone state, in one call.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Only reads state and never prompts, so the page can call it at any time; the call is
        // resolved once, synchronously, with every field filled in.
        Context context = getContext();

        JSObject status = new JSObject();
        status.put("pushBuilt", pushBuilt());
        // This is the system-level switch for the app's notifications, which the user can turn off
        // even when the runtime permission reported on the next line is granted.
        status.put(
            "notificationsAllowed",
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        );
        // The Capacitor state of the "notifications" alias, sent to the page as text.
        status.put("permission", getPermissionState("notifications").toString());
        status.put("spoken", Prefs.spokenEnabled(context));
        status.put("countdownEnabled", Prefs.countdownEnabled(context));
        status.put("countdownShown", CountdownNotification.isShown(context));
        status.put("locationSwitchOn", locationSwitchOn());
        status.put("locationAllowed", appMayUseLocation());
        status.put("locationNetworkOn", locationNetworkOn());

        // A missing PowerManager reports false, meaning "not optimized", rather than failing the
        // whole status call.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        status.put(
            "batteryOptimized",
            pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())
        );
        status.put("sdk", Build.VERSION.SDK_INT);
        status.put("appVersionCode", appVersionCode());
        status.put("appVersionName", appVersionName());
        status.put("webViewVersion", webViewVersion());
        // installerPackage can be null when the installer is unknown or the lookup throws, and
        // that null is passed straight to the rule.
        status.put("installedFromPlay", PayloadRules.installedFromPlay(installerPackage()));
        status.put("mediaVolumePercent", mediaVolumePercent());
        // Below Android 12 canScheduleExact returns true without checking; from 12 on it asks
        // AlarmManager.
        status.put("exactAlarmsAllowed", WarningAlarms.canScheduleExact(context));
        // Counts only the regular warning slots that still hold a pending intent, so the test
        // warning's slot is never included.
        status.put("warningsScheduled", WarningAlarms.count(context));
        // Read from PositionService, not from Prefs, so it reflects the service itself.
        status.put("positionSharing", PositionService.isRunning());
        status.put("positionSentAt", Prefs.positionSentAt(context));

        call.resolve(status);
    }

    /** The media volume, 0 to 100; -1 when it cannot be read. */
    private int mediaVolumePercent() {
        AudioManager audio = (AudioManager) getContext().getSystemService(
            Context.AUDIO_SERVICE
        );
        // Each failure case returns -1 so the page can tell "unknown" apart from a real 0.
        if (audio == null) return -1;
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Guards the division below against a zero or negative maximum.
        if (max <= 0) return -1;
        // The 100f makes this float division before rounding, e.g. volume 7 of a maximum of 15
        // gives 46.67, which rounds to 47.
        return Math.round(100f * audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
    }

    /** The installed app's version code; 0 when it cannot be read. */
    private long appVersionCode() {
        try {
            PackageInfo info = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists from Android 9 (P); earlier releases only have the int
            // versionCode, which widens to long here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The installer identity — what actually installed this copy on the phone. */
    private String installerPackage() {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Android 11 (R) added getInstallSourceInfo; older releases fall back to
            // getInstallerPackageName. Any exception, including an unknown package, yields null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
                : pm.getInstallerPackageName(getContext().getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the app's versionName, or "" when it is null or cannot be read, so the status field
    // is never null.
    private String appVersionName() {
        try {
            String name = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The version of the WebView package the pages run in; "" when unknown. */
    private String webViewVersion() {
        PackageInfo wv = webViewPackage();
        // Both a missing package and a missing versionName give "".
        return wv == null || wv.versionName == null ? "" : wv.versionName;
    }

    // Returns the package WebView currently uses, or null when it cannot be found.
    private PackageInfo webViewPackage() {
        // WebView.getCurrentWebViewPackage exists only from Android 8 (O), so older releases
        // report null instead of calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        try {
            return WebView.getCurrentWebViewPackage();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // System bars in a colour sent by the website.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void setBars(PluginCall call) {
        // A null result means the text was refused as a colour, and nothing is stored or applied.
        Integer color = PayloadRules.safeBarColor(call.getString("color"));
        if (color == null) {
            call.reject("Not a colour.", "BAD_COLOR");
            return;
        }
        // Saved before the UI change, and outside the UI thread.
        Prefs.setBarsColor(getContext(), color);
        // Bar colours change the activity's window and views, so they are applied on the UI
        // thread, and the call is resolved only after apply returns.
        getActivity().runOnUiThread(() -> {
            BarsStyle.apply(getActivity(), getBridge().getWebView(), color);
            call.resolve();
        });
    }

    // ---------------------------------------------------------------------
    // Saving files to the phone's Downloads.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void saveFile(PluginCall call) {
        String base64 = call.getString("base64");
        // The limit is checked on the base64 text before any decoding, and the same rejection
        // covers both nothing to save and too large.
        if (!DownloadRules.isWithinLimit(base64)) {
            call.reject("Nothing to save, or too large.", "TOO_LARGE");
            return;
        }
        if (!FileSaver.supported()) {
            call.reject(
                "This Android version cannot save to Downloads from the app.",
                "UNSUPPORTED"
            );
            return;
        }

        final byte[] bytes;
        try {
            // android.util.Base64 signals malformed input with IllegalArgumentException, which
            // becomes a BAD_DATA rejection.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Not valid file data.", "BAD_DATA");
            return;
        }

        // "solnorix_file" is the fallback DownloadRules is given when the page sends no usable
        // name.
        final String name = DownloadRules.safeFileName(
            call.getString("name"),
            "solnorix_file"
        );
        final String mime = DownloadRules.safeMime(call.getString("mime"));
        final Context context = getContext();

        // The write happens off the plugin thread, and the call is answered from that thread. The
        // page gets back the cleaned name, which may differ from the one it sent.
        new Thread(
            () -> {
                try {
                    FileSaver.saveToDownloads(context, name, mime, bytes);
                    JSObject result = new JSObject();
                    result.put("name", name);
                    call.resolve(result);
                } catch (Exception e) {
                    // Any failure while writing, of any exception type, becomes a single FAILED
                    // rejection.
                    call.reject("Could not save the file.", "FAILED");
                }
            },
            "solnorix-save"
        )
            .start();
    }

    // ---------------------------------------------------------------------
    // Printing, through Android's own print dialog.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void print(PluginCall call) {
        // The job name passes through PayloadRules.title before being used as both the adapter and
        // the job name.
        final String jobName = PayloadRules.title(call.getString("jobName"));
        // The WebView's print adapter is created from the view, so all of it runs on the UI
        // thread.
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                PrintManager manager = (PrintManager) getActivity().getSystemService(
                    Context.PRINT_SERVICE
                );
                if (webView == null || manager == null) {
                    call.reject("Printing is not available.", "FAILED");
                    return;
                }
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                // Default attributes leave paper size and the rest to the system dialog. Resolving
                // means the dialog was requested, not that anything was printed.
                manager.print(jobName, adapter, new PrintAttributes.Builder().build());
                call.resolve();
            } catch (RuntimeException e) {
                call.reject("Printing is not available.", "FAILED");
            }
        });
    }

    // ---------------------------------------------------------------------
    // Updates.
    // ---------------------------------------------------------------------

    /** Opens the download page in the phone's browser. */
    @PluginMethod
    public void openDownloadPage(PluginCall call) {
        // FLAG_ACTIVITY_NEW_TASK lets the browser start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * Opens Google Play on the listing of the WebView the pages use, falling
     * back to the web store page when no store app handles the link.
     */
    @PluginMethod
    public void openWebViewUpdate(PluginCall call) {
        PackageInfo wv = webViewPackage();
        // Falls back to the standard WebView package name when the current one is unknown, as on
        // releases before Android 8 where webViewPackage returns null.
        String pkg = wv != null && wv.packageName != null
            ? wv.packageName
            : "com.google.android.webview";
        Intent store = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + Uri.encode(pkg))
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app handles the market: scheme, the same listing is opened as an https
        // page in the browser instead.
        if (store.resolveActivity(getContext().getPackageManager()) == null) {
            store = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + Uri.encode(pkg))
            )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(store);
        call.resolve();
    }

    // ---------------------------------------------------------------------

    /** Ask for permission, create/get the channel, hand back the token. */
    @PluginMethod
    public void enable(PluginCall call) {
        if (!pushBuilt()) {
            call.reject(
                "This build of the app cannot receive notifications.",
                "NOT_BUILT"
            );
            return;
        }
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU). On
        // older releases, or once it is granted, no dialog is needed.
        boolean needsRuntimePermission =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") !=
            PermissionState.GRANTED;

        if (needsRuntimePermission) {
            // Capacitor keeps the call and, after the user answers, invokes the method named by
            // the string, so it must match afterPermission exactly.
            requestPermissionForAlias("notifications", call, "afterPermission");
        } else {
            AppNotifications.ensureChannel(getContext());
            fetchToken(call);
        }
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The state is read again after the dialog, because the user may have refused.
        if (
            getPermissionState("notifications") ==
            PermissionState.GRANTED
        ) {
            // The notification channel is created before the token is fetched, on both this path
            // and the direct one in enable.
            AppNotifications.ensureChannel(getContext());
            fetchToken(call);
        } else {
            call.reject("Notifications are not allowed for this app.", "DENIED");
        }
    }

    /** Token only — never prompts. */
    @PluginMethod
    public void getToken(PluginCall call) {
        if (!pushBuilt()) {
            call.reject(
                "This build of the app cannot receive notifications.",
                "NOT_BUILT"
            );
            return;
        }
        fetchToken(call);
    }

    // Asynchronous: the call is answered from the Firebase completion listener, and a successful
    // task with a null result is still treated as NO_TOKEN.
    private void fetchToken(PluginCall call) {
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    JSObject result = new JSObject();
                    result.put("token", task.getResult());
                    call.resolve(result);
                } else {
                    call.reject("Could not get a push token.", "NO_TOKEN");
                }
            });
    }

    /** Forget this phone with FCM. Local permission stays untouched. */
    @PluginMethod
    public void disable(PluginCall call) {
        // Without Firebase there is no token to delete, so this counts as success rather than an
        // error.
        if (!pushBuilt()) {
            call.resolve();
            return;
        }
        // Deleting the token only unregisters this install from FCM. A later enable or getToken
        // fetches a new token, and the notification permission is left as it is.
        FirebaseMessaging.getInstance()
            .deleteToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    call.resolve();
                } else {
                    call.reject("Could not turn off push.", "FAILED");
                }
            });
    }

    // ---------------------------------------------------------------------
    // Spoken timings (ON by default) and the switch that can turn them off.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void setSpoken(PluginCall call) {
        Prefs.setSpokenEnabled(
            getContext(),
            Boolean.TRUE.equals(call.getBoolean("enabled", true))
        );
        call.resolve();
    }

    // ---------------------------------------------------------------------
    // The ticking notification. The website sends the finishing moment as an
    // absolute clock time.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void showCountdown(PluginCall call) {
        Context context = getContext();

        // The person may have turned it off; obey it above all else.
        if (!Prefs.countdownEnabled(context)) {
            CountdownNotification.clear(context);
            resolveCountdown(call, false, "DISABLED");
            return;
        }

        // optLong gives 0 when "endsAt" is missing or not a number. CountdownRules judges the
        // value against the current clock, and a null result means it was refused.
        Long endsAt = CountdownRules.safeEndsAt(
            call.getData().optLong("endsAt", 0),
            System.currentTimeMillis()
        );
        if (endsAt == null) {
            // A refused time also removes any countdown already showing, so an earlier one does
            // not keep ticking.
            CountdownNotification.clear(context);
            resolveCountdown(call, false, "BAD_TIME");
            return;
        }

        String title = CountdownRules.title(call.getString("title"));
        String text = CountdownRules.text(call.getString("text"));
        // "urgent" defaults to false when it is absent.
        boolean urgent = Boolean.TRUE.equals(call.getBoolean("urgent", false));

        // showCountdown always resolves and never rejects: the outcome is carried in shown and
        // reason (OK, DISABLED, BAD_TIME or NOTIFICATIONS_OFF).
        boolean shown = CountdownNotification.show(context, endsAt, title, text, urgent);
        resolveCountdown(call, shown, shown ? "OK" : "NOTIFICATIONS_OFF");
    }

    // Builds the single answer shape used by showCountdown: { shown, reason }.
    private void resolveCountdown(PluginCall call, boolean shown, String reason) {
        JSObject result = new JSObject();
        result.put("shown", shown);
        result.put("reason", reason);
        call.resolve(result);
    }

    // ---------------------------------------------------------------------
    // Position sharing, only after the location disclosure was accepted.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void startPositionSharing(PluginCall call) {
        Context context = getContext();
        // The stored disclosure answer is checked first, then whether the service may start, then
        // the start itself. Each refusal resolves with its own reason rather than rejecting.
        if (!Prefs.locationDisclosureAccepted(context)) {
            resolvePosition(call, false, "NOT_ACCEPTED");
            return;
        }
        if (!PositionService.mayStart(context)) {
            resolvePosition(call, false, "NOT_ALLOWED");
            return;
        }
        boolean started = PositionService.start(context);
        resolvePosition(call, started, started ? "OK" : "REFUSED");
    }

    // Builds the answer shape for startPositionSharing: { started, reason }.
    private void resolvePosition(PluginCall call, boolean started, String reason) {
        JSObject result = new JSObject();
        result.put("started", started);
        result.put("reason", reason);
        call.resolve(result);
    }

    /**
     * The person's decision on the background-location disclosure. Declining
     * also stops any sharing that was running.
     */
    @PluginMethod
    public void setLocationDisclosure(PluginCall call) {
        // Unlike the countdown and spoken switches, a missing "accepted" defaults to false, which
        // counts as declining and stops sharing.
        boolean accepted = Boolean.TRUE.equals(call.getBoolean("accepted", false));
        Prefs.setLocationDisclosureAccepted(getContext(), accepted);
        if (!accepted) {
            PositionService.stop(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void stopPositionSharing(PluginCall call) {
        // Called regardless of whether sharing is running, and always resolves.
        PositionService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearCountdown(PluginCall call) {
        // Removes the countdown notification without changing the stored switch, so a later
        // showCountdown can show it again.
        CountdownNotification.clear(getContext());
        call.resolve();
    }

    /** Turning the countdown off also removes one that is showing. */
    @PluginMethod
    public void setCountdownEnabled(PluginCall call) {
        // A missing "enabled" counts as true. Only turning it off has the side effect of clearing
        // a notification already showing.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        Prefs.setCountdownEnabled(getContext(), enabled);
        if (!enabled) {
            CountdownNotification.clear(getContext());
        }
        call.resolve();
    }

    // ---------------------------------------------------------------------
    // Location: whether the SWITCH is on (system setting, not permission),
    // and a way to turn it on.
    // ---------------------------------------------------------------------

    /** The system “location” switch — this is not the app's permission. */
    private boolean locationSwitchOn() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(
            Context.LOCATION_SERVICE
        );
        // The compat helper answers for all Android versions; a missing LocationManager reports
        // the switch as off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /** Whether the network location provider is on. */
    private boolean locationNetworkOn() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(
            Context.LOCATION_SERVICE
        );
        // Checked separately because the network provider can be off while the main location
        // switch is on.
        return locationManager != null &&
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The app's own permission: fine or coarse location granted. */
    private boolean appMayUseLocation() {
        Context context = getContext();
        // Either permission is enough; an approximate (coarse) grant alone counts as allowed.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the activity to offer turning the location switch on. Resolves with
     * whether the switch ended up on, how, and whether the app's own
     * permission is granted.
     */
    @PluginMethod
    public void requestLocationOn(PluginCall call) {
        // offerLocationOn exists only on MainActivity. Any other activity, or none at all
        // (instanceof is false for null), is rejected.
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Not available.", "FAILED");
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        // The offer is started on the UI thread. The call is answered from the activity's
        // callback, and appAllowed is read at that moment, after any change the user made.
        activity.runOnUiThread(
            () -> activity.offerLocationOn((on, via) -> {
                JSObject result = new JSObject();
                result.put("on", on);
                result.put("via", via);
                result.put("appAllowed", appMayUseLocation());
                call.resolve(result);
            })
        );
    }

    // ---------------------------------------------------------------------
    // Warnings, scheduled as alarms so they fire even when the app is not
    // running.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void scheduleWarnings(PluginCall call) {
        Context context = getContext();
        long now = System.currentTimeMillis();
        // A missing locale defaults to "en" before PayloadRules cleans it.
        String locale = PayloadRules.safeLocale(call.getString("locale", "en"));

        List<WarningRules.Item> items = new ArrayList<>();
        JSArray raw = call.getArray("items");
        if (raw != null) {
            // The cap counts accepted items, not raw entries, so refused entries do not use up a
            // place; scanning continues until MAX_ITEMS are accepted or the array ends.
            for (int i = 0; i < raw.length() && items.size() < WarningRules.MAX_ITEMS; i++) {
                try {
                    JSONObject o = raw.getJSONObject(i);
                    WarningRules.Item item = WarningRules.accept(
                        o.optString("key", null),
                        o.optLong("atMs", 0),
                        o.optString("body", null),
                        o.isNull("lateBody") ? null : o.optString("lateBody", null),
                        o.optString("tag", null),
                        o.optBoolean("critical", false),
                        now
                    );
                    // accept returns null for an entry it refuses, and that entry is simply
                    // skipped.
                    if (item != null) items.add(item);
                } catch (JSONException ignored) {
                    // One malformed warning is dropped; the rest are still scheduled.
                }
            }
        }

        // WarningAlarms.schedule first cancels every regular slot, then fills slots 0, 1, 2… in
        // list order and returns how many it set. An empty list therefore just clears all
        // warnings.
        int scheduled = WarningAlarms.schedule(context, items, locale);
        JSObject result = new JSObject();
        result.put("scheduled", scheduled);
        // Reported so the page knows whether the alarms will fire on time or may be delayed by the
        // system.
        result.put("exact", WarningAlarms.canScheduleExact(context));
        call.resolve(result);
    }

    /** The whole block ended or changed — nothing stale may ring. */
    @PluginMethod
    public void clearWarnings(PluginCall call) {
        // Cancels only the regular slots from 0 up to MAX_ITEMS; a pending test warning in its own
        // slot is left alone.
        WarningAlarms.cancelAll(getContext());
        call.resolve();
    }

    // ---------------------------------------------------------------------
    // “Test warning” — rings once a few seconds from now through the same
    // alarm path as real warnings.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void testWarning(PluginCall call) {
        long now = System.currentTimeMillis();
        // Three to sixty seconds: long enough to pocket the phone, short enough
        // not to wait for.
        int delaySec = Math.max(3, Math.min(60, call.getInt("seconds", 12)));
        // Goes through the same acceptance rules as real warnings, with the test key, no late
        // body, the tag "test" and not critical; if accept refuses it, the call is rejected with
        // NO_TEXT.
        WarningRules.Item item = WarningRules.accept(
            WarningReceiver.TEST_KEY,
            now + delaySec * 1000L,
            call.getString("body"),
            null,
            "test",
            false,
            now
        );
        if (item == null) {
            call.reject("Nothing to say.", "NO_TEXT");
            return;
        }
        // The test rides its own slot, so real warnings stay scheduled; a second test before the
        // first fires reuses that slot and replaces it.
        WarningAlarms.scheduleTest(
            getContext(),
            item,
            PayloadRules.safeLocale(call.getString("locale", "en"))
        );

        JSObject result = new JSObject();
        result.put("inSeconds", delaySec);
        result.put("exact", WarningAlarms.canScheduleExact(getContext()));
        call.resolve(result);
    }

    /**
     * Opens the “alarms & reminders” screen of this app where Android offers one
     * (Android 12+), otherwise the app's details screen.
     */
    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        Context context = getContext();
        Intent intent;
        // From Android 12 (S) the app's own "alarms & reminders" screen exists; earlier releases
        // use the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName())
            );
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())
            );
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the settings screen cannot be started, a RuntimeException here leads to the app
        // details screen instead. The call resolves either way.
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // Fall back to the app's own details screen.
            context.startActivity(
                new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }
        call.resolve();
    }

    // ---------------------------------------------------------------------
    // A haptic tap on the WebView, and a report of whether one was performed.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void hapticTap(PluginCall call) {
        // The bridge itself may be null, so it is checked before getWebView is called.
        View webView = getBridge() == null
            ? null
            : getBridge().getWebView();
        // With no view or activity, the page gets performed false instead of a rejection.
        if (webView == null || getActivity() == null) {
            JSObject none = new JSObject();
            none.put("performed", false);
            call.resolve(none);
            return;
        }
        getActivity().runOnUiThread(() -> {
            boolean performed = false;
            try {
                // CONFIRM exists from Android 11 (R); older releases use VIRTUAL_KEY.
                // performHapticFeedback returns false when no feedback was given, and a thrown
                // exception also reports false.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticFeedbackConstants.CONFIRM
                    : HapticFeedbackConstants.VIRTUAL_KEY;
                performed = webView.performHapticFeedback(type);
            } catch (RuntimeException ignored) {
            }
            JSObject result = new JSObject();
            result.put("performed", performed);
            call.resolve(result);
        });
    }

    // ---------------------------------------------------------------------
    // Speaks a short phrase out loud through the phone's text-to-speech, on a
    // background thread, and reports the outcome.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void speak(PluginCall call) {
        // The text is limited to 200 characters by cleanText. A null result, meaning nothing
        // usable, is rejected before any thread starts.
        String phrase = PayloadRules.cleanText(call.getString("text"), 200);
        String locale = PayloadRules.safeLocale(call.getString("locale", "en"));
        if (phrase == null) {
            call.reject("Nothing to say.", "NO_TEXT");
            return;
        }
        Context context = getContext();
        // speakBlocking waits for speech to finish, so it runs on its own thread; the page
        // receives the result's enum name as text.
        new Thread(
            () -> {
                SpeechAnnouncer.Result result = SpeechAnnouncer.speakBlocking(
                    context,
                    phrase,
                    locale
                );
                JSObject resolved = new JSObject();
                resolved.put("result", result.name());
                call.resolve(resolved);
            },
            "solnorix-speak"
        )
            .start();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // When no activity handles the battery-optimization list, the app details screen is opened
        // instead.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        Context context = getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE
        );
        // If the phone's switch is already on, the remaining obstacle is the app's own permission,
        // so the app details screen opens; otherwise the phone's location settings open. "opened"
        // tells the page which one, APP or PHONE.
        boolean phoneSwitchOn =
            locationManager != null &&
            LocationManagerCompat.isLocationEnabled(locationManager);
        Intent intent = phoneSwitchOn
            ? new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())
            )
            : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        JSObject result = new JSObject();
        result.put("opened", phoneSwitchOn ? "APP" : "PHONE");
        call.resolve(result);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Opens the app's own notification settings, identified by its package name in
        // EXTRA_APP_PACKAGE.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }
}
