package app.solnorix.mobile;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Draws the status and navigation bars in the site's colour, with dark icons on a light colour and
 * light icons on a dark one. The WebView, when there is one, gets the same background, so nothing
 * of another colour shows under the bars while the page draws.
 */
final class BarsStyle {
    private BarsStyle() {
    }

    static void apply(Activity activity, WebView webView, int color) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        boolean light = PayloadRules.isLightColor(color);
        WindowInsetsControllerCompat icons =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (icons != null) {
            icons.setAppearanceLightStatusBars(light);
            icons.setAppearanceLightNavigationBars(light);
        }
        if (webView != null) {
            webView.setBackgroundColor(color);
        }
    }
}
