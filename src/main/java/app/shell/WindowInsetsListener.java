package app.shell;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root layout by the system bar insets, so the screens stay clear of the status and
 * navigation bars.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @SuppressWarnings("deprecation")
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
