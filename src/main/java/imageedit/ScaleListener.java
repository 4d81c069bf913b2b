/*
 * Pinch listener that compounds each gesture step into the editor's m. It applies m as both the X
 * and Y scale of the view from b, then requests layout.
 */
package imageedit;

import android.view.ScaleGestureDetector;

import internal.ParameterChecks;

import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final IONCAMRImageEditorView view;

    public ScaleListener(IONCAMRImageEditorView view) {
        super();
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        ParameterChecks.checkNotNull(scaleGestureDetector, "scaleGestureDetector");
        // Factors multiply, so steps of 1.1 and 1.1 from 1.0 give 1.21.
        view.m *= scaleGestureDetector.getScaleFactor();
        IONCAMRImageEditorView.b(view).setScaleX(view.m);
        IONCAMRImageEditorView.b(view).setScaleY(view.m);
        IONCAMRImageEditorView.b(view).requestLayout();
        // Returning true marks the step as handled, so the detector measures the next factor from
        // here rather than from the gesture start.
        return true;
    }
}
