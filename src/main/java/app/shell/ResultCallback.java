/*
 * Receives asynchronous results from the WebView, and mode decides what each result means. Mode 0
 * follows cookie removal and wipes the remaining web data. Mode 1 receives the pending-edits check
 * after a download: it either shows the banner again or starts the install. Other modes apply the
 * page's answer by hiding or showing the top and tab bars.
 */
package app.shell;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.widget.Toast;

import com.obbevel.mobile.MainActivity;

public final class ResultCallback implements ValueCallback {
	public final int mode;
	public final Object owner;

	public ResultCallback(Object owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

		@Override
		public final void onReceiveValue(Object value) {
			switch (mode) {
				case 0 -> {
					MainActivity activity = (MainActivity) owner;
					// Flushing to storage makes the cookie removal persist before the other data
					// is wiped.
					CookieManager.getInstance().flush();
					WebStorage.getInstance().deleteAllData();
					activity.webView.clearCache(true);
					activity.webView.clearHistory();
					GeolocationPermissions.getInstance().clearAll();
					// After the wipe, the home page is reopened so that no page keeps data from
					// before the wipe.
					activity.openPage("home");
				}
				case 1 -> {
					MainActivity activity = (MainActivity) owner;
					// evaluateJavascript returns its result as JSON text, so a true result arrives
					// as the string "true".
					if ("true".equals(value)) {
						// Clearing downloadingUpdate lets a later tap on the banner start a new
						// download.
						activity.downloadingUpdate = false; activity.showUpdateBanner(activity.pendingUpdate);
						Toast.makeText(activity, "Votre mise à jour est prête. Terminez votre saisie avant de l’installer.", Toast.LENGTH_LONG).show();
					} else try {
						// The cached APK is checked again before install. A missing release or a
						// failed check throws and falls through to discardUpdate.
						if (activity.pendingUpdate == null || !activity.isVerifiedUpdate(new java.io.File(activity.getCacheDir(), "release.apk"), activity.pendingUpdate)) throw new java.io.IOException();
						if (!activity.getPackageManager().canRequestPackageInstalls()) {
							// If the app may not install packages, the user is sent to the system
							// setting. The result comes back with REQUEST_INSTALL_PACKAGES.
							activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), MainActivity.REQUEST_INSTALL_PACKAGES);
						} else {
							// Remember the current route so the app can resume there after installing.
							activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("update_resume", true).putString("update_route", UrlUtils.canonicalUrl(activity.webView == null ? "https://artisano.example/artisano/" : activity.webView.getUrl())).commit();
							// Hand the cached APK to the system installer through the app's content provider.
							Uri apkUri = Uri.parse("content://com.artisano.mobile.release/release.apk");
							// The route was saved with commit(), which writes synchronously, so it
							// is stored before the installer takes over.
							Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
							install.setDataAndType(apkUri, "application/vnd.android.package-archive");
							install.setClipData(ClipData.newRawUri("Artisano", apkUri));
							// The read grant lets the installer open the content URI. The clip
							// data carries that grant on the intent.
							install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// EXTRA_RETURN_RESULT makes the installer report back through
							// REQUEST_UPDATE_FILE.
							install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
							activity.startActivityForResult(install, MainActivity.REQUEST_UPDATE_FILE);
						}
					} catch (Exception ignored) {
						activity.discardUpdate();
					}
				}
				default -> {
					// In this mode the owner is a MainWebViewClient, whose own owner is the
					// activity.
					MainActivity activity = (MainActivity) ((MainWebViewClient) owner).owner;
					if (activity.topBar != null && activity.tabBar != null) {
						boolean hidden = "true".equals(value);
						activity.topBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
						// A true answer from the page hides both bars. Any other value shows them.
						activity.tabBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
					}
				}
			}
		}
}
