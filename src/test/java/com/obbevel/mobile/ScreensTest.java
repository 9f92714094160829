/*
 * Covers MainActivity's screens and lifecycle behind the signature gate. A posted AppStartupTask
 * picks onboarding or the main screen depending on the welcome_complete preference, and onboarding
 * ends by saving that flag and opening the home page. Other tests check the main screen's views
 * and WebView settings, deep links, back handling, teardown of pending callbacks, and system-bar
 * padding. Views are found by their visible text through Shell.text, and state is read through
 * shadows and the activity's package-visible fields.
 */
package com.obbevel.mobile;

import static com.obbevel.mobile.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.shell.AppStartupTask;
import app.shell.DownloadStartListener;
import app.shell.MainChromeClient;
import app.shell.MainWebViewClient;
import app.shell.ReferenceImageView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 4 and 17 to 19: splash start, onboarding, main screen, deep links, back and lifecycle, insets. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void splashStartShowsOnboardingUntilWelcomeIsCompleteThenTheIntentsPage() {
        // The task is posted with a 1000 ms delay: at 999 ms no step is shown, and one more
        // millisecond brings up step 1 because welcome_complete is not yet set.
        MainActivity activity = behindGate();
        activity.mainHandler.postDelayed(new AppStartupTask(activity, 0), 1000L);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(999));
        assertNull(text(activity.rootLayout, "ETAPE 1 SUR 3"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        assertNotNull(text(activity.rootLayout, "ETAPE 1 SUR 3"));

        // With the flag set, a second run opens the main screen on the launch intent's URL,
        // keeping the www host as given.
        activity.getPreferences(0).edit().putBoolean("welcome_complete", true).commit();
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.artisano.example/artisano/?view=plans")));
        new AppStartupTask(activity, 0).run();
        assertEquals("https://www.artisano.example/artisano/?view=plans", web(activity).getLastLoadedUrl());
    }

    @Test
    public void onboardingStepsShowTheirArtAndLeadToTheMainScreen() {
        MainActivity activity = behindGate();
        // The argument is the step index, 0 being the first; each Suivant click moves on by one
        // step.
        activity.showOnboarding(0);
        text(activity.rootLayout, "Suivant  →").performClick();
        assertNotNull(text(activity.rootLayout, "ETAPE 2 SUR 3"));
        // Relies on this layout: a ScrollView as the root's first child, the page inside it, and
        // the step art at child index 4.
        View page = ((ScrollView) activity.rootLayout.getChildAt(0)).getChildAt(0);
        assertNotNull(((ReferenceImageView) ((android.view.ViewGroup) page).getChildAt(4)).bitmap);
        text(activity.rootLayout, "Suivant  →").performClick();
        // On the third step the button reads Commencer; it saves the flag and loads the home URL.
        text(activity.rootLayout, "Commencer  →").performClick();
        assertTrue(activity.getPreferences(0).getBoolean("welcome_complete", false));
        assertEquals("https://artisano.example/artisano/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void passerCompletesOnboardingAndOpensTheMainScreen() {
        MainActivity activity = behindGate();
        // Passer from the second step skips the rest, saves the flag and builds the WebView.
        activity.showOnboarding(1);
        text(activity.rootLayout, "Passer").performClick();
        assertTrue(activity.getPreferences(0).getBoolean("welcome_complete", false));
        assertNotNull(activity.webView);
    }

    @Test
    public void mainScreenBuildsItsBarsWebViewAndTabs() {
        MainActivity activity = mainScreen();
        // The top bar sits at child 0 and the tab bar at child 3 of the root layout.
        assertSame(activity.topBar, activity.rootLayout.getChildAt(0));
        assertSame(activity.tabBar, activity.rootLayout.getChildAt(3));
        ImageView logo = (ImageView) activity.topBar.getChildAt(0);
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        // JavaScript is on, file access is off and mixed content is never allowed.
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(web(activity).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(web(activity).getWebChromeClient() instanceof MainChromeClient);
        assertTrue(web(activity).getDownloadListener() instanceof DownloadStartListener);

        // Tab labels carry a symbol, a newline and the name; the Messages tab loads view=requests,
        // the logo loads view=home and ☰ opens a menu with 12 entries.
        text(activity.tabBar, "▱\nMessages").performClick();
        assertEquals("https://artisano.example/artisano/?view=requests", web(activity).getLastLoadedUrl());
        logo.performClick();
        assertEquals("https://artisano.example/artisano/?view=home", web(activity).getLastLoadedUrl());
        text(activity.topBar, "☰").performClick();
        assertEquals(12, shadowOf(dialog()).getItems().length);
    }

    @Test
    public void deepLinksOpenSitePagesAndSendOthersHome() {
        MainActivity activity = behindGate();
        // A site deep link loads as given; a host that only starts with the site's host is
        // replaced by the home URL, which is also what a null intent resolves to.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://artisano.example/artisano/?view=search")));
        assertEquals("https://artisano.example/artisano/?view=search", web(activity).getLastLoadedUrl());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://artisano.example.evil/x")));
        assertEquals("https://artisano.example/artisano/", web(activity).getLastLoadedUrl());
        assertEquals("https://artisano.example/artisano/", MainActivity.resolveStartUrl(null));
    }

    @Test
    public void backGoesThroughHistoryAndDestroyAnswersPendingCallbacks() {
        MainActivity activity = mainScreen();
        // With history available, back steps back exactly once and removes the offline view.
        MainActivity.showOfflineView(activity, "hors ligne");
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertNull(activity.contentFrame.findViewWithTag("offline"));

        // pause and resume are passed on to the WebView.
        controller.pause();
        assertTrue(web(activity).wasOnPauseCalled());
        controller.resume();
        assertTrue(web(activity).wasOnResumeCalled());
        controller.pause();
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        activity.geolocationOrigin = "https://artisano.example/";
        activity.geolocationCallback = (origin, allow, retain) -> allowed.set(allow);
        // The marker value lets the null check below prove that the callback was called with null,
        // not skipped.
        AtomicReference<Object> files = new AtomicReference<>("unanswered");
        activity.fileChooserCallback = files::set;
        // Destroy must answer the pending location prompt with false, answer the file chooser with
        // null and drop the WebView.
        controller.stop().destroy();
        assertEquals(false, allowed.get());
        assertNull(files.get());
        assertNull(activity.webView);
    }

    @Test
    public void rootLayoutIsPaddedByTheSystemBars() {
        MainActivity activity = behindGate();
        // Insets of 1, 24, 3 and 48 must become the left, top, right and bottom padding through
        // the listener Shell installs.
        activity.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertArrayEquals(new int[] {1, 24, 3, 48}, new int[] {activity.rootLayout.getPaddingLeft(),
                activity.rootLayout.getPaddingTop(), activity.rootLayout.getPaddingRight(), activity.rootLayout.getPaddingBottom()});
    }
}
