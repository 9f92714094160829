/*
 * Connects WebView chrome events to MainActivity. Progress goes to its progress bar, and a popup
 * opened by a user gesture gets a throwaway WebView driven by MainWebViewClient mode 1. Location
 * and file-chooser requests are honoured only while the main WebView shows a site page. Their
 * callbacks are parked in activity fields so that the dialog listeners or the REQUEST_FILE_CHOOSER
 * result can complete them later; a new request first releases the previous one.
 */
package app.shell;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.obbevel.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts native WebView prompts to the app's own pages.
 *
 * <p>Page permission requests are always denied; the file chooser opens a
 * document picker limited to images and PDFs. Popup windows opened by a user
 * gesture get a provisional WebView whose navigation is moved to the main
 * WebView or an external app.</p>
 */
public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
            Message resultMsg) {
        // Returning false tells WebView that no window was created, so script popups without a
        // user gesture are dropped.
        if (!userGesture) return false;
        WebView provisionalView = new WebView(activity);
        provisionalView.setWebViewClient(new MainWebViewClient(this, 1));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(provisionalView);
        // Sending the message hands the provisional view to WebView, which then navigates it;
        // MainWebViewClient mode 1 redirects that navigation.
        resultMsg.sendToTarget();
        return true;
    }

    @Override public void onPermissionRequest(PermissionRequest request) {
        // Every resource request from page content, such as camera or microphone, is refused
        // regardless of origin.
        request.deny();
    }

    @Override public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        // Runs the same refusal call used by the cancel and negative-button paths before the
        // pending origin and callback fields are replaced below.
        activity.resolveGeolocation(false);
        // Both the requesting origin and the page currently in the main WebView must be site URLs.
        // A foreign iframe on a site page is therefore refused, and retain=false means the refusal
        // is not remembered.
        if (!UrlUtils.isSiteUrl(origin) || !UrlUtils.isSiteUrl(activity.webView.getUrl())) {
            callback.invoke(origin, false, false);
            return;
        }
        // These fields are stored so that the dialog listeners can answer asynchronously through
        // resolveGeolocation.
        activity.geolocationOrigin = origin;
        activity.geolocationCallback = callback;
        new AlertDialog.Builder(activity)
                .setTitle("Proposer votre pays")
                .setMessage("Autoriser Artisano à utiliser une position approximative pour proposer votre pays de résidence et votre indicatif ? Vous pouvez aussi le choisir manuellement. La position n’est pas enregistrée.")
                .setPositiveButton("Utiliser ma position",
                        new LocationChoiceListener(this, 0))
                .setNegativeButton("Choisir manuellement",
                        new LocationChoiceListener(this, 1))
                .setOnCancelListener(new LocationCancelListener(this))
                .show();
    }

    @Override public void onGeolocationPermissionsHidePrompt() {
        activity.resolveGeolocation(false);
    }

    @Override public boolean onShowFileChooser(WebView view,
            ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // Returning true obliges the app to answer the callback, so off-site pages receive null
        // immediately instead of waiting forever.
        if (!UrlUtils.isSiteUrl(activity.webView.getUrl())) {
            filePathCallback.onReceiveValue(null);
            return true;
        }
        // An outstanding chooser callback is answered with null before it is overwritten, so the
        // earlier request does not stay unanswered.
        ValueCallback<Uri[]> previousCallback = activity.fileChooserCallback;
        if (previousCallback != null) previousCallback.onReceiveValue(null);
        activity.fileChooserCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        List<String> acceptedMimeTypes = new ArrayList<>();
        for (String acceptedType : params.getAcceptTypes()) {
            for (String mimeType : acceptedType.split(",")) {
                if (mimeType.trim().matches(
                        "(?:image/(?:jpeg|png|webp|\\*)|application/pdf)")) {
                    acceptedMimeTypes.add(mimeType.trim());
                }
            }
        }
        if (!acceptedMimeTypes.isEmpty()) intent.putExtra(
                Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toArray(new String[0]));
        // Multiple selection is enabled only when the page asked for MODE_OPEN_MULTIPLE.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        try { activity.startActivityForResult(intent, MainActivity.REQUEST_FILE_CHOOSER); }
        catch (ActivityNotFoundException ignored) {
            // With no document picker installed, the parked callback is answered with null and
            // cleared, so the field never keeps a finished callback.
            activity.fileChooserCallback.onReceiveValue(null);
            activity.fileChooserCallback = null;
            Toast.makeText(activity, "Aucun sélecteur de fichiers disponible.", Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
