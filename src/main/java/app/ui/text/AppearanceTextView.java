package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import i.N_2;
import i.P_2;
import i.g0_2;

import s.V_2;

// Text view that applies the line height of its text appearance when the theme enables it.
public class AppearanceTextView extends V_2 {
    public AppearanceTextView(@N_2 Context context) {
        this(context, null);
    }

    public AppearanceTextView(@N_2 Context context, @P_2 AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AppearanceTextView(@N_2 Context context, @P_2 AttributeSet attrs, int defStyleAttr) {
        // The context given to super is what getContext returns later, so initTextAppearance reads
        // its theme from that context.
        super(M3.a_2.c(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        initTextAppearance(attrs, defStyleAttr, 0);
    }

    @Deprecated
    public AppearanceTextView(@N_2 Context context, @P_2 AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Only the wrapped context sees defStyleRes; the superclass call takes just three
        // arguments.
        super(M3.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        initTextAppearance(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * True when either attribute index yields a value other than -1. The array is recycled before
     * returning.
     */
    public static boolean hasTextAppearance(
            @N_2 Context context,
            @N_2 Resources.Theme theme,
            @P_2 AttributeSet attributeSet,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                attributeSet,
                W2.a_2.o_2.eo,
                defStyleAttr,
                defStyleRes);
        // A result of -1 means neither attribute gave a value.
        int textAppearance = getFirstResourceId(context, typedArray,
                W2.a_2.o_2.go, W2.a_2.o_2.ho);
        typedArray.recycle();
        return textAppearance != -1;
    }

    public static boolean isFontStyleEnabled(final Context context) {
        return B3.b_2.b(context, W2.a_2.c_2.Li, true);
    }

    public static int getTextAppearanceAttr(
            @N_2 Resources.Theme theme,
            @P_2 AttributeSet attributeSet,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                attributeSet,
                W2.a_2.o_2.eo,
                defStyleAttr,
                defStyleRes);

        // Returns -1 when no resource is referenced, and the caller relies on that.
        int textAppearanceAttr = typedArray.getResourceId(W2.a_2.o_2.fo, -1);
        typedArray.recycle();
        return textAppearanceAttr;
    }

    // Returns the first non-negative value read for the given attribute indices, or -1.
    public static int getFirstResourceId(
            final @N_2 Context context,
            final @N_2 TypedArray array,
            final @N_2 @g0_2 int... resourceIds) {
        // Stops at the first non-negative result. For example, if the first index gives -1 and the
        // second gives 24, the result is 24. With no indices it returns -1.
        int resourceId = -1;
        for (int i = 0; i < resourceIds.length && resourceId < 0; i++) {
            resourceId = B3.c_2.b(context, array, resourceIds[i], -1);
        }
        return resourceId;
    }

    @Override
    public void setTextAppearance(@N_2 Context context,
                                  int resId) {
        super.setTextAppearance(context, resId);
        // The superclass applies the appearance first, so the line height set afterwards takes
        // priority over it. This happens only when the theme flag is on.
        if (isFontStyleEnabled(context)) {
            applyTextAppearance(context.getTheme(), resId);
        }
    }

    public final void applyTextAppearance(
            @N_2 Resources.Theme theme,
            int resId) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                resId,
                W2.a_2.o_2.Zn);
        int textAppearance =
                getFirstResourceId(
                        this.getContext(),
                        typedArray,
                        W2.a_2.o_2.bo,
                        W2.a_2.o_2.co);
        typedArray.recycle();
        // Zero counts as found here. Negative results leave the current line height unchanged.
        if (textAppearance >= 0) {
            setLineHeight(textAppearance);
        }
    }

    public final void initTextAppearance(
            @P_2 AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {

        Context context = this.getContext();
        if (isFontStyleEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            boolean hasTextAppearance = hasTextAppearance(context, theme, attrs, defStyleAttr, defStyleRes);
            // If the view's own attributes already yield a value, the appearance is not applied
            // over it.
            if (!hasTextAppearance) {
                int textAppearanceAttr = getTextAppearanceAttr(theme, attrs, defStyleAttr, defStyleRes);
                if (textAppearanceAttr != -1) {
                    applyTextAppearance(theme, textAppearanceAttr);
                }
            }
        }
    }
}
