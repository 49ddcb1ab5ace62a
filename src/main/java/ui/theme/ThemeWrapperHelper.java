/*
 * Builds a themed context from a view's attributes: it looks up a materialThemeOverlay style from
 * those attributes or the default style, wraps the context in a ContextThemeWrapper using it, and
 * then applies any platform or app theme attribute on top.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.velbeto.extremetour.R;

public class ThemeWrapperHelper {
  /**
   * Index order matters: slot 0 is the platform theme attribute and slot 1 the app one, and
   * resolveThemeOverlayRes prefers slot 0.
   */
  public static final int[] themeAttrs = new int[] {
      android.R.attr.theme,
      R.attr.theme
  };
  public static final int[] styleAttrs = new int[] {
      R.attr.materialThemeOverlay
  };

  @StyleRes
  public static int resolveThemeOverlayRes(@NonNull Context context, AttributeSet attrs) {
    TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
    int themeId = ta.getResourceId(0, 0);
    int parentId = ta.getResourceId(1, 0);
    ta.recycle();
    // For example, with only the app theme set themeId is 0, so parentId is returned; with neither
    // set the result is 0.
    return themeId != 0 ? themeId : parentId;
  }

  @StyleRes
  public static int getStyleAttrResId(@NonNull Context context,
      @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
      @StyleRes int defStyleRes) {
    TypedArray ta = context.obtainStyledAttributes(
        attrs, styleAttrs, defStyleAttr, defStyleRes);
    int resId = ta.getResourceId(0, 0);
    ta.recycle();
    return resId;
  }

  @NonNull
  public static Context wrapWithStyleOverlay(@NonNull Context context, @Nullable AttributeSet attrs,
      @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    int styleResId = getStyleAttrResId(context, attrs, defStyleAttr, defStyleRes);
    // Skip wrapping when the context already carries this overlay
    boolean sameTheme = (context instanceof ContextThemeWrapper)
        && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
    // With no overlay (0) the original context is returned unchanged.
    if (styleResId != 0 && !sameTheme) {
      ContextThemeWrapper wrapped = new ContextThemeWrapper(context, styleResId);
      int themeOverlayRes = resolveThemeOverlayRes(context, attrs);
      if (themeOverlayRes != 0) {
        // force true lets the theme attribute's values override those of the overlay.
        wrapped.getTheme().applyStyle(themeOverlayRes, true);
      }
      return wrapped;
    }
    return context;
  }
}
