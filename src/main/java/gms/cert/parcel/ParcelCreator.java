/*
 * Serves as the Parcelable.Creator for many record types, chosen by the kind fixed at
 * construction: kinds 0 to 17 map to particular classes, any other kind to BundleHolder. newArray
 * and createFromParcel switch on the same kind, so both switches must change together. Most kinds
 * read a header-delimited object: validateHeader yields the end position, a loop reads int headers
 * whose low 16 bits name the field, unknown ids are skipped, and ensureAtEnd closes the read.
 * Kinds 1, 4, 5, 6, 16 and 17 read plain values in fixed order. writeClientRecord writes the
 * fields kind 15 reads.
 */
package gms.cert.parcel;

import android.accounts.Account;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import reader.ParcelReader;

import java.util.ArrayList;

import ui.ParcelableFlags;

import records.IntArrayRecord;
import records.ComplexRecord;
import records.ServiceRecord;

import internal.ResponseRecord;
import internal.BinderRecord;
import internal.ClientRecord;
import internal.FeatureRecord;
import internal.NamedValue;
import internal.ItemList;
import internal.ItemRecord;
import internal.AccountRequest;
import internal.OptionsRecord;

import widgets.IntegerValue;
import savedstate.IntValue;
import bundles.BundleHolder;

import writer.ParcelWriter;

