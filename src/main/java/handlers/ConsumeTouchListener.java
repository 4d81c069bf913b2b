/*
 * Touch listener that swallows every event. onTouch returns true for any kind, so the view's own
 * onTouchEvent is skipped.
 */
package handlers;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {

    public final int kind;

    public ConsumeTouchListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
