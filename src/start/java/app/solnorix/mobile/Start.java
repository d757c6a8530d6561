/*
 * The start: runs the app under Robolectric as a phone runs it from its launcher icon, and plays
 * only the phone, the site and the server around it. It reads a file of JSON lines, each one outside
 * event, and after each prints the reply the page got and what the phone then shows.
 *
 *   {"call":"<method>","options":{...}}  the site calls SolnoRixNative through androidBridge
 *   {"push":{...data...}}                a push arrives at SolnoRixMessagingService
 *   {"wait":<ms>}                        time passes: clocks move, alarms fire, loopers run
 *   {"fix":{"lat":..,"lng":..,"speed":..,"bearing":..,"accuracy":..}}  the device reports a location
 *   {"tap":"latest"}                     the latest notification is tapped
 *   {"back":"true"|"false"|null}         the back key, with the page's answer (null: none in time)
 *   {"download":{"url":..,"mime":..,"disposition":..}}  the page starts a download
 *   {"device":{"permissions":[..],"locationOn":..,"networkOn":..,"notifications":..,
 *              "voices":[..],"cookie":".."}}  the phone's state
 *
 * As a phone does, it starts and stops the services the app asks for, delivers the intents of
 * notifications and screens, answers permission requests with what the device grants, closes the
 * settings screens that open for a result, and its speech engine starts, speaks the voices it has and
 * finishes each utterance. Its WebView keeps each page it loads in its history, as a phone's does, so
 * the back key can step back to it. The tests drive the app through the same methods.
 */
package app.solnorix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.MessageHandler;

import fleet.PositionEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PhoneWebView.class)
public class Start {
    /** How long nothing may happen before the phone counts as settled. */
    private static final long QUIET_MS = 60;
    private static final long SETTLE_LIMIT_MS = 60_000;
    private static final int DOWNLOAD_SLOTS = 100;
    /** The phone's clock at the start, 2030-01-01T08:00:00Z, so that a run can be repeated. */
    private static final long CLOCK_AT_START = 1_893_484_800_000L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int lastStartId;
    private int lastCallbackId;

    private final List<String> shown = new ArrayList<>();
    private final List<String> pageScripts = new ArrayList<>();
    private final Map<String, StatusBarNotification> notifications = new LinkedHashMap<>();
    private StatusBarNotification latestNotification;
    private final Map<String, String> alarms = new LinkedHashMap<>();
    private final Map<Uri, ByteArrayOutputStream> downloadsFolder = new HashMap<>();
    private TextToSpeech engine;
    private int utterancesDone;
    private ShadowActivity.IntentSenderRequest screenForResult;
    private ShadowActivity.PermissionsRequest permissionRequest;
    private String url;
    private String bars;
    private int backSteps;
    private boolean inBackground;
    private int toasts;
    private int downloads;
    private int savedFiles;

    public static void main(String[] args) {
        System.setProperty("solnorix.events", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("> start");
        boot();
        print(report());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("solnorix.events")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            print(event(new JSONObject(line)));
        }
    }

    private static void print(List<String> results) {
        for (String result : results) {
            System.out.println("  " + result);
        }
    }

    /** One event of the file; returns what it brought. */
    private List<String> event(JSONObject event) throws Exception {
        List<String> results = new ArrayList<>();
        if (event.has("call")) {
            JSONObject reply = call(event.getString("call"), event.optJSONObject("options"));
            results.add(reply == null ? "no reply yet" : reply.optBoolean("success")
                    ? "resolved " + reply.optString("data") : "rejected " + reply.opt("error"));
        } else if (event.has("push")) {
            push(event.getJSONObject("push"));
        } else if (event.has("wait")) {
            pass(event.getLong("wait"));
        } else if (event.has("fix")) {
            fix(event.getJSONObject("fix"));
        } else if (event.has("tap")) {
            tapLatest();
        } else if (event.has("back")) {
            back(event.isNull("back") ? null : event.getString("back"));
        } else if (event.has("download")) {
            JSONObject download = event.getJSONObject("download");
            download(download.getString("url"), download.optString("mime", null),
                    download.optString("disposition", null));
        } else if (event.has("device")) {
            device(event.getJSONObject("device"));
        } else {
            results.add("unknown event");
        }
        results.addAll(report());
        return results;
    }

