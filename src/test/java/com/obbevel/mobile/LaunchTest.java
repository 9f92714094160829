/*
 * Runs the real launch path under Robolectric. The package's launch intent must resolve to
 * MainActivity, and a full setup must stop at the signature-gate dialog without building any
 * screen. A deep link delivered while the gate is up must leave it showing, and the gate's
 * positive button must finish the activity.
 */
package com.obbevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1, and the README's start command: the launcher entry starts MainActivity, whose signature gate refuses this copy. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherEntryShowsTheSignatureGateAndFermerFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the launcher entry declared in the manifest, so this
        // also checks that declaration.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the gate appears as part of ordinary startup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        // Printed only for the test log; no assertion depends on this output.
        System.out.println("MainActivity shows: " + shadowOf(gate).getTitle() + " / " + shadowOf(gate).getMessage());
        assertEquals("Application non reconnue", shadowOf(gate).getTitle());
        // A null rootLayout shows that onCreate returned before building any layout.
        assertNull(activity.rootLayout);
        // A deep link arriving while the gate shows leaves the gate in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://artisano.example/artisano/?view=about")));
        assertNull(activity.rootLayout);
        assertTrue(gate.isShowing());
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so a finish requested there takes effect
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
