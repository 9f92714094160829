/*
 * Resolves the pending geolocation request as refused when the location dialog is cancelled
 * without either button being chosen.
 */
package app.shell;

import android.content.DialogInterface;

public final class LocationCancelListener implements DialogInterface.OnCancelListener {
    public final MainChromeClient chromeClient;

    public LocationCancelListener(MainChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }
    @Override public void onCancel(DialogInterface dialog) {
        chromeClient.activity.resolveGeolocation(false);
    }
}
