/*
 * Capacitor activity that tunes the bridge's WebView. On create it fits content inside the system
 * bars, turns off caching in debuggable builds and sets viewport and text scaling. On each resume
 * it clears the cache and reloads once per new version code, which it records in private
 * preferences. Every WebView step returns early when the bridge or its WebView is missing and
 * swallows exceptions.
 */
package com.belbezo.app;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String PREFS = "alviora_webview";
    private static final String KEY_CLEARED_ASSET_BUILD = "cleared_asset_build";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers run after super.onCreate so they can reach the bridge's WebView.
        super.onCreate(savedInstanceState);
        // Passing true lays content out inside the status and navigation bars rather than edge to
        // edge.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        forceFreshWebAssetsInDebug();
        applyAndroidWebViewScalingFix();
    }

    /** Drops the WebView cache once for each new app version code. */
    @Override
    public void onResume() {
        super.onResume();
        maybeClearWebViewCacheForNewNativeVersion();
    }

    private void maybeClearWebViewCacheForNewNativeVersion() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // A default of 0 makes the first run clear. For example, stored 0 and versionCode 5
            // clears and stores 5, and the next resume sees 5 >= 5 and returns. A downgrade
            // (stored 7, current 5) never clears.
            int lastClearedBuild = prefs.getInt(KEY_CLEARED_ASSET_BUILD, 0);
            final int currentBuild;
            try {
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentBuild = pkgInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            if (lastClearedBuild >= currentBuild) {
                return;
            }
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) {
                return;
            }
            // The marker is saved before clearing, so if clearCache or reload throws, the clear is
            // not retried on later resumes.
            prefs.edit().putInt(KEY_CLEARED_ASSET_BUILD, currentBuild).apply();
            // true also deletes the on-disk cache files, not only memory.
            wv.clearCache(true);
            wv.reload();
        } catch (Exception ignored) {
        }
    }

    /** Uses a wide viewport without overview zoom and keeps text at 100%. */
    private void applyAndroidWebViewScalingFix() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) {
                return;
            }
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(false);
            // Fixing text zoom at 100 ignores the system font-size setting.
            settings.setTextZoom(100);
            // A scale of 0 leaves the initial scale to the WebView's default.
            webView.setInitialScale(0);
        } catch (Exception ignored) {
        }
    }

    /** In debuggable builds, disables WebView caching and clears cached assets and history. */
    private void forceFreshWebAssetsInDebug() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) {
                return;
            }
            // LOAD_NO_CACHE fetches every resource from the network and never uses the cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearCache(true);
            webView.clearHistory();
        } catch (Exception ignored) {}
    }
}