    // ---------------------------------------------------------------------
    // The events.
    // ---------------------------------------------------------------------

    /**
     * The phone as it comes: its clock at CLOCK_AT_START, a WebView, a speech engine with an English
     * voice; then the app launched.
     */
    public void boot() throws Exception {
        SystemClock.setCurrentTimeMillis(CLOCK_AT_START);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        resolver.setNextDatabaseIdForInserts(1);
        for (int id = 1; id <= DOWNLOAD_SLOTS; id++) {
            Uri file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
            resolver.registerOutputStreamSupplier(file,
                    () -> downloadsFolder.computeIfAbsent(file, f -> new ByteArrayOutputStream()));
        }
        PositionEndpoint.start();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        settle();
    }

    /** The page calls the plugin; returns the reply it got, or null when none came. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", "SolnoRixNative")
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        settle();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : pageScripts) {
            if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
        }
        return null;
    }

    /** A push reaches the app's messaging service, its data as the intent's extras. */
    public void push(JSONObject data) throws Exception {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(app(), SolnoRixMessagingService.class);
        for (String key : names(data)) {
            push.putExtra(key, data.getString(key));
        }
        app().startService(push);
        settle();
    }

    /** Time passes in steps of a second, so alarms fire and services run in their order. */
    public void pass(long millis) throws Exception {
        for (long left = millis; left > 0; left -= 1_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1_000, left)));
            settle();
        }
    }

    public void fix(JSONObject fix) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix.getDouble("lat"));
        location.setLongitude(fix.getDouble("lng"));
        if (fix.has("speed")) location.setSpeed((float) fix.getDouble("speed"));
        if (fix.has("bearing")) location.setBearing((float) fix.getDouble("bearing"));
        if (fix.has("accuracy")) location.setAccuracy((float) fix.getDouble("accuracy"));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        settle();
    }

    /** Taps the notification posted last; the phone removes it when it cancels itself on a tap. */
    public void tapLatest() throws Exception {
        if (latestNotification == null) {
            shown.add("no notification to tap");
            return;
        }
        Notification notification = latestNotification.getNotification();
        if (notification.contentIntent != null) {
            notification.contentIntent.send();
        }
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(latestNotification.getTag(), latestNotification.getId());
        }
        settle();
    }

    /** The back key; the page answers the app's question, or does not answer in time. */
    public void back(String pageAnswer) throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        if (pageAnswer != null) {
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
            settle();
        } else {
            pass(1_000);
        }
    }

    public void download(String url, String mime, String disposition) throws Exception {
        shadowOf(webView).getDownloadListener().onDownloadStart(url,
                webView.getSettings().getUserAgentString(), disposition, mime, 0);
        settle();
    }

    public void device(JSONObject device) throws Exception {
        JSONArray permissions = device.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            shadowOf(app()).grantPermissions("android.permission." + permissions.getString(i));
        }
        if (device.has("locationOn")) {
            shadowOf(locationManager()).setLocationEnabled(device.getBoolean("locationOn"));
        }
        if (device.has("networkOn")) {
            shadowOf(locationManager()).setProviderEnabled(
                    LocationManager.NETWORK_PROVIDER, device.getBoolean("networkOn"));
        }
        if (device.has("notifications")) {
            shadowOf(notificationManager()).setNotificationsEnabled(device.getBoolean("notifications"));
        }
        JSONArray voices = device.optJSONArray("voices");
        for (int i = 0; voices != null && i < voices.length(); i++) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(voices.getString(i)));
        }
        if (device.has("cookie")) {
            CookieManager.getInstance().setCookie(PositionRules.SITE, device.getString("cookie"));
        }
        settle();
    }

    /** The phone is switched off: the app's services and its screen end. */
    public void powerOff() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        controller.pause().stop().destroy();
    }

    // ---------------------------------------------------------------------
    // The phone's part, run until nothing moves any more.
    // ---------------------------------------------------------------------

    public void settle() throws Exception {
        long limit = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long quietSince = System.nanoTime();
        while (System.currentTimeMillis() < limit) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && (pageScripts.isEmpty()
                    || script != pageScripts.get(pageScripts.size() - 1))) {
                pageScripts.add(script);
            }
            boolean moved = runServices() | openScreens() | answerPermissions() | runSpeechEngine();
            if (moved || appThreadsBusy()) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > QUIET_MS * 1_000_000) {
                return;
            }
            Thread.sleep(5);
        }
        shown.add("still busy after " + SETTLE_LIMIT_MS / 1_000 + " s");
    }

    /**
     * True while a thread other than this one runs the app's code; the runner's thread, which waits
     * for this one, does not count.
     */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("org.junit.")) {
                    app = false;
                    break;
                }
                app |= frame.getClassName().startsWith("app.solnorix.mobile.");
            }
            if (app) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() throws InterruptedException {
        boolean moved = false;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, started).create();
                services.put(type, service);
                shown.add("service started: " + type.getSimpleName());
            }
            service.withIntent(started).startCommand(0, ++lastStartId);
            moved = true;
        }
        Intent stopped;
        while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
            for (Class<?> type : services.keySet()) {
                if (type.getName().equals(stopped.getComponent().getClassName())) {
                    services.get(type).get().stopSelf();
                }
            }
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                services.remove(type).destroy();
                shown.add("service stopped: " + type.getSimpleName());
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Screens the app opens. The app's own activity takes its intents in onNewIntent; a screen
     * opened for a result is closed again at once, as a settings screen returns nothing.
     */
    private boolean openScreens() throws Exception {
        boolean moved = false;
        ShadowActivity.IntentSenderRequest forResult = shadowOf(activity).getLastIntentSenderRequest();
        if (forResult != null && forResult != screenForResult) {
            screenForResult = forResult;
            shadowOf(activity).callOnActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
            moved = true;
        }
        Intent screen;
        while ((screen = shadowOf(app()).getNextStartedActivity()) != null) {
            if (screen.getComponent() != null
                    && screen.getComponent().getClassName().equals(MainActivity.class.getName())) {
                shown.add("app brought forward");
                controller.newIntent(screen);
            } else {
                shown.add("screen opened: " + screen.getAction()
                        + (screen.getData() == null ? "" : " " + screen.getData()));
            }
            moved = true;
        }
        return moved;
    }

    /** A permission dialog is answered with what the device grants. */
    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == permissionRequest) return false;
        permissionRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app().checkSelfPermission(request.requestedPermissions[i]);
            shown.add("permission asked: " + request.requestedPermissions[i]
                    + (results[i] == PackageManager.PERMISSION_GRANTED ? " (granted)" : " (denied)"));
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * The speech engine starts when the app asks for one. It finishes each utterance by itself
     * (Robolectric's engine does), so what it spoke is read before a newer engine is looked at.
     */
    private boolean runSpeechEngine() {
        boolean moved = false;
        if (engine != null) {
            List<String> spoken = shadowOf(engine).getSpokenTextList();
            while (utterancesDone < spoken.size()) {
                shown.add("spoken (" + shadowOf(engine).getCurrentLanguage().toLanguageTag() + "): "
                        + spoken.get(utterancesDone++));
                moved = true;
            }
        }
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && last != engine && !shadowOf(last).isShutdown()) {
            engine = last;
            utterancesDone = 0;
            shadowOf(last).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            moved = true;
        }
        return moved;
    }

    // ---------------------------------------------------------------------
    // What the phone shows, since the last report.
    // ---------------------------------------------------------------------

    public List<String> report() throws Exception {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        reportNotifications(lines);
        reportAlarms(lines);

        String nowUrl = webView.getUrl();
        if (shadowOf(webView).getGoBackInvocations() > backSteps) {
            lines.add("page: stepped back to " + nowUrl);
        } else if (nowUrl != null && !nowUrl.equals(url)) {
            lines.add("page: " + nowUrl);
        }
        url = nowUrl;
        backSteps = shadowOf(webView).getGoBackInvocations();
        if (shadowOf(activity).isTaskMovedToBack() && !inBackground) lines.add("app moved to the background");
        inBackground = shadowOf(activity).isTaskMovedToBack();

        Window window = activity.getWindow();
        String nowBars = String.format("bars: status #%06X, navigation #%06X, %s icons",
                window.getStatusBarColor() & 0xFFFFFF, window.getNavigationBarColor() & 0xFFFFFF,
                WindowCompat.getInsetsController(window, window.getDecorView())
                        .isAppearanceLightStatusBars() ? "dark" : "light");
        if (!nowBars.equals(bars)) lines.add(nowBars);
        bars = nowBars;

        if (ShadowToast.shownToastCount() > toasts) lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();

        ShadowDownloadManager manager = shadowOf(
                (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        while (downloads < manager.getRequestCount()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads++));
            lines.add("download enqueued: " + request.getUri() + " as " + request.getDestination()
                    + " (" + request.getMimeType() + ") headers " + request.getRequestHeaders());
        }

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app().getContentResolver()).getInsertStatements();
        while (savedFiles < inserts.size()) {
            ShadowContentResolver.InsertStatement insert = inserts.get(savedFiles++);
            byte[] bytes = savedFile(savedFiles);
            lines.add("saved to Downloads: " + insert.getContentValues().get(MediaStore.Downloads.DISPLAY_NAME)
                    + " (" + insert.getContentValues().get(MediaStore.Downloads.MIME_TYPE) + ", "
                    + (bytes == null ? 0 : bytes.length) + " bytes)");
        }
        return lines;
    }

    private void reportNotifications(List<String> lines) {
        Map<String, StatusBarNotification> now = new LinkedHashMap<>();
        for (StatusBarNotification each : notificationManager().getActiveNotifications()) {
            now.put(each.getTag() + "#" + each.getId(), each);
        }
        for (Map.Entry<String, StatusBarNotification> each : now.entrySet()) {
            StatusBarNotification before = notifications.get(each.getKey());
            if (before == null || before.getNotification() != each.getValue().getNotification()) {
                lines.add("notification posted: " + describe(each.getValue()));
                latestNotification = each.getValue();
            }
        }
        for (Map.Entry<String, StatusBarNotification> each : notifications.entrySet()) {
            if (!now.containsKey(each.getKey())) lines.add("notification removed: " + describe(each.getValue()));
        }
        notifications.clear();
        notifications.putAll(now);
    }

    private static String describe(StatusBarNotification shown) {
        Notification notification = shown.getNotification();
        String text = "channel " + notification.getChannelId() + ", tag " + shown.getTag()
                + ", title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
        if (notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)) {
            text += ", counts down to " + Instant.ofEpochMilli(notification.when);
        }
        return text;
    }

    private void reportAlarms(List<String> lines) {
        Map<String, String> now = new LinkedHashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                (AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            now.put(intent.getData() + "@" + alarm.triggerAtTime, intent.getData() + " \""
                    + intent.getStringExtra(WarningAlarms.EXTRA_BODY) + "\" in "
                    + (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1_000 + " s");
        }
        for (Map.Entry<String, String> each : now.entrySet()) {
            if (!alarms.containsKey(each.getKey())) lines.add("alarm set: " + each.getValue());
        }
        for (String key : alarms.keySet()) {
            if (!now.containsKey(key)) lines.add("alarm gone: " + key.substring(0, key.indexOf('@')));
        }
        alarms.clear();
        alarms.putAll(now);
    }

    /** The phone's WebView: each page it loads is a new entry of its history. */
    @Implements(WebView.class)
    public static class PhoneWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            pushEntryToHistory(url);
        }
    }

    // ---------------------------------------------------------------------

    public MainActivity activity() {
        return activity;
    }

    public WebView webView() {
        return webView;
    }

    /** The bytes saved in Downloads under the MediaStore entry of this number. */
    public byte[] savedFile(int entry) {
        ByteArrayOutputStream bytes = downloadsFolder.get(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, entry));
        return bytes == null ? null : bytes.toByteArray();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> names(JSONObject object) throws Exception {
        JSONArray names = object.names();
        List<String> list = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) list.add(names.getString(i));
        return list;
    }
}
