/*
 * Returns one child view of an image editor, chosen by index: 0 is the cancel button, 1 the
 * cropper view, 2 the flip button, 3 the image view, 4 the OK button, and any other index,
 * negatives included, the rotate button. Each branch turns a resource name into an id through the
 * editor's d and passes that id to findViewById.
 */
package imageedit;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import functions.Function0;

import internal.FunctionBase;

import io.ionic.libs.ioncameralib.view.IONCAMRImageCropperView;
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView;

public final class ViewLookup extends FunctionBase implements Function0 {

    public final int index;
    public final IONCAMRImageEditorView editorView;

    public ViewLookup(IONCAMRImageEditorView view, int index) {
        // Arity 0: findView takes no arguments, and all its input comes from index and the
        // captured editor.
        super(0);
        this.index = index;
        this.editorView = view;
    }

    @Override
    public final Object findView() {
        int index = this.index;
        IONCAMRImageEditorView editorView = this.editorView;
        switch (index) {
            case 0: {
                int ignored = IONCAMRImageEditorView.r;
                // The cast fixes the widget type. A view of another class under that id throws
                // ClassCastException, while a missing view comes back as null.
                Button cancelButton = (Button) editorView.findViewById(editorView.d("id/cancelButton"));
                return cancelButton;
            }
            case 1: {
                int ignored = IONCAMRImageEditorView.r;
                IONCAMRImageCropperView cropperView = (IONCAMRImageCropperView) editorView.findViewById(editorView.d("id/cropperView"));
                return cropperView;
            }
            case 2: {
                int ignored = IONCAMRImageEditorView.r;
                ImageButton flipButton = (ImageButton) editorView.findViewById(editorView.d("id/flipButton"));
                return flipButton;
            }
            case 3: {
                int ignored = IONCAMRImageEditorView.r;
                ImageView imageView = (ImageView) editorView.findViewById(editorView.d("id/imageView"));
                return imageView;
            }
            case 4: {
                int ignored = IONCAMRImageEditorView.r;
                Button okButton = (Button) editorView.findViewById(editorView.d("id/OKButton"));
                return okButton;
            }
            default: {
                int ignored = IONCAMRImageEditorView.r;
                ImageButton rotateButton = (ImageButton) editorView.findViewById(editorView.d("id/rotateButton"));
                return rotateButton;
            }
        }
    }
}
