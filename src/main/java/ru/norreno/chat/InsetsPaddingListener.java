package ru.norreno.chat;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final DpLinearLayout layout;

    public InsetsPaddingListener(DpLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        DpLinearLayout content = layout;
        // Fixed dp margins are added on top of the system bars, so content clears the bars and
        // keeps its spacing.
        int left = content.dpToPx(20) + insets.getSystemWindowInsetLeft();
        int top = content.dpToPx(24) + insets.getSystemWindowInsetTop();
        int right = content.dpToPx(20) + insets.getSystemWindowInsetRight();
        int bottom = content.dpToPx(26) + insets.getSystemWindowInsetBottom();
        content.setPadding(left, top, right, bottom);
        // The insets are returned unconsumed so child views still receive them.
        return insets;
    }
}
