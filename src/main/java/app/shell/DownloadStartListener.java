/*
 * Routes WebView downloads. Links on the site get a confirmation dialog before opening outside the
 * app. All other URLs open externally straight away.
 */
package app.shell;

import android.webkit.DownloadListener;

import com.obbevel.mobile.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
            // The dialog's positive button defers the open to OpenLinkListener. The negative
            // button only dismisses the dialog.
            if (UrlUtils.isSiteUrl(url)) {
                new android.app.AlertDialog.Builder(activity)
                        .setTitle("Télécharger le fichier")
                        .setMessage("Le navigateur Android ouvre ce téléchargement sécurisé. Pour un document privé, une connexion au site peut être demandée.")
                        .setPositiveButton("Ouvrir", new OpenLinkListener(activity, url))
                        .setNegativeButton("Annuler", null).show();
            } else {
                // Other hosts skip the dialog and go directly to the activity's external-link
                // handler.
                activity.openExternalLink(url);
            }
        }
}
