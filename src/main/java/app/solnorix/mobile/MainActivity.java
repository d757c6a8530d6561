/*
 * Hosts the app's web pages in a Capacitor bridge and adds native behaviour around them. Page
 * downloads go to the system DownloadManager, the back key first asks the page whether it will
 * handle it, and notification taps open a checked path on SITE. It also runs a one-at-a-time offer
 * to turn device location on, reporting through LocationOfferListener. WebView cookies are flushed
 * every 30 seconds while resumed and again on pause and stop.
 */
package app.solnorix.mobile;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private static final String SITE = "https://fleet.example";

    static final String EXTRA_PATH = "solnorix_path";

    /**
     * Returns true only when the page defines window.__solnoRixBack and that function returns
     * true; a thrown error yields false, so a broken page handler still lets the native back step
     * happen.
     */
    private static final String ASK_PAGE_TO_CLOSE =
            "(function(){try{return typeof window.__solnoRixBack==='function'"
                    + "&&window.__solnoRixBack()===true;}catch(e){return false;}})()";

    /**
     * How long askPageThenGoBack waits for the page before acting as if it declined.
     */
    private static final long BACK_ANSWER_WAIT_MS = 400;

    private static final long COOKIE_FLUSH_EVERY_MS = 30_000;

    private final Handler cookieHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run flushes and posts itself again 30 seconds later, so one post starts a chain that
     * lasts until onPause removes it.
     */
    private final Runnable cookieFlush = new Runnable() {
        @Override
        public void run() {
            flushCookies();
            cookieHandler.postDelayed(this, COOKIE_FLUSH_EVERY_MS);
        }
    };

    /**
     * Top-level screens: back from these sends the app to the background instead of stepping back
     * in WebView history. They are compared after isHome strips trailing slashes.
     */
    private static final Set<String> HOME_PATHS = new HashSet<>(Arrays.asList(
            "", "/", "/login", "/dashboard", "/map", "/history", "/manager", "/admin"
    ));

    /**
     * The result of this launcher is not read; finishLocationOffer checks the real location state
     * instead.
     */
    private ActivityResultLauncher<IntentSenderRequest> locationBox;
    /**
     * Listener of the offer in progress, or null when none is open; while it is set, further
     * offers answer BUSY.
     */
    private LocationOfferListener locationListener;

    /**
     * nowOn is whether location is enabled at that moment; how is one of ALREADY_ON, BUSY, DIALOG
     * or SETTINGS.
     */
    interface LocationOfferListener {
        void onResult(boolean nowOn, String how);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because that call builds the Capacitor
        // bridge that loads them.
        registerPlugin(SolnoRixNativePlugin.class);
        super.onCreate(savedInstanceState);

        AppNotifications.ensureChannel(this);
        CountdownNotification.ensureChannel(this);

        // Registered in onCreate because activity result launchers cannot be registered once the
        // activity has started.
        locationBox = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                res -> finishLocationOffer("DIALOG")
        );

        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        if (webView != null) {
            webView.setDownloadListener(
                    (url, userAgent, contentDisposition, mimeType, contentLength) ->
                            startDownload(url, userAgent, contentDisposition, mimeType));
        }

        int barsColor = Prefs.barsColor(this);
        if (barsColor != 0) {
            BarsStyle.apply(this, webView, barsColor);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                askPageThenGoBack();
            }
        });

        openPageFromNotification(getIntent());
    }

    /**
     * Copies the page's cookie and user agent onto the request, so the download uses the same
     * session as the WebView. On Android versions before 10 it only shows a message. Any runtime
     * error while building or enqueuing the request shows a failure message instead of crashing.
     */
    private void startDownload(String url, String userAgent, String disposition, String mime) {
        if (!DownloadRules.isAllowedDownloadUrl(url)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(this, R.string.download_needs_newer_android, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String name = DownloadRules.safeFileName(
                    URLUtil.guessFileName(url, disposition, mime), "solnorix_file");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setMimeType(DownloadRules.safeMime(mime));
            request.setTitle(name);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(request);
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException ignored) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Races the page's answer against a 400 ms timer, and the AtomicBoolean lets only the first of
     * the two act. An answer of "true" means the page handled back itself, so nothing more
     * happens. Any other answer, or none in time, falls back to goBackOrLeave. Example: an answer
     * arriving after 600 ms is ignored because the timer has already acted.
     */
    private void askPageThenGoBack() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) {
            goBackOrLeave(null);
            return;
        }
        AtomicBoolean answered = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable giveUp = () -> {
            if (answered.compareAndSet(false, true)) {
                goBackOrLeave(webView);
            }
        };
        handler.postDelayed(giveUp, BACK_ANSWER_WAIT_MS);
        webView.evaluateJavascript(ASK_PAGE_TO_CLOSE, value -> {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(giveUp);
            if (!"true".equals(value)) {
                goBackOrLeave(webView);
            }
        });
    }

    /**
     * Steps back only when there is history and the current page is not a home path. Otherwise the
     * task moves to the background, so the activity stays alive rather than finishing.
     */
    private void goBackOrLeave(WebView webView) {
        if (webView != null && webView.canGoBack() && !isHome(webView.getUrl())) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    private boolean isLocationOn() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    private boolean isNetworkLocationOn() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Answers at once when both location and the network provider are on, or with BUSY while
     * another offer is open. Otherwise the Play services settings check decides the path. Success
     * finishes as ALREADY_ON. A resolvable failure shows the system dialog, which finishes as
     * DIALOG when it closes. Any other failure or exception opens the settings screen.
     */
    void offerLocationOn(LocationOfferListener listener) {
        if (isLocationOn() && isNetworkLocationOn()) {
            listener.onResult(true, "ALREADY_ON");
            return;
        }
        if (locationListener != null) {
            listener.onResult(false, "BUSY");
            return;
        }
        locationListener = listener;
        try {
            LocationRequest request = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 10_000).build();
            LocationSettingsRequest settings = new LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .setAlwaysShow(true)
                    .build();
            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(settings)
                    .addOnSuccessListener(response -> finishLocationOffer("ALREADY_ON"))
                    .addOnFailureListener(error -> {
                        if (error instanceof ResolvableApiException) {
                            try {
                                locationBox.launch(
                                        new IntentSenderRequest.Builder(
                                                ((ResolvableApiException) error).getResolution())
                                                .build());
                                return;
                            } catch (RuntimeException ignored) {
                                // fall through to the settings screen
                            }
                        }
                        openLocationSettingsInstead();
                    });
        } catch (RuntimeException ignored) {
            openLocationSettingsInstead();
        }
    }

    private void openLocationSettingsInstead() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // nothing to open on this device
        }
        // Finishes at once, so the state reported is the one when the settings screen opens, not
        // after the user returns.
        finishLocationOffer("SETTINGS");
    }

    /**
     * The field is cleared before the listener is called, so the listener may start a new offer,
     * and a second finish for the same offer does nothing.
     */
    private void finishLocationOffer(String how) {
        LocationOfferListener listener = locationListener;
        locationListener = null;
        if (listener != null) {
            listener.onResult(isLocationOn(), how);
        }
    }

    /**
     * Writes the WebView cookie store to persistent storage, so a session cookie survives the
     * process being killed.
     */
    private static void flushCookies() {
        try {
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
            // No chance to flush now; the next use retries.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps only one flush chain even if onResume runs twice without onPause.
        cookieHandler.removeCallbacks(cookieFlush);
        cookieHandler.postDelayed(cookieFlush, COOKIE_FLUSH_EVERY_MS);
    }

    @Override
    public void onPause() {
        cookieHandler.removeCallbacks(cookieFlush);
        flushCookies();
        super.onPause();
    }

    @Override
    public void onStop() {
        flushCookies();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPageFromNotification(intent);
    }

    /**
     * PayloadRules.safePath makes the text appended to SITE start with a single slash followed
     * only by letters, digits, slashes, underscores or hyphens. For example, "//other.host/x"
     * becomes /dashboard. The extra is removed so the same intent does not load the page a second
     * time.
     */
    private void openPageFromNotification(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PATH)) return;
        String path = PayloadRules.safePath(intent.getStringExtra(EXTRA_PATH));
        intent.removeExtra(EXTRA_PATH);
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
            webView.loadUrl(SITE + path);
        }
    }

    /**
     * A missing URL or path counts as home. Trailing slashes are stripped but a lone "/" is kept,
     * so "/map//" matches /map.
     */
    private static boolean isHome(String url) {
        if (url == null) {
            return true;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return true;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return HOME_PATHS.contains(path);
    }
}
