/*
 * Parcelable wrapper around one Intent, written as a headed block whose only field, id 1, holds
 * the intent; ParcelCreator with type 0 reads it back.
 */
package ipc.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import flow.ListFlowKt;

public final class IntentParcel extends model.ParcelableBase {

    public static final Parcelable.Creator<IntentParcel> CREATOR = new ParcelCreator(0);

    public final Intent intent;

    public IntentParcel(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pivot = ListFlowKt.beginHeader(dest, 20293);
        // field id 1 holds the intent
        ListFlowKt.writeParcelable(dest, 1, intent, flags);
        // Closes the block opened at pivot, so every field write belongs between these two calls.
        ListFlowKt.finishHeader(dest, pivot);
    }

}
