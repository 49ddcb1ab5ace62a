package app.shape;

import android.graphics.Outline;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

/** Outline-based clipping helper for API 22 and newer.
 * <p>It relies on {@link ViewOutlineProvider} to apply rounded clipping when possible. */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class OutlineClipHelper extends ShapeClipHelper {

    public boolean canUseViewOutline = false;
    public float cornerRadius = 0f;
    /** The outline's bounds: the clip bounds, widened over zero-size corners when offsetting is on. */
    public final RectF outlineBounds = new RectF();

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
                            (int) outlineBounds.left,
                            (int) outlineBounds.top,
                            (int) outlineBounds.right,
                            (int) outlineBounds.bottom,
                            cornerRadius);
                }
            }
        });
    }

    /**
     * True only when all four corners are rounded treatments, the only ones an outline can draw.
     */
    public static boolean hasOnlyRoundedCorners(@NonNull ShapeAppearanceModel shapeAppearance) {
        return shapeAppearance.getTopLeftCorner() instanceof RoundedCornerTreatment
                && shapeAppearance.getTopRightCorner() instanceof RoundedCornerTreatment
                && shapeAppearance.getBottomLeftCorner() instanceof RoundedCornerTreatment
                && shapeAppearance.getBottomRightCorner() instanceof RoundedCornerTreatment;
    }

    @Override
    public boolean shouldUseCompatClipping() {
        // False only when the outline can draw the shape and compat clipping is not forced; the
        // view then clips to its outline instead.
        return !canUseViewOutline || forceCompatClippingEnabled;
    }

    @Override
    public void invalidateClip(@NonNull View view) {
        // Must run before expandBoundsForCorners, which may overwrite the radius with a single
        // corner's size.
        cornerRadius = computeCornerRadius();
        outlineBounds.set(bounds);
        // expandBoundsForCorners runs only when isShapeRoundRect is false, and it may widen
        // outlineBounds, never the caller's bounds.
        canUseViewOutline = isShapeRoundRect() || expandBoundsForCorners();

        // Outline clipping is on exactly when canvas clipping is off.
        view.setClipToOutline(!shouldUseCompatClipping());

        if (shouldUseCompatClipping()) {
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

    public final boolean isShapeRoundRect() {
        if (bounds.isEmpty() || shapeAppearance == null) {
            return false;
        }

        return shapeAppearance.isRoundRect(bounds);
    }

    public final boolean expandBoundsForCorners() {
        if (bounds.isEmpty() || shapeAppearance == null) {
            return false;
        }

        if (offsetZeroCornerEdgeBoundsEnabled && !shapeAppearance.isRoundRect(bounds) && hasOnlyRoundedCorners(shapeAppearance)) {
            // Sizes are resolved against the bounds before any widening.
            float topLeftSize = shapeAppearance.getTopLeftCornerSize().getCornerSize(bounds);
            float topRightSize = shapeAppearance.getTopRightCornerSize().getCornerSize(bounds);
            float bottomLeftSize = shapeAppearance.getBottomLeftCornerSize().getCornerSize(bounds);
            float bottomRightSize = shapeAppearance.getBottomRightCornerSize().getCornerSize(bounds);

            // Two zero corners on one side with matching opposite corners widen the outline on the
            // zero side. For example, left corners 0 and right corners 8 move the left edge out by 8
            // and set the radius to 8.
            if (topLeftSize == 0 && bottomLeftSize == 0 && topRightSize == bottomRightSize) {
                outlineBounds.set(bounds.left - topRightSize, bounds.top, bounds.right, bounds.bottom);
                cornerRadius = topRightSize;
            } else if (topLeftSize == 0 && topRightSize == 0 && bottomLeftSize == bottomRightSize) {
                outlineBounds.set(bounds.left, bounds.top - bottomLeftSize, bounds.right, bounds.bottom);
                cornerRadius = bottomLeftSize;
            } else if (topRightSize == 0 && bottomRightSize == 0 && topLeftSize == bottomLeftSize) {
                outlineBounds.set(bounds.left, bounds.top, bounds.right + topLeftSize, bounds.bottom);
                cornerRadius = topLeftSize;
            } else if (bottomLeftSize == 0 && bottomRightSize == 0 && topLeftSize == topRightSize) {
                outlineBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom + topLeftSize);
                cornerRadius = topLeftSize;
            } else {
                // Any other mix of sizes leaves the outline and radius unchanged.
                return false;
            }

            return true;
        }
        return false;
    }
}
