/*
 * Parcelable that wraps a Messenger built on a binder and puts only that binder into a parcel;
 * ParcelCreator with any type other than 0 rebuilds it from readStrongBinder.
 */
package ipc.parcel;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerParcel implements Parcelable {

    public static final Parcelable.Creator<MessengerParcel> CREATOR = new ParcelCreator(1);

    public final Messenger messenger;

    public MessengerParcel(IBinder target)
    {
        this.messenger = new Messenger(target);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    /**
     * Equality and hash code both come from the binder, so two wrappers around the same binder
     * compare equal and hash alike.
     */
    @Override
    public final boolean equals(Object obj)
    {
        // Null, or any object that is not a MessengerParcel (the cast throws and is caught),
        // yields false.
        if (obj != null) {
            try {
                return this.messenger.getBinder()
                        .equals(((MessengerParcel) obj).messenger.getBinder());
            }
            catch (ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return this.messenger.getBinder().hashCode();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStrongBinder(this.messenger.getBinder());
    }
}
