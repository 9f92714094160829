package com.obbevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher entry starts MainActivity, whose signature gate refuses this unsigned copy. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherEntryShowsTheSignatureGateAndFermerFinishes() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = gate.findViewById(gate.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        System.out.println("Shown: " + title.getText());
        assertEquals("Application non reconnue", title.getText().toString());
        assertEquals(null, activity.rootLayout);
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
