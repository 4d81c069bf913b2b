/*
 * Adapts many callback interfaces onto one class: each instance holds a tag and one captured
 * object, and whichever interface method is called casts that object to the type it needs. Methods
 * with several behaviours switch on the tag and either forward to a static helper or do the work
 * inline; the other methods ignore the tag. Inline work includes finishing the photo picker with
 * its result, turning window insets into padding, committing IME content, granting or denying web
 * permission requests, cleaning up event tables in transactions, and gzip JSON POSTs whose outcome
 * becomes a status, a wait time and an optional redirect.
 */
package app.tasks;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultCallback;

import b4.k_2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.community.safearea.SafeAreaPlugin;
import com.getcapacitor.n_2;
import com.getcapacitor.plugin.SystemBars;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Task;
import com.my.tracker.obfuscated.d3_2;
import com.my.tracker.obfuscated.f3_2;
import com.my.tracker.obfuscated.i0_2;
import com.my.tracker.obfuscated.m0_2;
import com.my.tracker.obfuscated.p2_2;
import com.my.tracker.obfuscated.q0_2;
import com.my.tracker.obfuscated.r0_2;
import com.my.tracker.obfuscated.u2_2;

import h2.i;

import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity;
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView;
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.jvm.internal.Intrinsics;

import m.v_2;

import r0.p0_2;
import r0.r_2;
import r0.t1_2;

import u3.m_2;

import u7.d0_2;
import u7.f0_2;
import u7.t_2;

