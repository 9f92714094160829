/*
 * Exercises the navigation helpers on a main screen built through Shell. openExternalLink maps
 * links to dialer, mail composer or browser intents, pins the app's own site links to a resolved
 * browser, and refuses everything else with a toast. MainWebViewClient keeps site pages in the
 * WebView, toggles FLAG_SECURE, shows the offline view and rebuilds a dead WebView.
 * MainChromeClient handles progress and gesture-opened popups, and DownloadStartListener asks
 * before own-site downloads. Results are read back through shadows: the next started intent, the
 * latest toast, the window flags and the views inside contentFrame.
 */
package com.obbevel.mobile;

import static com.obbevel.mobile.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.shell.DownloadStartListener;
import app.shell.MainChromeClient;
import app.shell.MainWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 10 and 13: external links, navigation policy, offline and errors, popups, downloads. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The refusal toast that every rejected URL in the allow-list test is compared against.
     */
    private static final String REFUSED = "Ce lien ne peut pas être ouvert dans Artisano.";

    @Test
    public void externalLinksOpenDialerComposerOrViewerAndPinOwnSiteLinksToABrowser() {
        MainActivity activity = mainScreen();
        // The scheme match ignores case: both tel: and TEL: open the dialer.
        activity.openExternalLink("tel:+221770000000");
        assertEquals(Intent.ACTION_DIAL, started(activity).getAction());
        activity.openExternalLink("TEL:+221770000000");
        assertEquals(Intent.ACTION_DIAL, started(activity).getAction());
        activity.openExternalLink("mailto:contact@artisano.example");
        assertEquals(Intent.ACTION_SENDTO, started(activity).getAction());
        // A foreign https link leaves as a browsable VIEW with no package, so the system chooses
        // the handler.
        activity.openExternalLink("https://example.org/guide");
        Intent view = started(activity);
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(view.getPackage());

        // Registers a browser for a generic browsable https VIEW, giving the activity a package to
        // pin its own site links to.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, browser);
        // Own-site links are pinned to that browser's package, and "Https" is recognised as the
        // same scheme.
        activity.openExternalLink("https://artisano.example/artisano/?view=about");
        assertEquals("org.example.browser", started(activity).getPackage());
        activity.openExternalLink("Https://artisano.example/artisano/?view=about");
        view = started(activity);
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("org.example.browser", view.getPackage());

        // With activity checking on, a start that resolves to nothing throws, so the link falls
        // back to the install-a-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openExternalLink("https://example.org/guide");
        assertEquals("Installez un navigateur ou une application compatible pour ouvrir ce lien.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinkAllowListRefusesEverythingElse() {
        MainActivity activity = mainScreen();
        // Refused inputs: http, user info, port 8443, an empty host, the short tel:12, a very long
        // tel number, intent: and javascript: schemes, a mailto with a 2048-character body, and
        // text that is not a URL.
        for (String url : new String[] {"http://example.org/", "https://user@example.org/", "https://example.org:8443/",
                "https:///nohost", "tel:12", "tel:+2217700000000000000000000", "intent://x#Intent;end", "javascript:alert(1)",
                "mailto:a@b.sn?body=" + "x".repeat(2048), "not a url"}) {
            // Clearing the last toast makes each iteration check its own refusal rather than one
            // left from the previous URL.
            ShadowToast.reset();
            activity.openExternalLink(url);
            assertEquals(url, REFUSED, ShadowToast.getTextOfLatestToast());
            // started() also takes the intent off the shadow's queue, so null means nothing was
            // launched for this URL.
            assertNull(url, started(activity));
        }
    }

    @Test
    public void siteUrlsStayInTheWebViewAndOthersLeave() {
        MainActivity activity = mainScreen();
        // The client is built directly, so its return values and side effects can be checked one
        // call at a time.
        MainWebViewClient client = new MainWebViewClient(activity, 0);
        // false keeps the www site page in the WebView; true for the foreign page means the client
        // consumed it and launched it outside.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.artisano.example/artisano/?view=search", true)));
        assertNull(started(activity));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/", true)));
        assertEquals("https://example.org/", started(activity).getDataString());

        // The finished page gets a script mentioning the soc-android-app marker; its callback
        // result "true" must hide both bars and "false" must show the tab bar again.
        client.onPageFinished(activity.webView, "https://artisano.example/artisano/");
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("soc-android-app"));
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, activity.topBar.getVisibility());
        assertEquals(View.GONE, activity.tabBar.getVisibility());
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());

        // A progress value of 40 is copied into the activity's progress bar.
        new MainChromeClient(activity).onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
    }

    @Test
    public void privateViewsAndForeignPagesAreKeptOutOfScreenshots() {
        MainActivity activity = mainScreen();
        MainWebViewClient client = new MainWebViewClient(activity, 0);
        // Each secure URL must leave FLAG_SECURE set: the personal view, any page with
        // tab=finance, the wp-admin and wp-login paths, and a foreign page.
        String[] secure = {"https://artisano.example/artisano/?view=me", "https://artisano.example/artisano/?a=1&tab=finance",
                "https://artisano.example/wp-admin/", "https://artisano.example/wp-login.php", "https://example.org/"};
        String[] open = {"https://artisano.example/artisano/", "https://artisano.example/artisano/?view=search",
                "https://artisano.example/artisano/?view=mentions&profile=me"};
        for (String url : secure) {
            client.onPageStarted(activity.webView, url, null);
            assertNotEquals(url, 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The foreign page is also sent out to another activity as it starts loading.
        assertEquals("https://example.org/", started(activity).getDataString());
        // The open pages run after the secure ones, so each must clear the flag again; a
        // non-numeric profile value does not make a page secure.
        for (String url : open) {
            client.onPageStarted(activity.webView, url, null);
            assertEquals(url, 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Test
    public void mainFrameErrorsShowTheOfflineViewAndRetryReloads() {
        MainActivity activity = mainScreen();
        MainWebViewClient client = new MainWebViewClient(activity, 0);
        // A failed sub-resource and a main-frame 404 both leave the page as it is; only the 503
        // below brings up the offline view.
        client.onReceivedError(activity.webView, request("https://artisano.example/x.css", false), null);
        client.onReceivedHttpError(activity.webView, request("https://artisano.example/artisano/", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertNull(activity.contentFrame.findViewWithTag("offline"));

        client.onReceivedHttpError(activity.webView, request("https://artisano.example/artisano/", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertNotNull(text(activity.contentFrame, "Artisano est momentanément indisponible. Réessayez dans quelques instants."));
        // Retry removes the offline view and reloads exactly once.
        text(activity.contentFrame, "Réessayer").performClick();
        assertNull(activity.contentFrame.findViewWithTag("offline"));
        assertEquals(1, web(activity).getReloadInvocations());

        // A main-frame load error, even with no error object, shows the offline view; hiding it
        // afterwards lets the SSL case be checked on its own.
        client.onReceivedError(activity.webView, request("https://artisano.example/artisano/", true), null);
        assertNotNull(activity.contentFrame.findViewWithTag("offline"));
        activity.hideOfflineView();
        // An SSL error also shows the offline view; the handler is a bare shadow instance.
        client.onReceivedSslError(activity.webView, Shadow.newInstanceOf(SslErrorHandler.class), null);
        assertNotNull(activity.contentFrame.findViewWithTag("offline"));

        // Returning true reports the crash as handled; the activity must swap in a new WebView and
        // load the home URL into it.
        WebView dead = activity.webView;
        assertTrue(client.onRenderProcessGone(dead, null));
        assertNotSame(dead, activity.webView);
        assertEquals("https://artisano.example/artisano/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void popupsOpenedByAGestureMoveToTheMainWebViewOrOut() {
        MainActivity activity = mainScreen();
        MainChromeClient chrome = new MainChromeClient(activity);
        // The transport is the WebView's own inner type, and the message targets a main-looper
        // handler, as the WebView supplies it.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Without a user gesture no window is created; with one, the client places a new popup
        // WebView into the transport.
        assertFalse(chrome.onCreateWindow(activity.webView, false, false, message));
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();
        MainWebViewClient popupClient = (MainWebViewClient) shadowOf(popup).getWebViewClient();
        // about:blank keeps the popup alive; a site URL destroys it and loads in the main WebView;
        // a foreign page start is launched outside.
        popupClient.onPageStarted(popup, "about:blank", null);
        assertFalse(shadowOf(popup).wasDestroyCalled());
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://artisano.example/artisano/?view=about", true)));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals("https://artisano.example/artisano/?view=about", web(activity).getLastLoadedUrl());
        popupClient.onPageStarted(popup, "https://example.org/offer", null);
        assertEquals("https://example.org/offer", started(activity).getDataString());
    }

    @Test
    public void ownSiteDownloadsAskFirstAndOthersLeaveAtOnce() {
        MainActivity activity = mainScreen();
        DownloadStartListener downloads = new DownloadStartListener(activity);
        // A foreign download leaves at once as a VIEW; an own-site one first shows a dialog and
        // starts only after the positive button.
        downloads.onDownloadStart("https://example.org/file.pdf", "", "", "application/pdf", 10);
        assertEquals("https://example.org/file.pdf", started(activity).getDataString());
        downloads.onDownloadStart("https://artisano.example/facture.pdf", "", "", "application/pdf", 10);
        assertNull(started(activity));
        assertEquals("Télécharger le fichier", shadowOf(dialog()).getTitle());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://artisano.example/facture.pdf", started(activity).getDataString());
    }
}
