/*
 * A click listener whose target type depends on mode. Mode 0 finishes onboarding. Mode 1 opens the
 * home page. Other modes run the target as a Runnable.
 */
package app.shell;

import android.content.Context;
import android.view.View;

import com.obbevel.mobile.MainActivity;

public final class TargetClickListener implements View.OnClickListener {
    public final int mode;

    public final Object target;

    public TargetClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

        @Override
        public final void onClick(View view) {
            switch (mode) {
                case 0 -> {
                    MainActivity activity = (MainActivity) target;
                    // This skips the remaining onboarding steps in the same way OnboardingStep
                    // does on its last step.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("welcome_complete", true).apply();
                    activity.showMainScreen("https://artisano.example/artisano/");
                }
                case 1 -> ((MainActivity) target).openPage("home");
                // For any mode other than 0 or 1, the target must be a Runnable, or the cast
                // fails.
                default -> ((Runnable) target).run();
            }
        }
}
