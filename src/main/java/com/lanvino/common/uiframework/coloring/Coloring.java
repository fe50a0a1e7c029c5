/*
 * Static helpers turn colour-setting strings into ARGB ints and derive contrast, darker and
 * lighter colours. Instance methods keep a Context for loading and recreating drawables when
 * tinting. The state-list helpers share the state arrays below and list the normal state last.
 * Pressed and selected, and for text and icons also checked, share one colour, so a highlighted
 * item looks like a pressed one.
 */
package com.lanvino.common.uiframework.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * The brand colours as the screens apply them: colour settings decoded to colours, contrast,
 * lighter and darker shades, tinted drawables and pressed-state backgrounds.
 */
public class Coloring {

    /**
     * State sets for the state lists below; each entry matches when the view has that state.
     */
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    /**
     * An empty set matches every state, so it works only as the last, fallback entry.
     */
    private static final int[] STATE_NORMAL = {};

    /** How much darkenColor and lightenColor move a colour towards black or white. */
    private static final float SHADE_FACTOR = 0.2f;

    @NonNull
    private final Context mContext;

    public Coloring(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Decodes a colour setting: hex digits with or without a leading '#' or "0x", RRGGBB (opaque)
     * or AARRGGBB. An empty or malformed value gives transparent.
     */
    @ColorInt
    public static int decodeColor(@Nullable String value) {
        // Null gives transparent, like any unreadable value.
        if (value == null) {
            return Color.TRANSPARENT;
        }
        // Example: " #FF8800 " trims to "#FF8800" and then loses its prefix, leaving six digits.
        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        try {
            // Parsing into a long lets eight-digit values above 7FFFFFFF fit before they are
            // narrowed to int.
            long parsed = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                // Six digits get full alpha: FF8800 becomes 0xFFFF8800.
                return (int) (parsed | 0xFF000000L);
            } else if (hex.length() == 8) {
                // Eight digits keep their own alpha: 80FF0000 casts to 0x80FF0000, a negative int.
                return (int) parsed;
            }
        } catch (NumberFormatException ignored) {
        }
        // Reached for other lengths, e.g. three-digit shorthand, and after a parse failure.
        return Color.TRANSPARENT;
    }

    /**
     * Black on light colours, white on dark ones (by perceived luminance).
     */
    @ColorInt
    public static int getContrastColor(@ColorInt int color) {
        // Weights red, green and blue by how bright they look: red (255,0,0) gives 0.299, so
        // white; yellow (255,255,0) gives 0.886, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    @ColorInt
    public static int darkenColor(@ColorInt int color) {
        // Scales each channel by 0.8 and keeps alpha: 200 becomes 160, and 0 stays 0.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * (1 - SHADE_FACTOR)),
                (int) (Color.green(color) * (1 - SHADE_FACTOR)),
                (int) (Color.blue(color) * (1 - SHADE_FACTOR)));
    }

    @ColorInt
    public static int lightenColor(@ColorInt int color) {
        // Moves each channel a fifth of the way to 255: 100 becomes 131, and 255 stays 255.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * SHADE_FACTOR),
                (int) (Color.green(color) + (255 - Color.green(color)) * SHADE_FACTOR),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * SHADE_FACTOR));
    }

    /**
     * A background in the normal colour that takes the pressed colour while pressed or selected.
     */
    @NonNull
    public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        // Pressed and selected are listed before the normal entry because the first matching entry
        // is the one drawn.
        states.addState(STATE_PRESSED, new ColorDrawable(pressedColor));
        states.addState(STATE_SELECTED, new ColorDrawable(pressedColor));
        states.addState(STATE_NORMAL, new ColorDrawable(normalColor));
        return states;
    }

    /**
     * Same as {@link #createBackgroundDrawable(int, int)}, laid out in the given bounds.
     */
    @NonNull
    public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor, @NonNull Rect bounds) {
        Drawable drawable = createBackgroundDrawable(normalColor, pressedColor);
        drawable.setBounds(bounds);
        return drawable;
    }

    /**
     * Text colours for a view on a {@link #createBackgroundDrawable} background: the given colour
     * normally, and the contrast of the pressed background while pressed, selected or checked.
     */
    @NonNull
    public static ColorStateList createContrastStateColors(@ColorInt int normalColor, @ColorInt int pressedBackgroundColor) {
        // All highlighted states share one contrast colour, e.g. a dark pressed background gives
        // white text.
        int pressed = getContrastColor(pressedBackgroundColor);
        return new ColorStateList(
                new int[][]{STATE_PRESSED, STATE_SELECTED, STATE_CHECKED, STATE_NORMAL},
                new int[]{pressed, pressed, pressed, normalColor});
    }

    /**
     * The icon tinted in the normal colour, and in the contrast of the pressed colour while
     * pressed, selected or checked.
     */
    @NonNull
    public Drawable createContrastStateDrawable(@ColorInt int normalColor, @ColorInt int pressedBackgroundColor, @NonNull Drawable icon) {
        // When the icon has a constant state, a new drawable is made from it for each tint, so the
        // pressed and normal entries do not share a colour filter.
        Drawable pressed = colorDrawable(icon.getConstantState() != null ? icon.getConstantState().newDrawable(mContext.getResources()) : icon,
                getContrastColor(pressedBackgroundColor));
        Drawable normal = colorDrawable(icon.getConstantState() != null ? icon.getConstantState().newDrawable(mContext.getResources()) : icon,
                normalColor);
        StateListDrawable states = new StateListDrawable();
        states.addState(STATE_PRESSED, pressed);
        states.addState(STATE_SELECTED, pressed);
        states.addState(STATE_CHECKED, pressed);
        states.addState(STATE_NORMAL, normal);
        return states;
    }

    /**
     * Tints the drawable (a mutated copy of it, so others sharing its state keep their colour).
     * The result is of the drawable's own class. Null stays null.
     */
    public Drawable colorDrawable(@Nullable Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        Drawable mutated = drawable.mutate();
        mutated.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    @Nullable
    public Drawable colorDrawable(@DrawableRes int drawableId, @ColorInt int color) {
        // Loads the resource through the context given to the constructor, then tints it as above.
        return colorDrawable(ContextCompat.getDrawable(mContext, drawableId), color);
    }
}
