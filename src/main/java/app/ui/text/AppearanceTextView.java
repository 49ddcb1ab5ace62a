/*
 * Extends the AppCompat text view so that a line height defined in a text appearance style takes
 * effect, both at construction and on later setTextAppearance calls. At construction,
 * initTextAppearance checks the theme flag, then whether the view's own attributes already set a
 * line height. Only if they don't is the referenced text appearance resolved and its line height
 * applied. Every styled-attribute lookup recycles its TypedArray before returning, and -1 marks a
 * value as not found throughout.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

// Text view that applies the line height of its text appearance when the theme enables it.
public class AppearanceTextView extends AppCompatTextView {
    public AppearanceTextView(@NonNull Context context) {
        this(context, null);
    }

    public AppearanceTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AppearanceTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped with any theme overlay before the super constructor runs, so
        // attributes resolve against the overlaid theme; initTextAppearance reads getContext(),
        // which is that wrapped context.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        initTextAppearance(attrs, defStyleAttr, 0);
    }

    @Deprecated
    public AppearanceTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is used for the overlay wrap and for the line-height lookup.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        initTextAppearance(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * True unless both lineHeight attributes from the XML or default style come back as -1, the
     * value readFirstAvailableDimension returns when neither is set.
     */
    public static boolean viewAttrsHasLineHeight(
            @NonNull Context context,
            @NonNull Resources.Theme theme,
            @Nullable AttributeSet attributeSet,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                attributeSet,
                R.styleable.MaterialTextView,
                defStyleAttr,
                defStyleRes);
        int lineHeight = readFirstAvailableDimension(context, typedArray,
                R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        typedArray.recycle();
        return lineHeight != -1;
    }

    public static boolean canApplyTextAppearanceLineHeight(final Context context) {
        // Reads the theme boolean textAppearanceLineHeightEnabled, treating an undefined attribute
        // as true, so line heights apply unless a theme turns them off.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    /**
     * Returns the textAppearance resource id from the view's attributes or default style, or -1
     * when none is set, which initTextAppearance treats as nothing to apply.
     */
    public static int findViewAppearanceResourceId(
            @NonNull Resources.Theme theme,
            @Nullable AttributeSet attributeSet,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                attributeSet,
                R.styleable.MaterialTextView,
                defStyleAttr,
                defStyleRes);

        int textAppearanceAttr = typedArray.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        typedArray.recycle();
        return textAppearanceAttr;
    }

    // Returns the first non-negative value read for the given attribute indices, or -1.
    public static int readFirstAvailableDimension(
            final @NonNull Context context,
            final @NonNull TypedArray array,
            final @NonNull @StyleableRes int... resourceIds) {
        int dimension = -1;
        // The loop stops at the first non-negative value, so callers' first index wins: if the
        // android lineHeight resolves to 20 pixels, the Material lineHeight is never read.
        for (int i = 0; i < resourceIds.length && dimension < 0; i++) {
            dimension = MaterialResources.getDimensionPixelSize(context, array, resourceIds[i], -1);
        }
        return dimension;
    }

    @Override
    public void setTextAppearance(@NonNull Context context,
                                  int resId) {
        // The superclass applies the appearance first so its line height can then override; the
        // flag is checked on the given context, not the view's.
        super.setTextAppearance(context, resId);
        if (canApplyTextAppearanceLineHeight(context)) {
            applyLineHeightFromViewAppearance(context.getTheme(), resId);
        }
    }

    public final void applyLineHeightFromViewAppearance(
            @NonNull Resources.Theme theme,
            int resId) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                resId,
                R.styleable.MaterialTextAppearance);
        int lineHeight =
                readFirstAvailableDimension(
                        this.getContext(),
                        typedArray,
                        R.styleable.MaterialTextAppearance_android_lineHeight,
                        R.styleable.MaterialTextAppearance_lineHeight);
        typedArray.recycle();
        // An appearance without a line height yields -1 and leaves the current line height
        // unchanged.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    public final void initTextAppearance(
            @Nullable AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {

        Context context = this.getContext();
        if (canApplyTextAppearanceLineHeight(context)) {
            Resources.Theme theme = context.getTheme();
            boolean hasLineHeight = viewAttrsHasLineHeight(context, theme, attrs, defStyleAttr, defStyleRes);
            if (!hasLineHeight) {
                int textAppearanceAttr = findViewAppearanceResourceId(theme, attrs, defStyleAttr, defStyleRes);
                if (textAppearanceAttr != -1) {
                    applyLineHeightFromViewAppearance(theme, textAppearanceAttr);
                }
            }
        }
    }
}
