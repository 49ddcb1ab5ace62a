package app.shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.android.material.canvas.CanvasCompat.CanvasOperation;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;

/** Strategy for clipping a {@link android.view.View} to a {@link ShapeAppearanceModel}.
 * <p>The helper determines the appropriate clipping approach depending on the Android version. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class ShapeClipHelper {

    @Nullable
    public ShapeAppearanceModel shapeAppearance;

    public boolean forceCompatClippingEnabled = false;
    public boolean offsetZeroCornerEdgeBoundsEnabled = false;

    public RectF bounds = new RectF();
    public final Path clipPath = new Path();

    /** Creates the most suitable clip helper for the current API level. */
    @NonNull
    public static ShapeClipHelper create(@NonNull View view) {
        // API 33 and newer get PathClipHelper, API 22 to 32 the outline-based helper and older
        // levels the canvas-only helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new PathClipHelper(view);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new OutlineClipHelper(view);
        }
        return new LegacyClipHelper();
    }

    /** Returns whether the canvas is clipped instead of the view's outline. */
    public abstract boolean shouldUseCompatClipping();

    /** Applies clipping to the provided {@link Canvas}. */
    public void drawClipped(@NonNull Canvas canvas, @NonNull CanvasOperation canvasDrawer) {
        if (shouldUseCompatClipping() && !clipPath.isEmpty()) {
            // The save/restore pair keeps this clip from affecting anything drawn after this call.
            canvas.save();
            canvas.clipPath(clipPath);
            canvasDrawer.run(canvas);
            canvas.restore();
        } else {
            // An empty path, as before both bounds and shape are set, draws without clipping.
            canvasDrawer.run(canvas);
        }
    }

    /** Updates the clipped area size. */
    public void setBounds(@NonNull View view, @NonNull RectF bounds) {
        // The caller's RectF is kept by reference, so later changes to it are seen here.
        this.bounds = bounds;

        // The path is rebuilt before invalidation so the refresh sees the new bounds.
        updateClipPath();
        invalidateClip(view);
    }

    /** Updates the {@link ShapeAppearanceModel} used for clipping. */
    public void setShapeAppearance(@NonNull View view, @NonNull ShapeAppearanceModel value) {
        shapeAppearance = value;

        updateClipPath();
        invalidateClip(view);
    }

    /** Forces, or stops forcing, clipping on the canvas instead of the view's outline. */
    public void setForceCompatClippingEnabled(@NonNull View view, boolean enabled) {
        // Invalidates only on an actual change.
        if (enabled != forceCompatClippingEnabled) {
            forceCompatClippingEnabled = enabled;
            invalidateClip(view);
        }
    }

    public boolean isForceCompatClippingEnabled() {
        return forceCompatClippingEnabled;
    }

    /** Enables or disables expanding the bounds over edges between zero-size corners. */
    public void setOffsetZeroCornerEdgeBoundsEnabled(@NonNull View view, boolean enabled) {
        // Does not rebuild the path; only the state refreshed by invalidateClip changes.
        offsetZeroCornerEdgeBoundsEnabled = enabled;
        invalidateClip(view);
    }

    /** Forces the clip implementation to refresh its state. */
    public abstract void invalidateClip(@NonNull View view);

    public final void updateClipPath() {
        // With inverted bounds or no shape, the previous path is kept as it was.
        if (hasValidBounds() && shapeAppearance != null) {
            ShapeAppearancePathProvider.getInstance().calculatePath(shapeAppearance, 1f, bounds, clipPath);
        }
    }

    public final boolean hasValidBounds() {
        // Zero width or height passes here, unlike RectF.isEmpty; only inverted edges fail.
        return bounds.left <= bounds.right && bounds.top <= bounds.bottom;
    }
}
