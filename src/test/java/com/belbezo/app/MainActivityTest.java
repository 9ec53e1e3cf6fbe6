/*
 * Robolectric tests that start MainActivity through the package's own launch intent and inspect
 * the bridge's WebView through its shadow. Every test goes through launch(), which registers a
 * WebView package and then runs the activity lifecycle up to resume. The checks cover the loaded
 * URL, the cache mode and scaling settings, and a cache clear keyed to the version code stored in
 * SharedPreferences.
 */
package com.belbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts what the launcher starts, on a device with a WebView package (the host's part). */
    private ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The intent is resolved from the manifest, so the assertion fails if the launcher entry
        // stops pointing at MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible in that order, so tests see
        // the WebView after all startup work.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchLoadsTheBundledWebApp() throws Exception {
        MainActivity activity = launch().get();
        // The bundled app is expected to be served from this localhost origin, and index.html must
        // exist under assets/public for it to load.
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getAssets().list("public")).contains("index.html"));
    }

    @Test
    public void debuggableBuildLoadsFreshWebAssets() {
        WebView webView = launch().get().getBridge().getWebView();
        // Comparing against a fresh WebView's default means a non-debuggable launch leaves the
        // cache mode untouched.
        assertEquals(new WebView(app).getSettings().getCacheMode(), webView.getSettings().getCacheMode());
        assertFalse(shadowOf(webView).wasClearHistoryCalled());

        // This build is recorded now, so only the debuggable branch clears the cache below.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        webView = launch().get().getBridge().getWebView();
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void webViewScalingFix() {
        // Wide viewport on, overview mode off and text zoom fixed at 100 percent keep the page at
        // its own scale, ignoring system font scaling.
        WebSettings settings = launch().get().getBridge().getWebView().getSettings();
        assertTrue(settings.getUseWideViewPort());
        assertFalse(settings.getLoadWithOverviewMode());
        assertEquals(100, settings.getTextZoom());
    }

    @Test
    public void newVersionCodeClearsTheCacheOnce() throws Exception {
        // The preferences file name and key must match what the activity writes, or the
        // once-per-build check cannot be observed.
        SharedPreferences prefs = app.getSharedPreferences("alviora_webview", Context.MODE_PRIVATE);
        int build = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        ActivityController<MainActivity> controller = launch();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        assertTrue(webView.wasClearCacheCalled());
        assertEquals(1, webView.getReloadInvocations());
        assertEquals(build, prefs.getInt("cleared_asset_build", 0));
        // Pausing and resuming must not reload again, because the stored build already equals the
        // current one.
        controller.pause().resume();
        assertEquals(1, webView.getReloadInvocations());

        // A downgrade: the stored build is above the current one.
        prefs.edit().putInt("cleared_asset_build", build + 1).apply();
        // With build 1, the stored value is 2; since it is not below the current build, no clear
        // happens and 2 stays stored.
        webView = shadowOf(launch().get().getBridge().getWebView());
        assertFalse(webView.wasClearCacheCalled());
        assertEquals(build + 1, prefs.getInt("cleared_asset_build", 0));
    }
}