public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Selects the record type for both newArray and createFromParcel; it is final, so one instance
     * always builds one type.
     */
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Writes a ClientRecord in the layout that kind 15 of createFromParcel reads, with the same
     * field ids; changing an id here without changing the reader makes that field be skipped or
     * read into the wrong variable.
     */
    public static void writeClientRecord(ClientRecord request, Parcel parcel, int flags) {
        // The position returned here must reach finishObjectHeader at the end, which closes the
        // object around every field written in between.
        int start = ParcelWriter.beginObjectHeader(parcel, 20293);
        // Each int field is its header, carrying the field id and the size 4 of the single int
        // that follows, then the value itself.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(request.version);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(request.serviceId);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(request.clientVersion);
        // Unlike writeBinder and writeTypedArray, writeString takes the field id as its last
        // argument, so 4 here is the id.
        ParcelWriter.writeString(parcel, request.packageName, 4);
        // Binder, typed array, bundle and parcelable writes take the field id second; flags go
        // only to the typed-array and parcelable writes.
        ParcelWriter.writeBinder(parcel, 5, request.binder);
        ParcelWriter.writeTypedArray(parcel, 6, request.scopes, flags);
        ParcelWriter.writeBundle(parcel, 7, request.extras);
        ParcelWriter.writeParcelable(parcel, 8, request.account, flags);
        // No field 9 is written; the reader treats id 9 like any unknown id and skips it.
        ParcelWriter.writeTypedArray(parcel, 10, request.defaultOptions, flags);
        ParcelWriter.writeTypedArray(parcel, 11, request.options, flags);
        ParcelWriter.writeHeader(parcel, 12, 4);
        // Booleans go out as int 1 or 0 under an int header; the reader takes them back with
        // readBoolean.
        parcel.writeInt(request.enabled ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 13, 4);
        parcel.writeInt(request.mode);
        ParcelWriter.writeHeader(parcel, 14, 4);
        parcel.writeInt(request.persistent ? 1 : 0);
        ParcelWriter.writeString(parcel, request.tag, 15);
        // Must come after the last field, since it closes the object begun at start.
        ParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new OptionRecord[size];
            case 1:
                return new ParcelableFlags[size];
            case 2:
                return new Scope[size];
            case 3:
                return new Status[size];
            case 4:
                return new ServiceRecord[size];
            case 5:
                return new IntArrayRecord[size];
            case 6:
                return new ComplexRecord[size];
            case 7:
                return new NamedValue[size];
            case 8:
                return new ItemList[size];
            case 9:
                return new ItemRecord[size];
            case 10:
                return new AccountRequest[size];
            case 11:
                return new BinderRecord[size];
            case 12:
                return new OptionsRecord[size];
            case 13:
                return new ResponseRecord[size];
            case 14:
                return new FeatureRecord[size];
            case 15:
                return new ClientRecord[size];
            case 16:
                return new IntegerValue[size];
            case 17:
                return new IntValue[size];
            // Every kind outside 0 to 17, negative ones included, falls here, mirroring the
            // BundleHolder branch of createFromParcel.
            default:
                return new BundleHolder[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Builds the object for this kind from the parcel's current position; any field absent
        // from the parcel keeps the default its case assigns before the loop.
        switch (this.kind) {
            case 0: {
                // validateHeader reads the object header and returns the end position that the
                // loop below runs to.
                int end = ParcelReader.validateHeader(parcel);
                String name = null;
                int version = 0;
                // Stays -1 when field 3 is absent, unlike the other numbers here, which default to
                // 0.
                long longVersion = -1;
                boolean flag = false;
                // The condition compares the position with end on each pass, so every reader call
                // must move the position past its field or the loop would not finish.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Keeping only the low 16 bits gives the field id, while the whole header
                    // still goes to each ParcelReader call; a header whose low 16 bits are 3
                    // routes to readLong whatever its upper bits hold.
                    char fieldId = (char) header;
                    // If an id repeats, the later read overwrites the earlier one; this holds for
                    // every loop in this method.
                    if (fieldId == 1) {
                        name = ParcelReader.readString(parcel, header);
                    } else if (fieldId == 2) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 3) {
                        longVersion = ParcelReader.readLong(parcel, header);
                    } else if (fieldId != 4) {
                        // Unknown ids are skipped rather than rejected, so a parcel carrying
                        // fields this code does not know still reads.
                        ParcelReader.skipField(parcel, header);
                    } else {
                        flag = ParcelReader.readBoolean(parcel, header);
                    }
                }
                // Called with the same end that validateHeader returned, closing the read against
                // that bound.
                ParcelReader.ensureAtEnd(parcel, end);
                return new OptionRecord(name, version, longVersion, flag);
            }
            case 1: {
                // The byte is read after the constructor has been handed the parcel, so anything
                // that constructor reads must sit before the byte; any nonzero byte means true.
                ParcelableFlags parcelableFlags = new ParcelableFlags(parcel);
                parcelableFlags.value = parcel.readByte() != 0;
                return parcelableFlags;
            }
            // Field 1 is the version and field 2 the scope string; missing, they stay 0 and null.
            case 2: {
                int end = ParcelReader.validateHeader(parcel);
                int version = 0;
                String scopeUri = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        scopeUri = ParcelReader.readString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new Scope(version, scopeUri);
            }
            // Field ids 1 to 4 are the status code, message, PendingIntent and ConnectionError,
            // passed to Status in that same order; both parcelables are read through their
            // CREATORs.
            case 3: {
                int end = ParcelReader.validateHeader(parcel);
                String message = null;
                ConnectionError connectionError = null;
                int statusCode = 0;
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        statusCode = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        message = ParcelReader.readString(parcel, header);
                    } else if (fieldId == 3) {
                        pendingIntent = (PendingIntent) ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        connectionError = (ConnectionError) ParcelReader.readParcelable(parcel, header, ConnectionError.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new Status(statusCode, message, pendingIntent, connectionError);
            }
            // Reads three ints in fixed order with no header or field ids, so the writer must emit
            // exactly this sequence.
            case 4: {
                ServiceRecord serviceRecord = new ServiceRecord();
                serviceRecord.position = parcel.readInt();
                serviceRecord.offset = parcel.readInt();
                // Only a stored 1 gives true; 0 or 2 both give false.
                serviceRecord.fromEnd = parcel.readInt() == 1;
                return serviceRecord;
            }
            case 5: {
                IntArrayRecord intArrayRecord = new IntArrayRecord();
                intArrayRecord.position = parcel.readInt();
                intArrayRecord.gapDirection = parcel.readInt();
                intArrayRecord.hasGapAfter = parcel.readInt() == 1;
                // A count precedes the array; only a positive count allocates and fills
                // gapPerSpan, so 0 or a negative count leaves that field as construction set it.
                int readInt = parcel.readInt();
                if (readInt > 0) {
                    int[] gaps = new int[readInt];
                    intArrayRecord.gapPerSpan = gaps;
                    // readIntArray fills the array just allocated in place, so its size comes from
                    // the count read above.
                    parcel.readIntArray(gaps);
                }
                return intArrayRecord;
            }
            case 6: {
                ComplexRecord complexRecord = new ComplexRecord();
                complexRecord.anchorPosition = parcel.readInt();
                complexRecord.visibleAnchorPosition = parcel.readInt();
                // Both sizes are stored even when zero or negative, but each array is allocated
                // and read only when its size is positive; a size of 0 leaves spanOffsets
                // untouched.
                int offsetsSize = parcel.readInt();
                complexRecord.spanOffsetsSize = offsetsSize;
                if (offsetsSize > 0) {
                    int[] offsets = new int[offsetsSize];
                    complexRecord.spanOffsets = offsets;
                    parcel.readIntArray(offsets);
                }
                int lookupSize = parcel.readInt();
                complexRecord.spanLookupSize = lookupSize;
                if (lookupSize > 0) {
                    int[] lookup = new int[lookupSize];
                    complexRecord.spanLookup = lookup;
                    parcel.readIntArray(lookup);
                }
                // The three booleans follow both arrays, each true only when the stored int is 1.
                complexRecord.reverseLayout = parcel.readInt() == 1;
                complexRecord.anchorFromEnd = parcel.readInt() == 1;
                complexRecord.lastLayoutRtl = parcel.readInt() == 1;
                // The list comes last and its elements are unparceled with IntArrayRecord's class
                // loader.
                complexRecord.fullSpanItems = parcel.readArrayList(IntArrayRecord.class.getClassLoader());
                return complexRecord;
            }
            // Field 1 is the int and field 2 the name; NamedValue takes them in that order.
            case 7: {
                int end = ParcelReader.validateHeader(parcel);
                String name = null;
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        value = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        name = ParcelReader.readString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new NamedValue(value, name);
            }
            case 8: {
                int end = ParcelReader.validateHeader(parcel);
                int version = 0;
                ArrayList arrayList = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        // Field 2 is a list whose elements are each built by ItemRecord.CREATOR;
                        // when absent the list stays null.
                        arrayList = ParcelReader.readTypedList(parcel, header, ItemRecord.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ItemList(version, arrayList);
            }
            // Field ids 1 to 9 match the ItemRecord constructor's argument order; ids 4 and 5 are
            // longs, 6 and 7 strings, the rest ints.
            case 9: {
                int end = ParcelReader.validateHeader(parcel);
                // Field 9 defaults to -1 while every other number defaults to 0.
                int overrideId = -1;
                int method = 0;
                int resultCode = 0;
                int serviceId = 0;
                int latency = 0;
                String moduleId = null;
                String entryPoint = null;
                long startTime = 0;
                long endTime = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            method = ParcelReader.readInt(parcel, header);
                            break;
                        case 2:
                            resultCode = ParcelReader.readInt(parcel, header);
                            break;
                        case 3:
                            serviceId = ParcelReader.readInt(parcel, header);
                            break;
                        case 4:
                            startTime = ParcelReader.readLong(parcel, header);
                            break;
                        case 5:
                            endTime = ParcelReader.readLong(parcel, header);
                            break;
                        case 6:
                            moduleId = ParcelReader.readString(parcel, header);
                            break;
                        case 7:
                            entryPoint = ParcelReader.readString(parcel, header);
                            break;
                        case 8:
                            latency = ParcelReader.readInt(parcel, header);
                            break;
                        case 9:
                            overrideId = ParcelReader.readInt(parcel, header);
                            break;
                        default:
                            ParcelReader.skipField(parcel, header);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ItemRecord(method, resultCode, serviceId, startTime, endTime, moduleId, entryPoint, latency, overrideId);
            }
            // Ids 1 and 3 are ints, 2 an Account and 4 a GoogleSignInAccount, each parcelable read
            // through its CREATOR.
            case 10: {
                int end = ParcelReader.validateHeader(parcel);
                Account account = null;
                int version = 0;
                int sessionId = 0;
                GoogleSignInAccount googleSignInAccount = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        account = (Account) ParcelReader.readParcelable(parcel, header, Account.CREATOR);
                    } else if (fieldId == 3) {
                        sessionId = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) ParcelReader.readParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new AccountRequest(version, account, sessionId, googleSignInAccount);
            }
            // Field 2 carries a binder and field 3 a ConnectionError; the booleans at ids 4 and 5
            // default to false.
            case 11: {
                int end = ParcelReader.validateHeader(parcel);
                int version = 0;
                IBinder iBinder = null;
                ConnectionError connectionError = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        iBinder = ParcelReader.readBinder(parcel, header);
                    } else if (fieldId == 3) {
                        connectionError = (ConnectionError) ParcelReader.readParcelable(parcel, header, ConnectionError.CREATOR);
                    } else if (fieldId == 4) {
                        firstFlag = ParcelReader.readBoolean(parcel, header);
                    } else if (fieldId != 5) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        secondFlag = ParcelReader.readBoolean(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new BinderRecord(version, iBinder, connectionError, firstFlag, secondFlag);
            }
            case 12: {
                int end = ParcelReader.validateHeader(parcel);
                int version = 0;
                int batchPeriod = 0;
                int maxCalls = 0;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        firstFlag = ParcelReader.readBoolean(parcel, header);
                    } else if (fieldId == 3) {
                        secondFlag = ParcelReader.readBoolean(parcel, header);
                    } else if (fieldId == 4) {
                        batchPeriod = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 5) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        maxCalls = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                // The constructor takes the version, then the ints from ids 4 and 5, then the
                // booleans from ids 2 and 3, an order that differs from the field ids.
                return new OptionsRecord(version, batchPeriod, maxCalls, firstFlag, secondFlag);
            }
            // Unlike the other header-read kinds, the result is built with a no-argument
            // constructor and its fields set after the loop, so any field not present stays null
            // or 0.
            case 13: {
                int end = ParcelReader.validateHeader(parcel);
                Bundle bundle = null;
                FeatureRecord featureRecord = null;
                int code = 0;
                OptionRecord[] optionRecords = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Field 1 is a Bundle; ids 2 and 4 are an OptionRecord array and a
                        // FeatureRecord read through their CREATORs.
                        bundle = ParcelReader.readBundle(parcel, header);
                    } else if (fieldId == 2) {
                        optionRecords = (OptionRecord[]) ParcelReader.readTypedArray(parcel, header, OptionRecord.CREATOR);
                    } else if (fieldId == 3) {
                        code = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 4) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        featureRecord = (FeatureRecord) ParcelReader.readParcelable(parcel, header, FeatureRecord.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                ResponseRecord responseRecord = new ResponseRecord();
                responseRecord.bundle = bundle;
                responseRecord.options = optionRecords;
                responseRecord.code = code;
                responseRecord.feature = featureRecord;
                return responseRecord;
            }
            case 14: {
                int end = ParcelReader.validateHeader(parcel);
                OptionsRecord optionsRecord = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                int maxCount = 0;
                int[] firstIds = null;
                int[] secondIds = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            // Field 1 nests an OptionsRecord read through its CREATOR.
                            optionsRecord = (OptionsRecord) ParcelReader.readParcelable(parcel, header, OptionsRecord.CREATOR);
                            break;
                        case 2:
                            firstFlag = ParcelReader.readBoolean(parcel, header);
                            break;
                        case 3:
                            secondFlag = ParcelReader.readBoolean(parcel, header);
                            break;
                        case 4: {
                            // Int arrays are read inline: readSize gives the field's byte length,
                            // and a length of 0 yields null rather than an empty array.
                            int size = ParcelReader.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size == 0) {
                                firstIds = null;
                                break;
                            } else {
                                int[] createIntArray = parcel.createIntArray();
                                // Jumps to the field's start plus its length whatever
                                // createIntArray consumed, keeping the next header read aligned;
                                // size 12 at position 100 puts the next header read at 112.
                                parcel.setDataPosition(dataPosition + size);
                                firstIds = createIntArray;
                                break;
                            }
                        }
                        case 5:
                            // Field 5 is the int that sits between the two arrays in the
                            // constructor call.
                            maxCount = ParcelReader.readInt(parcel, header);
                            break;
                        case 6: {
                            // Repeats the field 4 steps for the second array.
                            int size = ParcelReader.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size == 0) {
                                secondIds = null;
                                break;
                            } else {
                                int[] createIntArray = parcel.createIntArray();
                                parcel.setDataPosition(dataPosition + size);
                                secondIds = createIntArray;
                                break;
                            }
                        }
                        default:
                            ParcelReader.skipField(parcel, header);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                // Constructor arguments follow field ids 1 to 6 in order.
                return new FeatureRecord(optionsRecord, firstFlag, secondFlag, firstIds, maxCount, secondIds);
            }
            case 15: {
                int end = ParcelReader.validateHeader(parcel);
                int version = 0;
                int serviceId = 0;
                int clientVersion = 0;
                int mode = 0;
                String packageName = null;
                IBinder iBinder = null;
                boolean enabled = false;
                boolean persistent = false;
                String tag = null;
                // Scopes, extras and both option arrays start from defaults, so a missing field
                // gives ClientRecord's default arrays and an empty Bundle instead of null.
                Scope[] scopeArr = ClientRecord.defaultScopes;
                Bundle bundle = new Bundle();
                Account account = null;
                OptionRecord[] defaultOptions = ClientRecord.defaultOptions;
                // Both option arrays begin as the same defaultOptions reference and diverge only
                // when field 10 or 11 is read.
                OptionRecord[] options = defaultOptions;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            version = ParcelReader.readInt(parcel, header);
                            break;
                        case 2:
                            serviceId = ParcelReader.readInt(parcel, header);
                            break;
                        case 3:
                            clientVersion = ParcelReader.readInt(parcel, header);
                            break;
                        case 4:
                            packageName = ParcelReader.readString(parcel, header);
                            break;
                        case 5:
                            iBinder = ParcelReader.readBinder(parcel, header);
                            break;
                        case 6:
                            scopeArr = (Scope[]) ParcelReader.readTypedArray(parcel, header, Scope.CREATOR);
                            break;
                        case 7:
                            // A field 7 replaces the empty default Bundle with whatever readBundle
                            // returns.
                            bundle = ParcelReader.readBundle(parcel, header);
                            break;
                        case 8:
                            account = (Account) ParcelReader.readParcelable(parcel, header, Account.CREATOR);
                            break;
                        // Id 9 has no field here and is skipped exactly as unknown ids are.
                        case 9:
                        default:
                            ParcelReader.skipField(parcel, header);
                            break;
                        case 10:
                            // Fields 10 and 11 are read the same way into separate arrays.
                            defaultOptions = (OptionRecord[]) ParcelReader.readTypedArray(parcel, header, OptionRecord.CREATOR);
                            break;
                        case 11:
                            options = (OptionRecord[]) ParcelReader.readTypedArray(parcel, header, OptionRecord.CREATOR);
                            break;
                        case 12:
                            enabled = ParcelReader.readBoolean(parcel, header);
                            break;
                        case 13:
                            mode = ParcelReader.readInt(parcel, header);
                            break;
                        case 14:
                            persistent = ParcelReader.readBoolean(parcel, header);
                            break;
                        case 15:
                            tag = ParcelReader.readString(parcel, header);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                // Arguments follow field ids 1 to 15 with 9 left out, matching what
                // writeClientRecord writes.
                return new ClientRecord(version, serviceId, clientVersion, packageName, iBinder, scopeArr, bundle, account, defaultOptions, options, enabled, mode, persistent, tag);
            }
            case 16: {
                IntegerValue integerValue = new IntegerValue(parcel);
                // readValue runs after the constructor has been handed the parcel; a stored null
                // stays null, while a stored value that is not an Integer makes the cast throw
                // ClassCastException.
                integerValue.value = (Integer) parcel.readValue(IntegerValue.class.getClassLoader());
                return integerValue;
            }
            case 17: {
                IntValue intValue = new IntValue(parcel);
                // A plain int, read after the constructor has been handed the parcel.
                intValue.value = parcel.readInt();
                return intValue;
            }
            // Every kind outside 0 to 17 lands here; only field 2 is read, as a Bundle, and the
            // Bundle stays null when field 2 is absent.
            default: {
                int end = ParcelReader.validateHeader(parcel);
                Bundle bundle = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 2) {
                        ParcelReader.skipField(parcel, header);
                    } else {
                        bundle = ParcelReader.readBundle(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new BundleHolder(bundle);
            }
        }
    }
}
