/*
 * Adapts one Function1 callback to a CameraController, and the kind fixed at construction decides
 * how invoke treats its argument. Kinds 0, 1, 3 and 5 cast the argument to a CameraError and pass
 * it to the owner's sendError. Kinds 2 and 4 hand a list, together with the owner, to the static
 * handleResults. Kind 6 builds a JSObject from a VideoResult for the owner's currentCall and then
 * clears that call, and any other kind reports CAPTURE_VIDEO_ERROR. Every branch returns
 * Unit.INSTANCE, so callers get no value back; the only state touched is the owner's currentCall,
 * context and bridge.
 */
package camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import media.CameraError;
import media.VideoMetadata;
import media.VideoResult;

import util.PathUtil;

/// Function1 adapter that routes capture results and errors to a CameraController, selected by kind.
public final class CameraResultHandler implements Function1 {
    public CameraResultHandler(final CameraController owner, final int kind) {
        this.kind  = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke (final Object arg) {
        switch (this.kind) {
            case 0 -> {
                final CameraError result = (CameraError) arg;
                Intrinsics.e(result, "it");
                this.owner.sendError(result);
                return Unit.INSTANCE;
            }
            case 1 -> {
                final CameraError result = (CameraError) arg;
                Intrinsics.e(result, "it");
                this.owner.sendError(result);
                return Unit.INSTANCE;
            }
            case 2 -> {
                // The list goes through the static handleResults with the owner passed in
                // explicitly, rather than through an instance call on the owner.
                CameraController.handleResults(this.owner, (java.util.List) arg);
                return Unit.INSTANCE;
            }
            case 3 -> {
                this.owner.sendError((CameraError) arg);
                return Unit.INSTANCE;
            }
            case 4 -> {
                CameraController.handleResults(this.owner, (java.util.List) arg);
                return Unit.INSTANCE;
            }
            case 5 -> {
                this.owner.sendError((CameraError) arg);
                return Unit.INSTANCE;
            }
            case 6 -> {
                // Resolve the pending call with the recorded video and its metadata.
                final VideoResult video = (VideoResult) arg;
                // The raw path is wrapped as a file Uri because PathUtil.toWebPath takes a Uri
                // along with the owner's context and the bridge's localUrl.
                final java.io.File        videoFile   = new java.io.File(video.getPath());
                final android.net.Uri     videoUri    = android.net.Uri.fromFile(videoFile);
                final com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                ret.f(video.getType(), "type");
                ret.j("uri", video.getPath());
                ret.j("thumbnail", video.getThumbnail());
                ret.j("webPath", PathUtil.toWebPath(this.owner.context, this.owner.bridge.localUrl, videoUri));
                ret.k("saved", video.isSaved());
                final VideoMetadata videoMetadata = video.getMetadata();
                // A video without metadata still resolves, just with no metadata entry in the
                // result.
                if (videoMetadata != null) {
                    final com.getcapacitor.JSObject metadataRet = new com.getcapacitor.JSObject();
                    metadataRet.h(videoMetadata.getDuration(), "duration");
                    metadataRet.h(videoMetadata.getSize(), "size");
                    metadataRet.j("format", videoMetadata.getFormat());
                    metadataRet.j("resolution", videoMetadata.getResolution());
                    metadataRet.j("creationDate", videoMetadata.getCreationDate());
                    ret.h(metadataRet, "metadata");
                }
                // The call is read into a local first, so a missing call skips resolving without
                // throwing.
                final com.getcapacitor.PluginCall call = this.owner.currentCall;
                if (call != null) {
                    call.j(ret);
                }
                // Cleared even when no call was pending, so a second kind-6 result finds null and
                // resolves nothing.
                this.owner.currentCall = null;
                return Unit.INSTANCE;
            }
            // Any kind outside 0 to 6, for example 7, ignores its argument and reports
            // CAPTURE_VIDEO_ERROR.
            default -> {
                this.owner.sendError(CameraError.CAPTURE_VIDEO_ERROR);
                return Unit.INSTANCE;
            }
        }
    }

    public final int              kind;
    public final CameraController owner;
}