/** Shared callback for several interfaces; the tag selects what is done with the captured object. */
public final class MultiCallback implements ActivityResultCallback, SynchronizationGuard.CriticalSection, c7.e_2, i5.d_2, n_2, r_2,
        d3_2, ProductDetailsResponseListener, i0_2.c_2, o0.f_2, i5.e_2 {
    /**
     * Picks the branch inside whichever switching method is called; the same number means
     * different things in different methods, and values with no case land in that method's default
     * branch.
     */
    public final int tag;
    /**
     * Cast to a different type by each method and branch, so it must match the type that the tag's
     * branch expects, or a ClassCastException follows.
     */
    public final Object captured;

    public MultiCallback(int tag, Object captured) {
        this.tag = tag;
        this.captured = captured;
    }

    /**
     * Fixes the tag at 15, the insets branch of g; the boolean is not read.
     */
    public MultiCallback(d3.b_2 insetsOwner, boolean ignored) {
        this.tag = 15;
        this.captured = insetsOwner;
    }

    @Override
    public final void a(Object source, Object flag, Object info) {
        ((p2_2) this.captured).b((u2_2) source, (Boolean) flag, (f3_2) info);
    }

    @Override
    public final void onActivityResult(Object result) {
        int tag = this.tag;
        Object target = this.captured;
        switch (tag) {
            case 0:
                GeolocationPlugin.e((GeolocationPlugin) target, (e.a_2) result);
                break;
            // Every tag other than 0 is treated as a photo-picker result, so captured must be the
            // picker activity and result a Uri or null.
            default:
                IONCAMROpenPhotoPickerActivity launcher = (IONCAMROpenPhotoPickerActivity) target;
                Uri uri = (Uri) result;
                int unused = IONCAMROpenPhotoPickerActivity.a;
                Intrinsics.checkNotNullParameter(launcher, "this$0");
                // Both paths set a result and finish the activity; only a selected URI is passed
                // to f and returned in an intent that carries it as data.
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.setFlags(1);
                    launcher.f(uri);
                    launcher.setResult(-1, intent);
                    launcher.finish();
                } else {
                    Log.d("PhotoPicker", "No media selected");
                    launcher.setResult(0);
                    launcher.finish();
                }
                break;
        }
    }

    @Override
    public final t1_2 g(View view, t1_2 insets) {
        int tag = this.tag;
        Object target = this.captured;
        switch (tag) {
            case 9:
                return SafeAreaPlugin.e((SafeAreaPlugin) target, view, insets);
            case 10:
                return SystemBars.c((SystemBars) target, view, insets);
            // Reads the root view from the owner's b field; when r0.i0_2.a gives insets for it,
            // calls o(8) on them and hands insets.f() straight to the view, but the original
            // insets are returned either way.
            case 15:
                View rootView = ((d3.b_2) target).b;
                WeakHashMap animators = p0_2.a;
                t1_2 rootInsets = r0.i0_2.a(rootView);
                if (rootInsets != null) {
                    rootInsets.a.o(8);
                    view.onApplyWindowInsets(insets.f());
                }
                return insets;
            default:
                IONCAMRImageEditorActivity editorActivity = (IONCAMRImageEditorActivity) target;
                int unused = IONCAMRImageEditorActivity.b;
                Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
                // The four values become left, top, right and bottom padding in setPadding's
                // argument order, so the editor view is inset by those amounts on each side.
                g0.c_2 systemInsets = insets.a.f(647);
                Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
                View editorView = (IONCAMRImageEditorView) editorActivity.a.getValue();
                Intrinsics.checkNotNullExpressionValue(editorView, "<get-editorView>(...)");
                editorView.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
                return insets;
        }
    }

    @Override
    public final void a(List list) {
        ((r0_2) this.captured).b(list);
    }

    /**
     * Ignores the tag; builds a ClipData with one item from b(), wraps it through a builder with
     * source value 2, and passes it to p0_2.i for the captured view, returning true only when that
     * call returns null.
     */
    public final boolean commitContent(sa.b_2 content, int flags, Bundle opts) {
        v_2 view = (v_2) this.captured;
        int sdkInt = Build.VERSION.SDK_INT;
        // On N_MR1 and later, with bit 1 of flags set, d() must succeed first; if it throws, a
        // warning is logged and false is returned without inserting anything.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags & 1) != 0) {
            try {
                ((t0.g_2) content.a).d();
            } catch (Exception exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((t0.g_2) content.a).a();
            // Copies opts rather than writing into the caller's Bundle, or makes a new one when it
            // is null, before adding the content info under the extra key.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        t0.g_2 contentInfo = (t0.g_2) content.a;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.b()));
        r0.c_2 builder;
        // API S and later use w7.c_2, while older versions fill r0.d_2's fields directly; both
        // carry the same clip and the same source value 2.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = new w7.c_2(clipData, 2);
        } else {
            r0.d_2 compatBuilder = new r0.d_2();
            builder = compatBuilder;
            compatBuilder.b = clipData;
            compatBuilder.c = 2;
        }
        // When the flag branch was skipped, opts is still whatever the caller passed, possibly
        // null.
        builder.d(contentInfo.e());
        builder.setExtras(opts);
        return p0_2.i(view, builder.build()) == null;
    }

    @Override
    public final boolean d() {
        i3.h_2 state = (i3.h_2) this.captured;
        // True when either the e or the f flag of the captured state is set.
        return state.e || state.f;
    }

    @Override
    public final void c(Task task) {
        int tag = this.tag;
        Object target = this.captured;
        // Tags 6 and 11 forward the task; tags 26, 27 and the default act only on the captured
        // object and ignore the task.
        switch (tag) {
            case 6:
                PushNotificationsPlugin.c((PushNotificationsPlugin) target, task);
                break;
            case 11:
                m0_2.b_2.b((m0_2.c_2) target, task);
                break;
            case 26:
                d0_2.b((Intent) target);
                break;
            case 27:
                ((f0_2) target).b.d(null);
                break;
            default:
                ((ScheduledFuture) target).cancel(false);
                break;
        }
    }

    @Override
    public final Object e(a4.d_2 container) {
        // Returns the captured object whatever the container and tag are.
        return this.captured;
    }

    @Override
    public final Object execute() {
        // Tags 1 and 2 return a value; tag 3 and every other tag do their work and then return
        // null.
        int tag = this.tag;
        Object target = this.captured;
        switch (tag) {
            case 1:
                // Reads every row of log_event_dropped inside a transaction and passes the cursor
                // to c4.i.H with an a4.b_2 callback sharing map and metricsBuilder; the
                // transaction is marked successful before returning, and the finally block ends it
                // on both return and exception.
                c4.i metricsStore = (c4.i) ((c4.c_2) target);
                metricsStore.getClass();
                int unused = y3.a_2.e;
                t_2 metricsBuilder = new t_2();
                metricsBuilder.b = null;
                metricsBuilder.c = new ArrayList();
                metricsBuilder.j_2 = null;
                metricsBuilder.a_4 = "";
                HashMap map = new HashMap();
                SQLiteDatabase metricsDb = metricsStore.m();
                metricsDb.beginTransaction();
                try {
                    y3.a_2 metrics = (y3.a_2) c4.i.H(metricsDb.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new a4.b_2(metricsStore, map, metricsBuilder, 3));
                    metricsDb.setTransactionSuccessful();
                    return metrics;
                } finally {
                    metricsDb.endTransaction();
                }
            case 2:
                c4.i eventStore = (c4.i) ((c4.d_2) target);
                // Rows older than b.c() minus j.d expire; for example 1,000,000 minus 600,000
                // gives a cutoff of 400,000, so only rows with timestamp_ms below 400,000 are
                // counted and deleted.
                long cutoff = eventStore.b.c() - eventStore.j.d;
                SQLiteDatabase eventsDb = eventStore.m();
                eventsDb.beginTransaction();
                try {
                    String[] selectionArgs = {String.valueOf(cutoff)};
                    // Per-transport counts are recorded through z with MESSAGE_TOO_OLD before the
                    // delete, and both statements use the same argument in the same transaction,
                    // so they match the same rows.
                    Cursor cursor = eventsDb.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", selectionArgs);
                    try {
                        while (cursor.moveToNext()) {
                            int count = cursor.getInt(0);
                            String transportName = cursor.getString(1);
                            eventStore.z(count, y3.c_2.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        // Closed in finally so a failing z call does not leak the cursor; the
                        // transaction then ends without being marked successful, so SQLite rolls
                        // it back.
                        cursor.close();
                    }
                    int deleted = eventsDb.delete("events", "timestamp_ms < ?", selectionArgs);
                    eventsDb.setTransactionSuccessful();
                    // The number of deleted rows, which is 0 when nothing is older than the
                    // cutoff.
                    return Integer.valueOf(deleted);
                } finally {
                    eventsDb.endTransaction();
                }
            case 3:
                c4.i healthStore = (c4.i) ((k_2) target).i;
                SQLiteDatabase healthDb = healthStore.m();
                healthDb.beginTransaction();
                try {
                    // Clears the dropped-event counts and stamps last_metrics_upload_ms with b.c()
                    // in one transaction, so either both changes apply or neither does.
                    healthDb.compileStatement("DELETE FROM log_event_dropped").execute();
                    healthDb.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + healthStore.b.c()).execute();
                    healthDb.setTransactionSuccessful();
                } finally {
                    healthDb.endTransaction();
                }
                break;
            default:
                t_2 initializer = (t_2) target;
                // For each item returned by o with c4.e_2(0), calls g0 on initializer.c with 1 and
                // false; an empty result does nothing.
                Iterable<v3.i> contexts = (Iterable<v3.i>) ((c4.i) ((c4.d_2) initializer.b)).o(new c4.e_2(0));
                for (v3.i context : contexts) {
                    ((a4.f_2) initializer.c).g0(context, 1, false);
                }
                break;
        }
        return null;
    }

    @Override
    public final void a(Boolean granted) {
        PermissionRequest permissionRequest = (PermissionRequest) this.captured;
        // The Boolean is unboxed, so a null argument throws; true grants every resource the
        // request asked for, and false denies the whole request.
        if (granted.booleanValue()) {
            permissionRequest.grant(permissionRequest.getResources());
        } else {
            permissionRequest.deny();
        }
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        q0_2.c((q0_2) this.captured, billingResult, queryProductDetailsResult);
    }

    /**
     * Posts request.b as gzip-compressed JSON to the URL in request.a and turns the outcome into a
     * d_2 holding a status code, a wait time and an optional redirect URL, using the captured
     * backend for the read timeout and the encoder.
     */
    public final com.google.crypto.tink.shaded.protobuf.d_2 send(t3.b_2 request) throws IOException {
        t3.c_2 backend = (t3.c_2) this.captured;
        URL url = (URL) request.a;
        String logTag = a.a_2.D("CctTransportBackend");
        if (Log.isLoggable(logTag, 4)) {
            Log.i(logTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds and the read timeout comes from backend.g;
        // redirects are not followed automatically, because 301, 302 and 307 are handed back below
        // with their Location.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.g);
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.c;
        // The key header is added only when request.c is non-null.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Both streams close at the end of the block, which writes the gzip trailer before the
        // response is read.
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            i encoder = backend.a_4;
            u3.i body = (u3.i) request.b;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipStream));
            j7.d_2 settings = (j7.d_2) encoder.b;
            j7.e_2 jsonWriter = new j7.e_2(bufferedWriter, settings.a, settings.b, settings.c, settings.d);
            jsonWriter.f(body);
            jsonWriter.h();
            jsonWriter.b.flush();
        } catch (ConnectException | UnknownHostException openError) {
            a.a_2.n("CctTransportBackend", "Couldn't open connection, returning with 500", openError);
            return new com.google.crypto.tink.shaded.protobuf.d_2(500, 0L, null);
        } catch (h7.b_2 | IOException encodeError) {
            a.a_2.n("CctTransportBackend", "Couldn't encode request, returning with 400", encodeError);
            return new com.google.crypto.tink.shaded.protobuf.d_2(400, 0L, null);
        }
        // getResponseCode can still throw an IOException, which propagates out of the method
        // instead of becoming a status.
        int responseCode = connection.getResponseCode();
        Integer statusCode = Integer.valueOf(responseCode);
        String statusTag = a.a_2.D("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode));
        }
        String headerField = connection.getHeaderField("Content-Type");
        a.a_2.m(headerField, "CctTransportBackend", "Content-Type: %s");
        a.a_2.m(connection.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s");
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, 0L, new URL(connection.getHeaderField("Location")));
        }
        // Every other non-200 code, such as 404 or 503, is returned with wait 0 and no URL.
        if (responseCode != 200) {
            return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, 0L, null);
        }
        try (InputStream inputStream = connection.getInputStream();
             InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            // m_2.a parses the body, and its a field becomes the wait value of the returned
            // result.
            long nextRequestWaitMillis = m_2.a(new BufferedReader(new InputStreamReader(responseStream))).a;
            return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, nextRequestWaitMillis, null);
        }
    }
}
