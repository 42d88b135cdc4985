/*
 * Returned by AppUtils.getRoundedCornerInfo. The fields are final, but the Point is stored as
 * passed in, not copied.
 */
package display;

import android.graphics.Point;

// A display's rounded corner: its index clockwise from the top left, radius and centre.
public final class CornerInfo {
    public final int corner;
    public final int radius;
    public final Point center;

    public CornerInfo(int corner, int radius, Point center) {
        this.corner = corner;
        this.radius = radius;
        this.center = center;
    }
}
