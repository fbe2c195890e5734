/*
 * Reads twelve color attributes from the context's theme once, at construction, and exposes them
 * as ARGB ints through getters. The values are a snapshot: a later theme change shows only in a
 * new instance.
 */
package app.auth.ui;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeColors {
    private final int primaryColor;
    private final int primaryVariantColor;
    private final int secondaryColor;
    private final int secondaryVariantColor;
    private final int backgroundColor;
    private final int surfaceColor;
    private final int errorColor;
    private final int onPrimaryColor;
    private final int onSecondaryColor;
    private final int onBackgroundColor;
    private final int onSurfaceColor;
    private final int onErrorColor;

    public ThemeColors(Context context) {
        ParamChecks.checkNotNullParameter(context, "context");
        // The index constants used below must match the positions of their attributes in
        // ThemeColorAttrs.ATTRS, since the TypedArray returns values in that array's order.
        TypedArray ta = context.obtainStyledAttributes(ThemeColorAttrs.ATTRS);
        ParamChecks.checkNotNullExpressionValue(ta, "obtainStyledAttributes(...)");
        // getColor falls back to the default when the theme lacks the attribute; -16777216 is
        // opaque black, 0xFF000000, used for the primary and secondary families.
        this.primaryColor = ta.getColor(ThemeColorAttrs.PRIMARY, -16777216);
        this.primaryVariantColor = ta.getColor(ThemeColorAttrs.PRIMARY_VARIANT, -16777216);
        this.secondaryColor = ta.getColor(ThemeColorAttrs.SECONDARY, -16777216);
        this.secondaryVariantColor = ta.getColor(ThemeColorAttrs.SECONDARY_VARIANT, -16777216);
        // From here on the fallback is -1, opaque white, 0xFFFFFFFF, including for errorColor and
        // every on* color.
        this.backgroundColor = ta.getColor(ThemeColorAttrs.BACKGROUND, -1);
        this.surfaceColor = ta.getColor(ThemeColorAttrs.SURFACE, -1);
        this.errorColor = ta.getColor(ThemeColorAttrs.ERROR, -1);
        this.onPrimaryColor = ta.getColor(ThemeColorAttrs.ON_PRIMARY, -1);
        this.onSecondaryColor = ta.getColor(ThemeColorAttrs.ON_SECONDARY, -1);
        this.onBackgroundColor = ta.getColor(ThemeColorAttrs.ON_BACKGROUND, -1);
        this.onSurfaceColor = ta.getColor(ThemeColorAttrs.ON_SURFACE, -1);
        this.onErrorColor = ta.getColor(ThemeColorAttrs.ON_ERROR, -1);
        // A recycled TypedArray must not be read again, so every value is copied into a field
        // first.
        ta.recycle();
    }

    public final int getPrimaryVariantColor() {
        return this.primaryVariantColor;
    }

    public final int getSecondaryColor() {
        return this.secondaryColor;
    }

    public final int getPrimaryColor() {
        return this.primaryColor;
    }

    public final int getSecondaryVariantColor() {
        return this.secondaryVariantColor;
    }

    public final int getErrorColor() {
        return this.errorColor;
    }

    public final int getOnErrorColor() {
        return this.onErrorColor;
    }

    public final int getOnSurfaceColor() {
        return this.onSurfaceColor;
    }

    public final int getOnPrimaryColor() {
        return this.onPrimaryColor;
    }

    public final int getOnBackgroundColor() {
        return this.onBackgroundColor;
    }

    public final int getOnSecondaryColor() {
        return this.onSecondaryColor;
    }

    public final int getSurfaceColor() {
        return this.surfaceColor;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }
}
