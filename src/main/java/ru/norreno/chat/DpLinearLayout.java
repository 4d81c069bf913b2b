/*
 * A LinearLayout that converts dp to pixels using its own display density, plus a static factory
 * for centered sans-serif text views.
 */
package ru.norreno.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DpLinearLayout extends LinearLayout {
    public DpLinearLayout(Context context) {
        super(context);
    }

    public int dpToPx(int dp) {
        // The result is rounded to the nearest pixel, so 20 dp at density 2.625 is 52.5 and
        // becomes 53.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(
        Context context,
        String text,
        int sizeSp,
        int color
    ) {
        TextView view = new TextView(context);
        view.setText(text);
        // The int overload treats the size as sp, so the text follows the user's font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }
}
