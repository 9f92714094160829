/*
 * A dialog button handler that opens its fixed URL through the activity's external-link handler.
 */
package app.shell;

import android.content.DialogInterface;

import com.obbevel.mobile.MainActivity;

public final class OpenLinkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public OpenLinkListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            activity.openExternalLink(url);
        }
}
