/*
 * Frame layout that offers each key event to the owning engine's view first, and uses its own
 * default dispatch only when that view does not handle the event.
 */
package app.cordova;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class KeyEventFrameLayout extends FrameLayout {
  public final ViewEngine owner;

  public KeyEventFrameLayout(Context context, ViewEngine owner) {
    super(context);
    this.owner = owner;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean wasHandled = owner.getView().dispatchKeyEvent(event);
    if (!wasHandled) {
      return super.dispatchKeyEvent(event);
    }
    return wasHandled;
  }
}
