/*
 * Acts on the page's answer after the user accepts the update banner. If edits are pending, the
 * user is asked to finish first. Otherwise the release becomes pendingUpdate, the banner is
 * removed, and a background thread runs UpdateTask mode 1 to download it.
 */
package app.shell;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.obbevel.mobile.MainActivity;

import org.json.JSONObject;

public final class UpdateDecisionCallback implements ValueCallback {
    public final MainActivity activity;
    public final JSONObject info;

    public UpdateDecisionCallback(MainActivity activity, JSONObject info) {
        this.activity = activity;
        this.info = info;
    }

        @Override
        public final void onReceiveValue(Object value) {
            // Nothing changes in this case, so the banner stays and the user can accept again
            // later.
            if ("true".equals(value)) Toast.makeText(activity, "Terminez votre saisie puis choisissez Oui.", Toast.LENGTH_LONG).show();
            else {
                // The one-day postponement is recorded even though the download is starting. This
                // keeps a new manifest check from showing the banner again during that day.
                activity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putInt("update_later_version", info.optInt("version_code"))
                        .putLong("update_later_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply();
                activity.pendingUpdate = info;
                if (activity.updateBanner != null) {
                    activity.rootLayout.removeView(activity.updateBanner);
                    activity.updateBanner = null;
                }
                // The downloadingUpdate flag keeps repeated taps from starting a second download
                // thread.
                if (!activity.downloadingUpdate && activity.pendingUpdate != null) {
                    activity.downloadingUpdate = true;
                    Toast.makeText(activity, "Téléchargement de la mise à jour…", Toast.LENGTH_SHORT).show();
                    new Thread(new UpdateTask(activity, activity.pendingUpdate, 1), "artisano-download").start();
                }
            }
        }
}
