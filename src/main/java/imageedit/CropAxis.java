/*
 * Two orientations that CropBounds uses to decide which coordinate to average.
 */
package imageedit;

public enum CropAxis {
    HORIZONTAL,
    VERTICAL;

    CropAxis() {
    }
}
