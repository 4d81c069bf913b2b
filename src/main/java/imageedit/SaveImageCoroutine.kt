/*
 * Performs one image-editor operation chosen by stateId: crop and save, horizontal flip, or
 * rotation by -90 degrees. Each one reads the current bitmap from the view's image drawable, which
 * must be a BitmapDrawable. Flip and rotate put the new bitmap back into the view on the main
 * dispatcher. Crop and save writes a JPEG and ends the activity with a result.
 */
package imageedit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveImageCoroutine(

    private val editorView: IONCAMRImageEditorView,
    private val stateId: Int,

) {

    suspend fun run(): Unit = when (stateId) {
        0 -> {
            Log.d("IONCAMRImageEditorView", IONCAMRImageEditorView.a(editorView).frame.toString())
            val bitmap = (IONCAMRImageEditorView.b(editorView).drawable as BitmapDrawable).bitmap
            val frame = IONCAMRImageEditorView.a(editorView).frame
            val rect = Rect()
            // toInt truncates the float edges, and right and bottom come from the truncated left
            // and top plus the truncated size.
            rect.left = frame.left.toInt()
            rect.top = frame.top.toInt()
            rect.right = rect.left + frame.width().toInt()
            rect.bottom = rect.top + frame.height().toInt()
            val limitFrame = IONCAMRImageEditorView.a(editorView).limitFrame
            Log.d("IONCAMRImageEditorView", "${rect.left} ${rect.top} ${frame.width()} ${frame.height()}")
            // The bitmap is stretched to the limit frame's exact size without filtering, and the
            // crop rectangle is applied in that coordinate space.
            val scaled = Bitmap.createScaledBitmap(bitmap, limitFrame.width().toInt(), limitFrame.height().toInt(), false)

            // crop to the frame, clamped to the scaled bitmap's bounds
            val left = if (rect.left < 0) 0 else rect.left
            val top = if (rect.top < 0) 0 else rect.top
            // Keeps the crop inside the scaled bitmap: with a 1000-pixel width, a frame at left
            // 700 with width 400 gives min(400, 300) = 300.
            val width = minOf(rect.width(), scaled.width - left)
            val height = minOf(rect.height(), scaled.height - top)
            val cropped = Bitmap.createBitmap(scaled, left, top, width, height)

            val uri = editorView.p
            if (uri != null) {
                // The URI's string form is used as a file path, and the JPEG is written at quality
                // 100.
                val file = File(uri.toString())
                val stream = FileOutputStream(file)
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                stream.close()
            }
            // Without an output URI nothing was written, so the edit is reported as cancelled.
            val intent = Intent()
            if (uri != null) intent.putExtra("IMAGE_EDITOR_OUT_URI_EXTRAS", editorView.p.toString())
            (editorView.getContext() as Activity).setResult(if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
            (editorView.getContext() as Activity).finish()
        }

        1 -> {
            val bitmap = (IONCAMRImageEditorView.b(editorView).drawable as BitmapDrawable).bitmap
            val matrix = Matrix()
            // A negative x scale mirrors the image horizontally.
            matrix.postScale(-1.0f, 1.0f)
            val flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            // Callers launch this on Dispatchers.Default, so the view is updated on the main
            // thread.
            withContext(Dispatchers.Main) {
                IONCAMRImageEditorView.b(editorView).setImageBitmap(flipped)
            }
        }

        else -> {
            val bitmap = (IONCAMRImageEditorView.b(editorView).drawable as BitmapDrawable).bitmap
            val matrix = Matrix()
            matrix.postRotate(-90.0f)
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The width and height swap, so 4000×3000 gives 3000×4000.
            val scaled = Bitmap.createScaledBitmap(rotated, bitmap.height, bitmap.width, true)
            withContext(Dispatchers.Main) {
                IONCAMRImageEditorView.b(editorView).setImageBitmap(scaled)
            }
        }
    }

}
