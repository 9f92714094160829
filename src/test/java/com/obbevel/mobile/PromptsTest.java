/*
 * Tests MainChromeClient's geolocation prompt and file chooser against MainActivity. Each
 * geolocation answer is recorded as origin plus allow flag in answers, so a test compares the
 * whole sequence of answers. File chooser results arrive through a list-backed callback. The
 * activity keeps a pending geolocationCallback and fileChooserCallback, and both must be null once
 * they have been answered.
 */
package com.obbevel.mobile;

import static com.obbevel.mobile.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import app.shell.MainChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: geolocation prompts and the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * Answers accumulate in call order; JUnit builds a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);

    /**
     * Builds chooser params with the given mode and accept types; the other getters return false
     * or null.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void locationPromptAsksForThePermissionAndAnswersTheSite() {
        MainActivity activity = mainScreen();
        MainChromeClient chrome = new MainChromeClient(activity);
        // The positive button asks for location permission with request code 42, and a granted
        // result passed to onRequestPermissionsResult reaches the site as true.
        chrome.onGeolocationPermissionsShowPrompt("https://artisano.example/", callback);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("https://artisano.example/ true"), answers);

        // The negative button and a cancel both answer false, and the www origin is prompted just
        // like the bare host.
        chrome.onGeolocationPermissionsShowPrompt("https://www.artisano.example/", callback);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://artisano.example/", callback);
        // idle runs any work the cancel posted before the answers are read.
        dialog().cancel();
        idle();
        assertEquals(List.of("https://artisano.example/ true", "https://www.artisano.example/ false", "https://artisano.example/ false"), answers);
    }

    @Test
    public void locationIsRefusedAtOnceOffTheSite() {
        MainActivity activity = mainScreen();
        MainChromeClient chrome = new MainChromeClient(activity);
        // An off-site origin is refused at once; after the WebView moves to a foreign page, even
        // the site's origin is refused without a dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org/", callback);
        activity.webView.loadUrl("https://example.org/");
        chrome.onGeolocationPermissionsShowPrompt("https://artisano.example/", callback);
        assertEquals(List.of("https://example.org/ false", "https://artisano.example/ false"), answers);
        assertNull(activity.geolocationCallback);
        // dialog() still returns the gate Shell dismissed, so "not showing" shows that no prompt
        // replaced it.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void fileChooserOffersImagesAndPdfAndReturnsAtMostTenContentFiles() {
        MainActivity activity = mainScreen();
        List<Uri[]> picked = new ArrayList<>();
        // Comma-separated accept types are split and trimmed; only image types and PDF survive, in
        // order, so zip and html are dropped.
        new MainChromeClient(activity).onShowFileChooser(activity.webView, picked::add,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, application/zip", "application/pdf,text/html", "image/*"));
        Intent picker = started(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"image/png", "application/pdf", "image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Multiple mode must also allow several picks.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.png"));
        for (int i = 1; i < 14; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        Intent result = new Intent();
        result.setClipData(clip);
        // 41 is the chooser's request code; answering it must also clear the stored callback.
        activity.onActivityResult(41, Activity.RESULT_OK, result);
        assertEquals(9, picked.get(0).length);
        assertEquals("content://docs/9", picked.get(0)[8].toString());
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void fileChooserIsRefusedOffTheSiteAndWithoutAPicker() {
        MainActivity activity = mainScreen();
        List<Uri[]> picked = new ArrayList<>();
        // With activity checking on, starting the picker fails, so the chooser answers null and
        // shows a toast; on a foreign page it answers null at once, giving two null answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        new MainChromeClient(activity).onShowFileChooser(activity.webView, picked::add, chooser(0, "image/png"));
        assertEquals("Aucun sélecteur de fichiers disponible.", ShadowToast.getTextOfLatestToast());
        activity.webView.loadUrl("https://example.org/");
        new MainChromeClient(activity).onShowFileChooser(activity.webView, picked::add, chooser(0, "image/png"));
        assertEquals(2, picked.size());
        assertNull(picked.get(0));
        assertNull(picked.get(1));
        assertNull(activity.fileChooserCallback);
    }
}
