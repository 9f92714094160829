/*
 * Reacts to choices in the activity's dialogs, and mode tells which dialog is open. Mode 0 is the
 * twelve-item main menu. Mode 1 picks a support contact and opens a prefilled chat link. Mode 2
 * confirms data wiping. Mode 3 opens the install page. Any other mode finishes the activity.
 * Choices made in mode 0 can open further dialogs that reuse this class with modes 2 and 3.
 */
package app.shell;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.CookieManager;

import com.obbevel.mobile.MainActivity;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public MainDialogListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        switch (mode) {
                case 0 -> {
                    // Only the registration entries load a page here; the others act directly.
                    String url = switch (choice) {
                        // Only choices 0 and 1 produce a URL. Every other case does its work
                        // itself and yields null.
                        case 0 ->
                                "https://artisano.example/artisano/?view=register&kind=professional";
                        case 1 ->
                                "https://artisano.example/artisano/?view=register&kind=client";
                        case 2 -> {
                            activity.openPage("plans");
                            // Yielding null keeps the loadUrl step below from running after
                            // openPage has already navigated.
                            yield null;
                        }
                        case 3 -> {
                            activity.openPage("requests");
                            yield null;
                        }
                        case 4 -> {
                            activity.showChatPicker();
                            yield null;
                        }
                        case 5 -> {
                            // The offline view is hidden before the reload, so the reloaded page
                            // is visible again.
                            activity.hideOfflineView();
                            activity.webView.reload();
                            yield null;
                        }
                        case 6 -> {
                            // The page currently shown in the web view is handed to the
                            // external-link handler.
                            activity.openExternalLink(activity.webView.getUrl());
                            yield null;
                        }
                        case 7 -> {
                            activity.openPage("safety");
                            yield null;
                        }
                        case 8 -> {
                            // Data is wiped only after a second confirmation. Its positive button
                            // reuses this class in mode 2.
                            new android.app.AlertDialog.Builder(activity)
                                    .setTitle("Effacer les données de l’application ?")
                                    .setMessage("Cela ferme les sessions et efface les données locales sur ce téléphone. Votre compte Artisano reste disponible sur le site.")
                                    .setPositiveButton("Effacer", new MainDialogListener(activity, 2))
                                    .setNegativeButton("Annuler", null).show();
                            yield null;
                        }
                        case 9 -> {
                            activity.openPage("preferences");
                            yield null;
                        }
                        case 10 -> {
                            new android.app.AlertDialog.Builder(activity)
                                    .setTitle("Artisano 1.3.0")
                                    .setMessage("© 2026 Artisano. Tous droits réservés.\n" +
                                            "Conçue et développée par Studio Exemple.\n" +
                                            "Le pont entre le talent et les besoins 🇸🇳\n\n" +
                                            "Application connectée au service Web Artisano. Une connexion Internet est nécessaire.\n\n" +
                                            "Téléchargement officiel exclusivement sur artisano.example. L’application n’est pas publiée sur Google Play.")
                                    .setPositiveButton("Fermer", null)
                                    .setNeutralButton("Version officielle", new MainDialogListener(activity, 3))
                                    .show();
                            yield null;
                        }
                        case 11 -> {
                            activity.openPage("training");
                            yield null;
                        }
                        default -> null;
                    };
                    // A choice outside 0 to 11 also yields null, so nothing is loaded.
                    if (url != null)
                        activity.webView.loadUrl(url);
                }
                case 1 -> {
                    // Any choice other than 0 picks the second contact.
                    String recipient = choice == 0 ? "Awa" : "Moussa";
                    String message = "Bonjour Artisano, je souhaite parler avec " + recipient + ". J’ai besoin d’aide.";
                    // Uri.encode percent-encodes the message so that its spaces, accents and
                    // punctuation are safe in the text query parameter.
                    activity.openExternalLink("https://wa.me/221700000000?text=" + Uri.encode(message));
                }
                case 2 -> {
                    // Cookie removal is asynchronous. ResultCallback mode 0 runs when it finishes
                    // and clears storage, cache, history and geolocation grants.
                    CookieManager.getInstance().removeAllCookies(new ResultCallback(activity, 0));
                }
                case 3 -> {
                    activity.openExternalLink("https://artisano.example/artisano/?view=install");
                }
                default -> {
                    // Used for a dialog whose only action is to close the app.
                    activity.finish();
                }
            }
    }
}
