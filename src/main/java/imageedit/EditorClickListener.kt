/*
 * Handles clicks on the image editor's buttons, with the fixed actionId choosing what happens:
 * cancel and close the activity, or launch an image operation on the Default dispatcher in a new
 * scope.
 */
package imageedit

import android.app.Activity
import android.content.Intent
import android.view.View
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditorClickListener(
    private val actionId: Int,
    private val editorView: IONCAMRImageEditorView
): View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            // An empty intent with RESULT_CANCELED reports that the edit was abandoned.
            0 -> {
                (editorView.getContext() as Activity).setResult(Activity.RESULT_CANCELED, Intent())
                (editorView.getContext() as Activity).finish()
            }

            // actionId and the SaveImageCoroutine state differ: 1 runs state 2, the -90 degree
            // rotation.
            1 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    SaveImageCoroutine(editorView,2).run()
                }
            }

            // State 0 crops, saves and finishes the activity.
            2 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    SaveImageCoroutine(editorView,0).run()
                }
            }

            else -> {
                // Any other action runs state 1, the horizontal flip.
                CoroutineScope(Dispatchers.Default).launch {
                    SaveImageCoroutine(editorView,1).run()
                }
            }
        }
    }
}
