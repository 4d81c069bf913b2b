/*
 * Binds one option button to the fragment that hosts it, with the action number fixed per button.
 * A click reads the host's pending request and, if one exists, updates the handler's settings
 * before opening the camera or the gallery for that request's call.
 */
package camera;

import android.view.View;

import com.getcapacitor.PluginCall;

/// Click listener for one of the prompt dialog's option buttons.
///
/// Runs the chosen option on the pending request, then dismisses the dialog.
public final class DialogButtonListener implements View.OnClickListener {
    public DialogButtonListener(
        final PromptDialogFragment host, final int action
    ) {
        this.host   = host;
        this.action = action;
    }

    @Override
    public final void onClick (final android.view.View view) {
        final PromptDialogFragment host = this.host;
        final PromptRequest request = host.request;

        // With no pending request, no option runs, but the code still goes on to the closing host
        // call below.
        if (request != null) {
            final CameraHandler handler = request.handler;
            final PluginCall call = request.call;
            // Action values other than 0 and 1 fall through the switch and only reach the closing
            // steps.
            switch (this.action) {
                case 0 -> {
                    // The source is written before opening, so the handler already holds the
                    // choice when openCamera or openGallery reads its settings.
                    handler.settings.source = 3;
                    handler.openCamera(call, false);
                }
                case 1 -> {
                    handler.settings.source = 2;
                    handler.openGallery(call);
                }
            }
        }

        final android.app.Dialog dialog = host.n0;
        if (dialog instanceof o5.e_2) {
            final o5.e_2 bottomsheetdialog = (o5.e_2) dialog;
            if (bottomsheetdialog.l == null) {
                bottomsheetdialog.e();
            }
            final boolean flag = bottomsheetdialog.l.I;
        }

        host.L(false, false);
    }

    public final PromptDialogFragment host;
    public final int                  action;
}
