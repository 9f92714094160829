/*
 * Runs the startup or update step that mode selects. Mode 0 shows onboarding or the main screen,
 * depending on the welcome_complete preference. Mode 1 hides the offline view and reloads. Modes 2
 * and 3 finish a background download: mode 2 checks for pending page edits, and mode 3 discards
 * the update. Mode 4 opens the main menu. Any other mode fetches the release manifest, validates
 * it and posts UpdateTask mode 0 to show the banner.
 */
package app.shell;

import android.content.Context;

import com.obbevel.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppStartupTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public AppStartupTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

        @Override
        public final void run() {
            HttpURLConnection connection = null;
            switch (mode) {
                case 0 -> {
                    // The task can run after the activity has started closing. It returns early so
                    // that no screen is built on an activity being torn down.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // The onboarding flag is false by default, so a fresh install always starts at
                    // onboarding step 0.
                    if (!activity.getPreferences(Context.MODE_PRIVATE).getBoolean("welcome_complete", false)) activity.showOnboarding(0);
                    else activity.showMainScreen(MainActivity.resolveStartUrl(activity.getIntent()));
                }
                case 1 -> {
                    activity.hideOfflineView();
                    activity.webView.reload();
                }
                case 2 -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Without a web view there is no page to ask, so the update is dropped.
                    // Otherwise ResultCallback mode 1 chooses between showing the banner again and
                    // installing.
                    if (activity.webView == null) activity.discardUpdate();
                    else activity.webView.evaluateJavascript("Boolean(window.socHasPendingEdits && window.socHasPendingEdits())", new ResultCallback(activity, 1));
                }
                case 3 -> {
                    activity.discardUpdate();
                }
                case 4 -> {
                    // The twelve entries map by index to choices 0 to 11 in MainDialogListener
                    // mode 0. Reordering this array needs the same change there.
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle("Artisano · 1.3.0")
                            .setItems(new String[]{"Inscrire mon activité", "Créer un compte client", "Packs & tarifs", "Mes demandes", "Besoin d’aide : Awa ou Moussa", "Actualiser la page", "Ouvrir dans le navigateur", "Confidentialité & sécurité", "Effacer les données de cet appareil", "Langue et préférences", "À propos", "Formations"},
                                    new MainDialogListener(activity, 0))
                            .setNegativeButton("Fermer", null).show();
                }
                default -> {
                    // Fetch the release manifest and offer the update only if package, size, hash format and signer match.
                    try {
                        // The current time is appended as a query parameter, so each request URL
                        // is unique and no cache can serve an old manifest.
                        connection = (HttpsURLConnection) new URL("https://artisano.example/?soc_mobile_release=1&soc_release_check=" + System.currentTimeMillis()).openConnection();
                        connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
                        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                        // Redirects are not followed, so a 3xx response also ends the check here.
                        if (connection.getResponseCode() != 200) return;
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        try (java.io.InputStream input = connection.getInputStream()) {
                            byte[] chunk = new byte[2048]; int read;
                            while ((read = input.read(chunk)) != -1) {
                                // The body is capped at 32768 bytes. For example, 32,000 bytes
                                // already buffered plus a 2,048-byte chunk is 34,048, so the check
                                // returns. The finally block still runs.
                                if (buffer.size() + read > 32768) return;
                                buffer.write(chunk, 0, read);
                            }
                        }
                        JSONObject release = new JSONObject(buffer.toString("UTF-8"));
                        int remoteCode = release.optInt("version_code", 0);
                        // update_checked is written only after the body parses as JSON. It is
                        // written before validation, so a rejected manifest still counts as a
                        // check.
                        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("update_checked", System.currentTimeMillis()).apply();
                        String pkg = release.optString("package"), sha = release.optString("sha256"), signer = release.optString("signer_sha256");
                        long size = release.optLong("bytes");
                        // All of these must hold. The package name matches. version_code is above
                        // 10300. bytes is between 1 and 104,857,600 (100 MiB). sha256 is 64 hex
                        // digits. signer_sha256 equals the fixed digest.
                        if ("com.artisano.mobile".equals(pkg) && remoteCode > 10300 && size > 0 && size <= 100L * 1024 * 1024 && sha != null && sha.matches("[a-fA-F0-9]{64}") && "FA570E64819CA34B9A5F9A641E2782684AFA402F3E820252E384258164DBB0EF".equals(signer)) {
                            long now = System.currentTimeMillis();
                            int version = activity.getPreferences(Context.MODE_PRIVATE).getInt("update_later_version", 0);
                            long until = activity.getPreferences(Context.MODE_PRIVATE).getLong("update_later_until", 0);
                            // A postponed version is offered again only once its delay has passed.
                            if (remoteCode > 10300 && (remoteCode != version || now >= until)) activity.mainHandler.post(new UpdateTask(activity, release, 0));
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Every exit from this mode resets checkingUpdate, including early returns
                        // and exceptions.
                        activity.checkingUpdate = false;
                        if (connection != null) connection.disconnect();
                    }
                }
            }
        }
}
