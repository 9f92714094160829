/*
 * Stand-in for the WebView's GeolocationPermissions, which Robolectric lacks (getInstance throws
 * there). A plain Robolectric shadow with only what the app calls, registered for the tests in
 * src/test/resources/robolectric.properties. It stores no grants, so clearAll has none to remove.
 */
package stubs;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static GeolocationPermissions instance;

    @Implementation
    protected static synchronized GeolocationPermissions getInstance() {
        if (instance == null) instance = Shadow.newInstanceOf(GeolocationPermissions.class);
        return instance;
    }

    @Implementation
    protected void clearAll() {
    }
}
