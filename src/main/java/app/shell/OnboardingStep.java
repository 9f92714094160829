/*
 * Moves through onboarding. Steps 0 and 1 show the next screen, and step 2 ends the flow.
 */
package app.shell;

import android.content.Context;

import com.obbevel.mobile.MainActivity;

public final class OnboardingStep implements Runnable {
    public final MainActivity activity;
    public final int step;

    public OnboardingStep(MainActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void run() {
        if (step == 2) {
            // On the final step, welcome_complete is marked true so that AppStartupTask mode 0
            // skips onboarding next time. Then the main screen opens at the home URL.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("welcome_complete", true).apply();
            activity.showMainScreen("https://artisano.example/artisano/");
        } else {
            activity.showOnboarding(step + 1);
        }
    }
}
