/*
 * Robolectric tests drive MainActivity's update flow: a check that shows a banner or stays quiet
 * after "Plus tard", the "Oui" path that first asks the page about unsaved edits, size, digest and
 * signer checks on the downloaded file, a content provider that serves that file read-only, and
 * the results of the install permission and installer screens. Most tests share state through the
 * activity's preferences and its fields checkingUpdate, downloadingUpdate, pendingUpdate and
 * updateBanner, which they set directly or assert.
 */
package com.obbevel.mobile;

import static com.obbevel.mobile.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;

import app.shell.ResultCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 16: update check, banner, download and install, installer results, through the release service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Toast text the tests expect whenever an update is dropped: after a download fails
     * verification, or when the install permission is refused.
     */
    private static final String DISCARDED = "Mise à jour non installée. Vous pourrez réessayer depuis la page de téléchargement.";

    /** Main screen with the five-minute throttle passed, so showing it runs one check. */
    private static MainActivity checked() throws InterruptedException {
        MainActivity activity = behindGate();
        // Removing the stored check time clears the throttle, so the next showMainScreen starts a
        // check.
        activity.getPreferences(0).edit().remove("update_checked").commit();
        activity.showMainScreen("https://artisano.example/artisano/?view=search");
        awaitCheck(activity);
        return activity;
    }

    /** Waits for the background check to end, then runs what it posted to the main thread. */
    private static void awaitCheck(MainActivity activity) throws InterruptedException {
        // Polls at most 300 times at 50 ms, a cap of about 15 seconds, and stops as soon as
        // checkingUpdate turns false.
        for (int i = 0; i < 300 && activity.checkingUpdate; i++) Thread.sleep(50);
        idle();
    }

    /** Runs the main looper until the background download has ended in a toast. */
    private static void awaitToast(String text) throws InterruptedException {
        // The toast is posted to the main thread, so each pass runs the looper again; if the text
        // never shows within about 15 seconds, the assertion after the loop fails.
        for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkOffersANewerReleaseOnceAndLaterPostponesItForADay() throws Exception {
        MainActivity activity = checked();
        assertNotNull(activity.updateBanner);
        // The banner must sit second from last among the root layout's children.
        assertSame(activity.updateBanner, activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 2));
        assertFalse(activity.getPreferences(0).contains("update_later_version"));
        // The throttle is not cleared this time, so the test expects this call to start no check
        // and leave checkingUpdate false.
        activity.checkForUpdate();
        assertFalse(activity.checkingUpdate);

        ((Button) text(activity.updateBanner, "Plus tard")).performClick();
        assertNull(activity.updateBanner);
        // Postponing records the offered version code, 10400 here, under update_later_version.
        assertEquals(10400, activity.getPreferences(0).getInt("update_later_version", 0));
        activity.getPreferences(0).edit().remove("update_checked").commit();
        // With the throttle cleared again, a check runs and stamps update_checked, but no banner
        // appears for the postponed version.
        activity.checkForUpdate();
        awaitCheck(activity);
        assertTrue(activity.getPreferences(0).getLong("update_checked", 0) > 0);
        assertNull(activity.updateBanner);
    }

    @Test
    public void ouiWaitsForUnsavedEditsThenDownloadsVerifiesAndDiscardsTheUnsignedFile() throws Exception {
        MainActivity activity = checked();
        text(activity.updateBanner, "Oui").performClick();
        // The page answers "true" for pending edits, so the download waits and the banner stays.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("Terminez votre saisie puis choisissez Oui.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.updateBanner);
        assertFalse(activity.downloadingUpdate);

        text(activity.updateBanner, "Oui").performClick();
        // "false" means no pending edits: the banner goes and the download starts.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertNull(activity.updateBanner);
        assertTrue(activity.downloadingUpdate);
        // The served file fails verification, so it is deleted from the cache and the pending
        // update is dropped.
        awaitToast(DISCARDED);
        assertFalse(activity.downloadingUpdate);
        assertNull(activity.pendingUpdate);
        assertFalse(new File(activity.getCacheDir(), "release.apk").exists());
    }

    @Test
    public void onlyTheAnnouncedSizeDigestAndSignerPassVerification() throws Exception {
        MainActivity activity = behindGate();
        File file = new File(activity.getCacheDir(), "release.apk");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The three manifests each differ from the file: a size of 4 against 3 bytes, an altered
        // digest, and finally the same size and digest but no signer_sha256 entry. Each must be
        // refused.
        String sha = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";
        assertFalse(activity.isVerifiedUpdate(file, new JSONObject().put("bytes", 4).put("sha256", sha)));
        assertFalse(activity.isVerifiedUpdate(file, new JSONObject().put("bytes", 3).put("sha256", sha.replace('0', 'f'))));
        assertFalse(activity.isVerifiedUpdate(file, new JSONObject().put("bytes", 3).put("sha256", sha).put("version_code", 10400)));
    }

    @Test
    public void pageWithEditsAfterTheDownloadBringsTheBannerBack() {
        MainActivity activity = mainScreen();
        activity.pendingUpdate = new JSONObject();
        activity.downloadingUpdate = true;
        // Request code 1 answering "true" stands for edits found once the download is done: the
        // banner comes back and downloadingUpdate is cleared.
        new ResultCallback(activity, 1).onReceiveValue("true");
        assertNotNull(activity.updateBanner);
        assertFalse(activity.downloadingUpdate);
        assertEquals("Votre mise à jour est prête. Terminez votre saisie avant de l’installer.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseProviderServesTheCachedFileReadOnly() throws Exception {
        MainActivity activity = behindGate();
        Files.write(new File(activity.getCacheDir(), "release.apk").toPath(), new byte[] {7, 8, 9});
        // The provider serves only release.apk from the cache directory under this authority.
        Uri uri = Uri.parse("content://com.artisano.mobile.release/release.apk");
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {7, 8, 9}, input.readAllBytes());
        }
        // Opening for writing, or asking for any other name, must throw FileNotFoundException.
        assertThrows(java.io.FileNotFoundException.class, () -> activity.getContentResolver().openOutputStream(uri));
        assertThrows(java.io.FileNotFoundException.class,
                () -> activity.getContentResolver().openInputStream(Uri.parse("content://com.artisano.mobile.release/other")));
    }

    @Test
    public void installPermissionAndInstallerResultsFinishOrDiscardTheUpdate() throws Exception {
        MainActivity activity = mainScreen();
        activity.pendingUpdate = new JSONObject();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Code 52 returns from the install-permission screen; without the permission, the update
        // is discarded.
        activity.onActivityResult(52, Activity.RESULT_CANCELED, null);
        assertEquals(DISCARDED, ShadowToast.getTextOfLatestToast());
        assertNull(activity.pendingUpdate);

        activity.pendingUpdate = new JSONObject();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, the flow asks the page about unsaved edits again before
        // installing.
        activity.onActivityResult(52, Activity.RESULT_OK, null);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("socHasPendingEdits"));

        File file = new File(activity.getCacheDir(), "release.apk");
        Files.write(file.toPath(), new byte[] {1});
        activity.getPreferences(0).edit().putBoolean("update_resume", true).putString("update_route", "https://artisano.example/artisano/?view=me").commit();
        activity.downloadingUpdate = true;
        // Code 53 returns from the installer; it must clear the resume flag and saved route,
        // delete the file and reset both update fields.
        activity.onActivityResult(53, Activity.RESULT_OK, null);
        assertFalse(activity.getPreferences(0).contains("update_resume"));
        assertFalse(activity.getPreferences(0).contains("update_route"));
        assertFalse(file.exists());
        assertNull(activity.pendingUpdate);
        assertFalse(activity.downloadingUpdate);
    }
}
