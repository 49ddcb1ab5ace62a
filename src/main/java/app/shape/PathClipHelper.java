/*
 * Clips a view to the inherited clipPath through its outline: the constructor installs an outline
 * provider that hands the path over, and invalidateClip picks outline clipping or the compat path
 * according to forceCompatClippingEnabled.
 */
package app.shape;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/** Path-outline clipping helper for API 33 and newer.
 * <p>The outline takes the clip path itself, so any shape clips without redrawing. */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
public class PathClipHelper extends ShapeClipHelper {

    public PathClipHelper(@NonNull View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View v, Outline outline) {
                // An empty path leaves the outline untouched.
                if (!clipPath.isEmpty()) {
                    outline.setPath(clipPath);
                }
            }
        });
    }

    @Override
    public boolean shouldUseCompatClipping() {
        return forceCompatClippingEnabled;
    }

    @Override
    public void invalidateClip(@NonNull View view) {
        // Outline clipping is switched off whenever compat clipping is forced, so the two never
        // apply together.
        view.setClipToOutline(!shouldUseCompatClipping());

        if (shouldUseCompatClipping()) {
            view.invalidate();
        } else {
            // invalidateOutline makes the view ask getOutline again, so a changed clipPath takes
            // effect.
            view.invalidateOutline();
        }
    }
}
