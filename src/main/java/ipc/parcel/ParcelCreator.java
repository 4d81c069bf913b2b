/*
 * Serves as the Parcelable.Creator for both IntentParcel and MessengerParcel, so a single class
 * backs both CREATOR fields: IntentParcel passes 0, MessengerParcel passes 1.
 */
package ipc.parcel;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class ParcelCreator implements Parcelable.Creator {

    // 0 creates IntentParcel instances, anything else MessengerParcel instances
    public final int type;

    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel dest) {
        switch (type) {
            case 0: {
                    Intent intent = null;
                    int child = ParcelReader.readHeader(dest);
                    // Reads fields until the end position returned by readHeader; unknown ids are
                    // skipped, so the intent stays null when id 1 never appears.
                    while (dest.dataPosition() < child) {
                        int pivot = dest.readInt();
                        // The char cast keeps only the low 16 bits of the field header, so a
                        // header int of 0x00080001 matches id 1.
                        switch ((char) pivot) {
                            case 1: intent = (Intent) ParcelReader.readParcelable(dest, pivot, Intent.CREATOR); break;
                            default: ParcelReader.skipField(dest, pivot);
                        }
                    }
                    ParcelReader.checkEnd(dest, child);
                    return new IntentParcel(intent);
            }
            default: {
                    // Reads back the single strong binder that MessengerParcel.writeToParcel
                    // wrote.
                    IBinder binder = dest.readStrongBinder();
                    return new MessengerParcel(binder);
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (type) {
            case 0: return new IntentParcel[size];
            default: return new MessengerParcel[size];
        }
    }
}
