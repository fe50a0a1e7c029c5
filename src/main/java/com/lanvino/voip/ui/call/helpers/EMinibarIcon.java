/*
 * Describes the two call minibar icons, chat and participants, with the view ids, drawable
 * resources and color settings each needs. The prepare methods tint those drawables with colors
 * from settings and store the results on the enum constant. The matching getters throw until their
 * prepare method has run. Each constant is a single shared instance, so every caller sees the same
 * cached drawables, and a later prepare call replaces them.
 */
package com.lanvino.voip.ui.call.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

public enum EMinibarIcon {
    PANEL_IM(
            R.id.call_activity_minibar_im_container,
            R.id.call_activity_minibar_im_selection,
            R.id.call_activity_minibar_im_icon,
            R.drawable.ic_conference_chat,
            R.drawable.ic_conference_chat_selected,
            ESetting.ColorCallNavBar, ESetting.ColorCallNavBar, ESetting.ColorPhoneSelection),

    PANEL_PARTICIPANTS(
            R.id.activity_vccs_minibar_part_container,
            R.id.activity_vccs_minibar_part_selection,
            R.id.activity_vccs_minibar_part_icon,
            R.drawable.tab_icon_participants,
            R.drawable.ic_participants_selected,
            ESetting.ColorCallNavBar, ESetting.ColorCallNavBar, ESetting.ColorPhoneSelection);
    

    /**
     * Alpha ranges 0 to 255. Full is opaque, and the reduced value of 150 leaves the selector at
     * about 59% opacity.
     */
    private static final int ALPHA_FULL = 255;
    private static final int ALPHA_REDUCED = 150;
    
    private final @IdRes int mContainerId;
    private final @IdRes int mSelectorViewId;
    private final @IdRes int mIconViewId;
    private final @DrawableRes int mIdleDrawableId;
    private final @DrawableRes int mActiveDrawableId;
    private final @NonNull ESetting mIdleColor;
    private final @NonNull ESetting mActiveColor;
    private final @NonNull ESetting mSelectorColor;

    /**
     * Built lazily by the prepare methods and null until then; the getters use that null to detect
     * the missing call.
     */
    private @Nullable Drawable mIdleDrawable;
    private @Nullable Drawable mActiveDrawable;
    private @Nullable Drawable mSelectorDrawable;


    EMinibarIcon(@IdRes int containerId,
                 @IdRes int selectorViewId,
                 @IdRes int iconViewId,
                 @DrawableRes int idleDrawableId,
                 @DrawableRes int activeDrawableId,
                 @NonNull ESetting idleColor,
                 @NonNull ESetting activeColor,
                 @NonNull ESetting selectorColor) {

        mContainerId = containerId;
        mSelectorViewId = selectorViewId;
        mIconViewId = iconViewId;
        mIdleDrawableId = idleDrawableId;
        mActiveDrawableId = activeDrawableId;
        mIdleColor = idleColor;
        mActiveColor = activeColor;
        mSelectorColor = selectorColor;
    }

