/*
 * Pair of crop points tied to a cropper view. The axis is chosen from the points' coordinates and
 * decides which coordinate of the midpoint is averaged and which is taken from the lowest point.
 */
package imageedit;

import internal.ParameterChecks;

import io.ionic.libs.ioncameralib.view.IONCAMRImageCropperView;

public final class CropBounds {

    public final IONCAMRImageCropperView editorView;
    public final CropPoint highest;
    public final CropPoint lowest;
    public float zoom;
    public CropAxis axis;

    public CropBounds(IONCAMRImageCropperView editorView, CropPoint lowest, CropPoint highest) {
        ParameterChecks.checkNotNull(lowest, "lowest");
        ParameterChecks.checkNotNull(highest, "highest");
        this.editorView = editorView;
        zoom = 120.0F;
        this.lowest = lowest;
        this.highest = highest;
        axis = CropAxis.HORIZONTAL;
        // A shared X gives HORIZONTAL. Otherwise a shared Y gives VERTICAL. When neither is
        // shared, the HORIZONTAL default stands.
        if (lowest.posX == highest.posX) {
            axis = CropAxis.HORIZONTAL;
            return;
        }
        if (lowest.posY == highest.posY) {
            axis = CropAxis.VERTICAL;
        }
    }

    public final int getMidX() {
        if (axis == CropAxis.HORIZONTAL) {
            return lowest.posX;
        }
        int lowX = lowest.posX;
        // Low plus half the span, truncated: for example, 10 and 31 give 10 + 21/2 = 20.
        return ((highest.posX - lowX) / 2) + lowX;
    }

    public final int getMidY() {
        if (axis == CropAxis.HORIZONTAL) {
            int lowY = lowest.posY;
            return ((highest.posY - lowY) / 2) + lowY;
        }
        return lowest.posY;
    }
}
