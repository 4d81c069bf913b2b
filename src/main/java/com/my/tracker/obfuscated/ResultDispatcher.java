package com.my.tracker.obfuscated;

/**
 * Sends one result to one of four listener methods; kind picks the method and also the type
 * response is cast to.
 */
public final class ResultDispatcher implements ResultCallback {
    public final int kind;
    public final ResultListener listener;

    @Override
    public final void onResult(Object response) {
        switch (kind) {
            case 0:
                listener.onBooleanResult((Boolean) response);
                return;
            case 1:
                listener.onBooleanUpdate((Boolean) response);
                return;
            case 2:
                listener.onTransferResult((TransferResult) response);
                return;
            // Every kind other than 0, 1 and 2 is treated as a transfer update.
            default:
                listener.onTransferUpdate((TransferResult) response);
                return;
        }
    }


    public ResultDispatcher(ResultListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }
}