    /**
     * Call this to prepare normal drawable. Must be called before #getIdleDrawable
     *
     * @param context
     */
    public void prepareIdleDrawable(@NonNull Context context) {
        Drawable rawDrawable = context.getResources().getDrawable(mIdleDrawableId);
        
        // The resting tint comes from the icon's idle color setting. The pressed and selected tint
        // is the contrast color of the brand default, so the icon stays visible on a brand-colored
        // highlight.
        int normalColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(mIdleColor));
        int activeColor = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault)));
        
        Drawable normalDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(rawDrawable, normalColor);
        Drawable activeDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(rawDrawable, activeColor);
        // Passing true builds a list with only a pressed state and a default state.
        mIdleDrawable = createMultiStateDrawable(normalDrawable, activeDrawable, activeDrawable, true);
    }
    
    /**
     * Call this to prepare active drawable. Must be called before #getActiveDrawable
     * 
     * @param context
     */
    public void prepareActiveDrawable(@NonNull Context context) {
        Drawable rawDrawable = context.getResources().getDrawable(mActiveDrawableId);

        // Uses the active color setting for the resting tint. Otherwise the drawable is built the
        // same way as the idle one, but from the active drawable resource.
        int normalColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(mActiveColor));
        int activeColor = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault)));

        Drawable normalDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(rawDrawable, normalColor);
        Drawable activeDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(rawDrawable, activeColor);
        mActiveDrawable = createMultiStateDrawable(normalDrawable, activeDrawable, activeDrawable, true);
    }

    /**
     * Call this to prepare the selector drawable. Must be called before #getSelectorDrawable
     *
     * @param context
     */
    public void prepareSelectorDrawable(@NonNull Context context) {
        Drawable rawDrawable = context.getResources().getDrawable(R.drawable.circle);
        
        int drawableColorRGB = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(mSelectorColor));
        // The decoded color is split into channels and rebuilt with alpha 255, dropping any alpha
        // in the setting; for example, 0x80112233 becomes 0xFF112233.
        int red = Color.red(drawableColorRGB);
        int green = Color.green(drawableColorRGB);
        int blue = Color.blue(drawableColorRGB);
        drawableColorRGB = Color.argb(ALPHA_FULL, red, green, blue);
        mSelectorDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(rawDrawable, drawableColorRGB);
        // Transparency is then applied once to the whole drawable, so the selector always ends up
        // at alpha 150 whatever alpha the setting held.
        mSelectorDrawable.setAlpha(ALPHA_REDUCED);
    }

    public final @IdRes int getContainerViewId() {
        return mContainerId;
    }

    public final @IdRes int getIconViewId() {
        return mIconViewId;
    }

    public @IdRes int getSelectorViewId() {
        return mSelectorViewId;
    }

    /**
     * Throws IllegalStateException until prepareIdleDrawable has stored a drawable on this
     * constant.
     */
    public @NonNull Drawable getIdleDrawable() {
        if(mIdleDrawable == null) {
            throw new IllegalStateException("You forgot to call #prepareIdleDrawable()");
        }
        
        return mIdleDrawable;
    }

    public @NonNull Drawable getActiveDrawable() {
        if(mActiveDrawable == null) {
            throw new IllegalStateException("You forgot to call #prepareActiveDrawable()");
        }

        return mActiveDrawable;
    }

    public @NonNull Drawable getSelectorDrawable() {
        if(mSelectorDrawable == null) {
            throw new IllegalStateException("You forgot to call #prepareSelectorDrawable()");
        }
        
        return mSelectorDrawable;
    }

    /**
     * Coloring helper
     */
    private static Drawable createMultiStateDrawable(@NonNull Drawable normal, @NonNull Drawable pressed, @NonNull Drawable selected, boolean isChecked) {
        // If any input is null, it logs and returns null instead of building a list.
        if (normal == null || pressed == null || selected == null) {
            Log.i("EMinibarIcon", "One of the drawables is null, returning null");
            return null;
        }

        // A StateListDrawable input is replaced by the child it is currently showing, so the
        // result holds flat drawables rather than nested state lists.
        if (normal instanceof StateListDrawable) {
            normal = normal.getCurrent();
        }
        if (pressed instanceof StateListDrawable) {
            pressed = pressed.getCurrent();
        }
        if (selected instanceof StateListDrawable) {
            selected = selected.getCurrent();
        }
        final int[] sel = new int[] { android.R.attr.state_selected };
        final int[] press = new int[] { android.R.attr.state_pressed };
        final int[] check = new int[] { android.R.attr.state_checked };
        final int[] active = new int[] { android.R.attr.state_activated };
        // A StateListDrawable uses the first state set that matches the view's state. Pressed is
        // added first so it wins, and the empty set added last matches everything, acting as the
        // default.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(press, pressed);
        if (!isChecked) {
            stateList.addState(sel, selected);
            stateList.addState(check, selected);
        }
        // In checked mode only pressed and default states exist. Entering a state swaps instantly,
        // while leaving one fades out over 200 milliseconds.
        if (isChecked) {
            stateList.addState(new int[0], normal);
            stateList.setEnterFadeDuration(0);
            stateList.setExitFadeDuration(200);
        } else {
            // In unchecked mode the activated state reuses the pressed drawable, and selected or
            // checked use the selected drawable.
            stateList.addState(active, pressed);
            stateList.addState(new int[0], normal);
        }
        return stateList;
    }
}
