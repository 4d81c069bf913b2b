/*
 * Handles WebView media permission requests for the Capacitor bridge. A request is granted
 * directly only when it asks just for audio or video capture and the app already holds the
 * matching Android permission; anything else goes to the bridge's default handling.
 */
package ru.norreno.chat;

import android.Manifest;
import android.webkit.PermissionRequest;

import androidx.core.content.PermissionChecker;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public final class PermissionWebChromeClient extends BridgeWebChromeClient {
    public final MainActivity activity;

    public PermissionWebChromeClient(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    /**
     * Every resource must pass: audio needs RECORD_AUDIO, video needs CAMERA, and any other
     * resource blocks the direct grant. A request for audio plus video with only RECORD_AUDIO
     * granted therefore falls back to super.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        boolean hasRequest = false;
        boolean canGrant = true;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                hasRequest = true;
                canGrant &=
                    PermissionChecker.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    ) == PermissionChecker.PERMISSION_GRANTED;
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                hasRequest = true;
                canGrant &=
                    PermissionChecker.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) == PermissionChecker.PERMISSION_GRANTED;
            } else {
                canGrant = false;
            }
        }
        if (!hasRequest || !canGrant) {
            super.onPermissionRequest(request);
            return;
        }
        // The grant is posted to the UI thread.
        activity.runOnUiThread(() -> request.grant(request.getResources()));
    }
}
