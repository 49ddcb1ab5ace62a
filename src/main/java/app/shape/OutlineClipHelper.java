package app.shape;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

/** Outline-based clipping helper for API 22 and newer.
 * <p>It relies on {@link ViewOutlineProvider} to apply rounded clipping when possible. */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class OutlineClipHelper extends ShapeClipHelper {

    public boolean needsCompatClip = false;
    public float cornerRadius = 0f;

    public OutlineClipHelper(@NonNull View view) {
        // Replaces any outline provider already set on the view.
        setupOutlineProvider(view);
    }

    @UiThread
    private void setupOutlineProvider(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View v, Outline outline) {
                // With no shape or empty bounds, the outline is left untouched.
                if (shapeAppearance != null && !bounds.isEmpty()) {
                    // Edges are truncated to ints, so 10.7 becomes 10, while the radius stays
                    // fractional.
                    outline.setRoundRect(
                            (int) bounds.left,
                            (int) bounds.top,
                            (int) bounds.right,
                            (int) bounds.bottom,
                            cornerRadius);
                }
            }
        });
    }

    /**
     * True only when all four corners are cut treatments.
     */
    public static boolean hasOnlyCutCorners(@NonNull ShapeAppearanceModel shapeAppearance) {
        return shapeAppearance.getTopLeftCorner() instanceof CutCornerTreatment
                && shapeAppearance.getTopRightCorner() instanceof CutCornerTreatment
                && shapeAppearance.getBottomLeftCorner() instanceof CutCornerTreatment
                && shapeAppearance.getBottomRightCorner() instanceof CutCornerTreatment;
    }

    @Override
    public boolean canClip() {
        // False only when compat clipping is needed and clipping is disabled; the view then clips
        // to its outline instead.
        return !needsCompatClip || clipEnabled;
    }

    @Override
    public void invalidateClip(@NonNull View view) {
        // Must run before expandBoundsForCorners, which may overwrite the radius with a single
        // corner's size.
        cornerRadius = computeCornerRadius();
        // expandBoundsForCorners runs only when isRectShape is false, and it may widen bounds in
        // place.
        needsCompatClip = isRectShape() || expandBoundsForCorners();

        // Outline clipping is on exactly when canvas clipping is off.
        view.setClipToOutline(!canClip());

        if (canClip()) {
            // A canvas clip takes effect on redraw, while an outline clip needs the outline
            // recomputed.
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }

    @Dimension
    public float getCornerRadius() {
        return cornerRadius;
    }

    public final float computeCornerRadius() {
        if (shapeAppearance == null || bounds == null) {
            return 0f;
        }

        return shapeAppearance.getTopRightCornerSize().getCornerSize(bounds);
    }

    public final boolean isRectShape() {
        if (bounds.isEmpty() || shapeAppearance == null) {
            return false;
        }

        return shapeAppearance.isRoundRect(bounds);
    }

    public final boolean expandBoundsForCorners() {
        if (bounds.isEmpty() || shapeAppearance == null) {
            return false;
        }

        if (shadowEnabled && !shapeAppearance.isRoundRect(bounds) && hasOnlyCutCorners(shapeAppearance)) {
            // Sizes are resolved against the bounds before any widening.
            float topLeftSize = shapeAppearance.getTopLeftCornerSize().getCornerSize(bounds);
            float topRightSize = shapeAppearance.getTopRightCornerSize().getCornerSize(bounds);
            float bottomLeftSize = shapeAppearance.getBottomLeftCornerSize().getCornerSize(bounds);
            float bottomRightSize = shapeAppearance.getBottomRightCornerSize().getCornerSize(bounds);

            // Two zero corners on one side with matching opposite corners widen bounds on the zero
            // side. For example, left corners 0 and right corners 8 move the left edge out by 8
            // and set the radius to 8.
            if (topLeftSize == 0 && bottomLeftSize == 0 && topRightSize == bottomRightSize) {
                bounds.set(bounds.left - topRightSize, bounds.top, bounds.right, bounds.bottom);
                cornerRadius = topRightSize;
            } else if (topLeftSize == 0 && topRightSize == 0 && bottomLeftSize == bottomRightSize) {
                bounds.set(bounds.left, bounds.top - bottomLeftSize, bounds.right, bounds.bottom);
                cornerRadius = bottomLeftSize;
            } else if (topRightSize == 0 && bottomRightSize == 0 && topLeftSize == bottomLeftSize) {
                bounds.set(bounds.left, bounds.top, bounds.right + topLeftSize, bounds.bottom);
                cornerRadius = topLeftSize;
            } else if (bottomLeftSize == 0 && bottomRightSize == 0 && topLeftSize == topRightSize) {
                bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom + topLeftSize);
                cornerRadius = topLeftSize;
            } else {
                // Any other mix of sizes leaves bounds and radius unchanged.
                return false;
            }

            return true;
        }
        return false;
    }
}
