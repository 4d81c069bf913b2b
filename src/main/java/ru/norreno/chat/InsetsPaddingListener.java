/*
 * Keeps a layout's content clear of the system bars. It pads the layout with a fixed dp margin
 * plus the current system window insets, recomputed on every insets pass.
 */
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
        int left = layout.dpToPx(20) + insets.getSystemWindowInsetLeft();
        int top = layout.dpToPx(24) + insets.getSystemWindowInsetTop();
        int right = layout.dpToPx(20) + insets.getSystemWindowInsetRight();
        int bottom = layout.dpToPx(26) + insets.getSystemWindowInsetBottom();
        layout.setPadding(left, top, right, bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
