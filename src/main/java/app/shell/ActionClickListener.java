/*
 * Handles taps for the activity, and mode decides both the action and what type payload holds.
 * Modes 0 and 1 expect the release JSONObject; any other mode expects a route String. Mode 0 asks
 * the page whether edits are pending and hands the answer to UpdateDecisionCallback. Mode 1
 * postpones the release. Other modes open a page.
 */
package app.shell;

import android.content.Context;
import android.view.View;

import com.obbevel.mobile.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    public final Object payload;

    public ActionClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

        @Override
        public final void onClick(View view) {
            switch (mode) {
                case 0 -> {
                    // With no web view this tap does nothing, because the decision depends on the
                    // script's answer.
                    if (activity.webView != null) activity.webView.evaluateJavascript("Boolean(window.socHasPendingEdits && window.socHasPendingEdits())", new UpdateDecisionCallback(activity, (org.json.JSONObject) payload));
                }
                // The window ends 24*60*60*1000 = 86,400,000 ms from now. Until then, the manifest
                // check skips this version_code.
                case 1 -> {
                    // Postpone this version for one day and hide the banner.
                    activity.getPreferences(Context.MODE_PRIVATE).edit()
                            .putInt("update_later_version", ((org.json.JSONObject) payload).optInt("version_code"))
                            .putLong("update_later_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply();
                    if (activity.updateBanner != null) {
                        activity.rootLayout.removeView(activity.updateBanner);
                        // Clearing the field stops the removed view from being removed a second
                        // time.
                        activity.updateBanner = null;
                    }
                }
                default -> {
                    String path = (String) payload;
                    // "support" is a reserved route that opens the chat picker instead of a page.
                    if (path.equals("support")) activity.showChatPicker();
                    else activity.openPage(path);
                }
            }
        }
}
