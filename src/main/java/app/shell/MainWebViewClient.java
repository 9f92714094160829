/*
 * Keeps the main WebView on the site and hands every other URL to openExternalLink, while popup
 * WebViews serve only as a hop. In mode 0, each page start clears offlineShown, refuses pending
 * location and sets or clears FLAG_SECURE from the URL. It then either shows the progress bar or
 * stops loading and opens the URL externally. Commit and finish tag the document with a CSS class,
 * finish also hides the progress bar and flushes cookies, and errors replace the page with the
 * offline view. In mode 1, the first real navigation destroys the popup and reloads its URL in the
 * main WebView or externally.
 */
package app.shell;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbevel.mobile.MainActivity;

import java.net.URI;

/**
 * Handles navigation, page lifecycle and error events. Mode 0 serves the main
 * WebView of MainActivity; mode 1 serves the provisional popup WebViews created
 * by MainChromeClient, whose navigation is moved to the main WebView or an
 * external app.
 */
public final class MainWebViewClient extends WebViewClient {
    /**
     * 0 selects the main-WebView behaviour and any other value the popup behaviour; every callback
     * below branches on it.
     */
    public final int mode;
    /**
     * This is MainActivity in mode 0 and MainChromeClient otherwise; each branch casts to the type
     * it expects, so a mismatched pairing throws ClassCastException.
     */
    public final Object owner;

    public MainWebViewClient(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * This is the older String-based overload; in mode 0 it applies the same site rule as the
     * request-based overload, and popups fall back to the default.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 0:
                // Returning false lets the main WebView load a site URL itself, while true marks
                // the navigation as handled elsewhere.
                if (UrlUtils.isSiteUrl(url)) {
                    return false;
                }
                ((MainActivity) owner).openExternalLink(url);
                return true;
            default:
                return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 0: {
                String url = request.getUrl().toString();
                if (UrlUtils.isSiteUrl(url)) {
                    return false;
                }
                ((MainActivity) owner).openExternalLink(url);
                return true;
            }
            default: {
                // Popup windows never load content themselves.
                MainActivity activity = ((MainChromeClient) owner).activity;
                String url = request.getUrl().toString();
                view.stopLoading();
                view.destroy();
                if (UrlUtils.isSiteUrl(url)) {
                    activity.webView.loadUrl(url);
                } else {
                    activity.openExternalLink(url);
                }
                return true;
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                activity.offlineShown = false;
                activity.resolveGeolocation(false);
                Window window = activity.getWindow();
                int flags;
                // For example, /artisano/?view=profile gives flags 0, while
                // /artisano/?a=1&tab=security, any /wp-admin path, wp-login.php, an http URL or a
                // foreign host all get FLAG_SECURE.
                if (UrlUtils.isSiteUrl(url)) {
                    try {
                        URI uri = new URI(url);
                        String path = uri.getPath() == null ? "" : uri.getPath();
                        String query = uri.getQuery() == null ? "" : uri.getQuery();
                        // Admin, login and private account views are kept out of screenshots.
                        if (!path.startsWith("/wp-admin") && !path.contains("wp-login.php")
                                && !query.matches("(?s).*(?:^|&)(?:view|tab)=(?:me|mobile-account|activity|team|register|verify|recover|requests|payments|documents|security|privacy|finance|invoices|subscription)(?:&|$).*")) {
                            flags = 0;
                        } else {
                            flags = WindowManager.LayoutParams.FLAG_SECURE;
                        }
                    } catch (Exception invalidUrl) {
                        flags = WindowManager.LayoutParams.FLAG_SECURE;
                    }
                } else {
                    flags = WindowManager.LayoutParams.FLAG_SECURE;
                }
                // The mask limits the change to FLAG_SECURE, so flags 0 clears only that bit and
                // leaves other window flags as they are.
                window.setFlags(flags, WindowManager.LayoutParams.FLAG_SECURE);
                // A non-site URL that still reached page start is stopped here and opened
                // externally; its window was already marked secure above.
                if (!UrlUtils.isSiteUrl(url)) {
                    view.stopLoading();
                    activity.openExternalLink(url);
                } else {
                    activity.progressBar.setVisibility(View.VISIBLE);
                }
                return;
            }
            default:
                // about:blank is skipped so that only a real target URL triggers the hand-off to
                // the main WebView.
                if (!url.equals("about:blank")) {
                    MainActivity activity = ((MainChromeClient) owner).activity;
                    view.stopLoading();
                    view.destroy();
                    if (UrlUtils.isSiteUrl(url)) {
                        activity.webView.loadUrl(url);
                    } else {
                        activity.openExternalLink(url);
                    }
                }
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        switch (mode) {
            case 0:
                // The class is added again in onPageFinished; classList.add ignores duplicates, so
                // doing it twice is harmless.
                if (UrlUtils.isSiteUrl(url)) {
                    view.evaluateJavascript(
                            "document.documentElement.classList.add('soc-android-app')", null);
                }
                return;
            default:
                super.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (mode) {
            case 0:
                if (UrlUtils.isSiteUrl(url)) {
                    // The script result arrives as the JSON string "true" only when both
                    // .mr-appbar and .mr-dock exist, and it is passed to ResultCallback mode 2.
                    view.evaluateJavascript("document.documentElement.classList.add('soc-android-app');"
                                    + "Boolean(document.querySelector('.mr-appbar')&&document.querySelector('.mr-dock'))",
                            new ResultCallback(this, 2));
                }
                ((MainActivity) owner).progressBar.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                return;
            default:
                super.onPageFinished(view, url);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (mode) {
            case 0:
                // A WebView whose renderer died cannot be reused, so it is destroyed, the field is
                // cleared and the main screen is shown again at the site home page. Returning true
                // keeps the app process alive.
                view.destroy();
                MainActivity activity = (MainActivity) owner;
                activity.webView = null;
                activity.showMainScreen("https://artisano.example/artisano/");
                return true;
            default:
                return super.onRenderProcessGone(view, detail);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (mode) {
            case 0:
                // Only main-frame failures show the offline view; failed subresources are ignored.
                if (request.isForMainFrame()) MainActivity.showOfflineView((MainActivity) owner,
                        "Connexion indisponible. Vos données privées ne sont pas affichées hors connexion.");
                return;
            default:
                super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        switch (mode) {
            case 0:
                // Only server errors on the main frame are replaced; for example, a 404 page
                // renders normally while a 503 shows the offline view.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) MainActivity.showOfflineView(
                        (MainActivity) owner,
                        "Artisano est momentanément indisponible. Réessayez dans quelques instants.");
                return;
            default:
                super.onReceivedHttpError(view, request, response);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (mode) {
            case 0:
                // Any certificate error cancels the load rather than proceeding, then explains the
                // failure in the offline view.
                handler.cancel();
                MainActivity.showOfflineView((MainActivity) owner,
                        "La connexion sécurisée n’a pas pu être vérifiée. Vérifiez la date de votre téléphone et votre connexion.");
                return;
            default:
                super.onReceivedSslError(view, handler, error);
        }
    }
}
