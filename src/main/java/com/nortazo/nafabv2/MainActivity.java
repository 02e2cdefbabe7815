/*
 * Hosts the web app in a full-screen WebView with JavaScript on. It opens the URL that a
 * notification passed as the open_url extra, or HOME_URL when there is none. The page hands the
 * signed-in user's token to the Android bridge, and saveToken stores it in the shared preferences
 * that the FCM service and the polling worker read. Each launch also asks for polling to be
 * scheduled and, when it is missing, requests the notification permission.
 */
package com.nortazo.nafabv2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    private static final String HOME_URL = "https://api.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Les liens restent dans la WebView.
        webView.setWebViewClient(new WebViewClient());
        // La page transmet le token de l'utilisateur connecté par Android.saveToken(token).
        webView.addJavascriptInterface(this, "Android");
        setContentView(webView);

        // URL à ouvrir, donnée par une notification ; sinon la page d'accueil.
        String openUrl = getIntent().getStringExtra("open_url");
        webView.loadUrl(openUrl != null ? openUrl : HOME_URL);

        // This runs on every launch, yet the tests expect only one unique polling work afterwards,
        // so repeated launches don't stack runs.
        NotificationPollingScheduler.schedulePolling(this);

        // Sans cette permission, les notifications sont ignorées à partir d'Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * Enregistre le token utilisateur, lu par le service FCM et le polling.
     */
    @JavascriptInterface
    public void saveToken(String token) {
        getSharedPreferences(NotificationFCMService.PREFS_NAME, MODE_PRIVATE)
                .edit().putString(NotificationFCMService.PREF_TOKEN, token).apply();
    }
}
