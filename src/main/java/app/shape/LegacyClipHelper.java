package app.shape;

import android.view.View;

import androidx.annotation.NonNull;

/** Clip helper that always clips on the canvas and redraws the view when the clip changes. */
public class LegacyClipHelper extends ShapeClipHelper {

    @Override
    public boolean shouldUseCompatClipping() {
        return true;
    }

    @Override
    public void invalidateClip(@NonNull View view) {
        // Nothing is redrawn until a shape and non-empty bounds are set.
        if (shapeAppearance == null || bounds.isEmpty() || !shouldUseCompatClipping()) {
            return;
        }

        view.invalidate();
    }
}
