/*
 * Main-looper callback that claims message codes 0 and 1 and passes every other code back to the
 * Handler.
 */
package handlers;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler implements Handler.Callback {

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                msg.obj.getClass();
                throw new ClassCastException();
            case 1:
                msg.obj.getClass();
                throw new ClassCastException();
            // Returning false lets the Handler fall through to its own handleMessage.
            default:
                return false;
        }
    }
}
