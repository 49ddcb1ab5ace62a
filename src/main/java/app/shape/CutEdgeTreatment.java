/*
 * Draws an edge as a straight line with a curved notch centered on it, bent to one side or the
 * other.
 */
package app.shape;

import androidx.annotation.NonNull;

import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.ShapePath;

/** An {@link EdgeTreatment} that draws a notch at the center of the edge, either inward or
 * outward. */
public class CutEdgeTreatment extends EdgeTreatment {

    public final float cornerSize;
    public final boolean inward;

    public CutEdgeTreatment(float cornerSize, boolean inward) {
        this.cornerSize = cornerSize;
        this.inward = inward;
    }

    @Override
    public void getEdgePath(
            float length, float center, float interpolation, @NonNull ShapePath shapePath) {
        // Both branches build the same path and differ only in the sign of the control point's y:
        // positive when inward, negative otherwise.
        if (inward) {
            // With length 100, center 50, cornerSize 10 and interpolation 1, the path goes to
            // (40,0), curves through control (50,10) to (60,0), then runs to (100,0). The curve
            // reaches depth 5, half the control offset, and interpolation 0 gives a straight edge.
            shapePath.lineTo(center - (cornerSize * interpolation), 0);
            shapePath.quadToPoint(
                    center,
                    cornerSize * interpolation,
                    center + (cornerSize * interpolation),
                    0);
            shapePath.lineTo(length, 0);
        } else {
            shapePath.lineTo(center - (cornerSize * interpolation), 0);
            shapePath.quadToPoint(
                    center,
                    -cornerSize * interpolation,
                    center + (cornerSize * interpolation),
                    0);
            shapePath.lineTo(length, 0);
        }
    }
}
