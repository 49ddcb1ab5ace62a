package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import annotation.AttrResource;
import annotation.MaybeNull;
import annotation.NotNull;
import annotation.StyleResource;

import context.ThemedContext;

public class ThemeWrapperHelper {
  /**
   * Order matters: resolveThemeOverlayRes reads index 0 as the platform theme and index 1 as the
   * fallback.
   */
  public static final int[] themeAttrs = new int[] {
      android.R.attr.theme,
      resources.R.attr.theme
  };
  public static final int[] styleAttrs = new int[] {
      resources.R.attr.themeOverlay
  };

  @StyleResource
  public static int resolveThemeOverlayRes(@NotNull Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
    int themeId = ta.getResourceId(0, 0);
    int parentId = ta.getResourceId(1, 0);
    ta.recycle();
    // The platform theme attribute wins; the other is used only when the first is unset (0).
    return themeId != 0 ? themeId : parentId;
  }

  @StyleResource
  public static int getStyleAttrResId(@NotNull Context context,
      @MaybeNull AttributeSet attrs, @AttrResource int defStyleAttr,
      @StyleResource int defStyleRes) {
    // When attrs lacks themeOverlay, the value comes from defStyleAttr, then defStyleRes; 0 if
    // none sets it.
    TypedArray ta = context.obtainStyledAttributes(
        attrs, styleAttrs, defStyleAttr, defStyleRes);
    int resId = ta.getResourceId(0, 0);
    ta.recycle();
    return resId;
  }

  @NotNull
  public static Context wrapWithStyleOverlay(@NotNull Context context, @MaybeNull AttributeSet attrs,
      @AttrResource int defStyleAttr, @StyleResource int defStyleRes) {
    int styleResId = getStyleAttrResId(context, attrs, defStyleAttr, defStyleRes);
    // Skip wrapping when the context already carries this overlay
    boolean sameTheme = (context instanceof ThemedContext)
        && ((ThemedContext) context).getThemeResourceId() == styleResId;
    // 0 means no overlay was found, so the context is returned unchanged.
    if (styleResId != 0 && !sameTheme) {
      ThemedContext wrapped = new ThemedContext(context, styleResId);
      // Read from the original context, then forced on top of the overlay.
      int themeOverlayRes = resolveThemeOverlayRes(context, attrs);
      if (themeOverlayRes != 0) {
        wrapped.getTheme().applyStyle(themeOverlayRes, true);
      }
      return wrapped;
    }
    return context;
  }
}
