/*
 * Handles both buttons of the location dialog. Mode 0 grants location at once when coarse-location
 * permission is already held, and otherwise asks the system for it without resolving the pending
 * request here. Any other mode refuses.
 */
package app.shell;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public final class LocationChoiceListener implements DialogInterface.OnClickListener {
    /**
     * 0 is used for the positive button and 1 for the negative one; every value other than 0
     * refuses.
     */
    public final int mode;
    public final MainChromeClient chromeClient;

    public LocationChoiceListener(MainChromeClient chromeClient, int mode) {
        this.mode = mode;
        this.chromeClient = chromeClient;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                if (chromeClient.activity.checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) chromeClient.activity.resolveGeolocation(true);
                else chromeClient.activity.requestPermissions(new String[]
                        {Manifest.permission.ACCESS_COARSE_LOCATION},
                        42);
                break;
            default:
                chromeClient.activity.resolveGeolocation(false);
        }
    }
}
