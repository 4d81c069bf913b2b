/*
 * Mutable integer point copied from an Android Point, with prev and next links and a radius that
 * starts at 120.
 */
package imageedit;

import android.graphics.Point;

public final class CropPoint {

    public float radius = 120.0F;
    public CropPoint prev;
    public CropPoint next;
    public int posX;
    public int posY;

    public CropPoint(Point point) {
        posX = point.x;
        posY = point.y;
    }
}
