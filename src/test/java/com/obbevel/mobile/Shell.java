package com.obbevel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.shell.WindowInsetsListener;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the app does. No key here passes its signature gate, so work behind the
 * gate starts after it: the gate dialog closed, the root layout set up as onCreate does.
 */
final class Shell {
    static ActivityController<MainActivity> controller;

    static MainActivity behindGate(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.rootLayout = new LinearLayout(activity);
        activity.rootLayout.setOrientation(LinearLayout.VERTICAL);
        activity.rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        activity.setContentView(activity.rootLayout);
        // The five-minute throttle keeps the update check out of every test but the update tests.
        activity.getPreferences(0).edit().putLong("update_checked", System.currentTimeMillis()).commit();
        return activity;
    }

    static MainActivity behindGate() {
        return behindGate(null);
    }

    static MainActivity mainScreen() {
        MainActivity activity = behindGate();
        activity.showMainScreen("https://artisano.example/artisano/");
        return activity;
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The first view below root whose text is the given one, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A WebView request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
