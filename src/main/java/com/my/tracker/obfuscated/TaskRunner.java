package com.my.tracker.obfuscated;

/**
 * Runnable that sends a connect (kind 0) or disconnect notice to owner on whatever thread runs it.
 */
public final class TaskRunner implements Runnable {
    public final int kind;

    public final ConnectListener owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ConnectListener.notifyConnected(owner);
                return;
            }
            // Every nonzero kind sends a disconnect.
            default: {
                ConnectListener.notifyDisconnected(owner);
            }
        }
    }


    public TaskRunner(ConnectListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
