/*
 * Pure state machine plus icon factory. The caller passes in the current local mute, network mute
 * and lock flags and gets back a MuteInfo with the resulting states, which of them changed, and
 * the drawables to show. onMuteStateChanged only redraws states reported from outside, while
 * onMuteClicked also works out the next state. Both go through info(), which picks a cutout and an
 * overlay resource from the Builder and tints fresh copies of them. The roulette keeps no mute
 * state of its own, so the caller must pass back the states it last applied.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * The conference mute button: it shows the local (red) and network (blue) mute states together,
 * and each click moves to the next state of the round none, local, local and network, network,
 * none. A network mute locked by the moderator cannot be changed, so then only the local mute
 * toggles.
 */
public class MuteRoulette {

    /** What to show and which mute states a click changes. */
    public static class MuteInfo {
        /**
         * These are the resulting states. shouldSendLocal and shouldSendNetwork are true only for
         * a state that differs from the input, so the caller applies just those.
         */
        public final boolean localMuteState;
        public final boolean networkMuteState;
        public final boolean shouldSendLocal;
        public final boolean shouldSendNetwork;
        public final Drawable muteIcon;
        /**
         * Null for the unmuted state, and also whenever the chosen overlay resource was left at 0
         * in the Builder.
         */
        @Nullable public final Drawable overlayIcon;

        MuteInfo(boolean localMuteState, boolean networkMuteState, boolean shouldSendLocal, boolean shouldSendNetwork,
                 Drawable muteIcon, @Nullable Drawable overlayIcon) {
            this.localMuteState = localMuteState;
            this.networkMuteState = networkMuteState;
            this.shouldSendLocal = shouldSendLocal;
            this.shouldSendNetwork = shouldSendNetwork;
            this.muteIcon = muteIcon;
            this.overlayIcon = overlayIcon;
        }
    }

    /**
     * The builder is kept, not copied: info() reads its fields on every call, so setters called
     * after create() still take effect.
     */
    private final Builder mBuilder;

    private MuteRoulette(Builder builder) {
        mBuilder = builder;
    }

    @NonNull
    public static Builder builder(@NonNull Context context) {
        return new Builder(context);
    }

    /** The states as they now are; nothing is to be sent. */
    @NonNull
    public MuteInfo onMuteStateChanged(boolean localMute, boolean networkMute, boolean locked) {
        // Both send flags are false here, so the caller only refreshes the button.
        return info(localMute, networkMute, locked, false, false);
    }

    /** The next state of the round after the current one. */
    @NonNull
    public MuteInfo onMuteClicked(boolean localMute, boolean networkMute, boolean locked) {
        boolean nextLocal;
        boolean nextNetwork;
        // Locked: the network mute stays as it is and only the local mute flips. For example,
        // local off with network on becomes local on with network on, and only shouldSendLocal is
        // set.
        if (locked) {
            nextLocal = !localMute;
            nextNetwork = networkMute;
        } else if (!localMute && !networkMute) {
            nextLocal = true;
            nextNetwork = false;
        } else if (localMute && !networkMute) {
            nextLocal = true;
            nextNetwork = true;
        } else if (localMute) {
            nextLocal = false;
            nextNetwork = true;
        } else {
            // Only network is muted here, so the round returns to none.
            nextLocal = false;
            nextNetwork = false;
        }
        // The send flags are the states that changed, and in the unlocked round each click changes
        // exactly one of them. For example, going from local-only to both sets only
        // shouldSendNetwork.
        return info(nextLocal, nextNetwork, locked, nextLocal != localMute, nextNetwork != networkMute);
    }

    private MuteInfo info(boolean local, boolean network, boolean locked, boolean sendLocal, boolean sendNetwork) {
        final int cutout;
        final int overlay;
        // A locked network mute takes priority over the plain combinations: with local mute as
        // well it uses the All pair, otherwise the Locked pair.
        if (network && locked) {
            cutout = local ? mBuilder.mCutoutAll : mBuilder.mCutoutLocked;
            overlay = local ? mBuilder.mOverlayAll : mBuilder.mOverlayLocked;
        } else if (local && network) {
            cutout = mBuilder.mCutoutRedBlue;
            overlay = mBuilder.mOverlayRedBlue;
        } else if (local) {
            cutout = mBuilder.mCutoutRed;
            overlay = mBuilder.mOverlayRed;
        } else if (network) {
            cutout = mBuilder.mCutoutBlue;
            overlay = mBuilder.mOverlayBlue;
        } else {
            cutout = mBuilder.mCutoutNone;
            // With no mute there is no overlay; the 0 makes the overlay argument below null.
            overlay = 0;
        }
        final boolean muted = local || network;
        // The main icon takes the selected colour whenever either mute is on and the text colour
        // otherwise. The overlay always takes the tint colour.
        return new MuteInfo(local, network, sendLocal, sendNetwork,
                tinted(cutout, muted ? mBuilder.mSelectedColor : mBuilder.mTextColor),
                overlay == 0 ? null : tinted(overlay, mBuilder.mTintColor));
    }

    private Drawable tinted(@DrawableRes int resId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        final Drawable drawable = ContextCompat.getDrawable(mBuilder.mContext, resId).mutate();
        // SRC_IN keeps the drawable's shape and replaces all of its colours with the given one.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Every resource id and colour starts at 0 until its setter is called, and create() checks
     * none of them.
     */
    public static class Builder {
        private final Context mContext;
        private int mCutoutNone;
        private int mCutoutRedBlue;
        private int mCutoutAll;
        private int mCutoutLocked;
        private int mCutoutRed;
        private int mCutoutBlue;
        private int mOverlayLocked;
        private int mOverlayRedBlue;
        private int mOverlayAll;
        private int mOverlayRed;
        private int mOverlayBlue;
        private int mTextColor;
        private int mTintColor;
        private int mSelectedColor;

        private Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder setCutoutNone(@DrawableRes int resId) {
            mCutoutNone = resId;
            return this;
        }

        public Builder setCutoutRedBlue(@DrawableRes int resId) {
            mCutoutRedBlue = resId;
            return this;
        }

        public Builder setCutoutAll(@DrawableRes int resId) {
            mCutoutAll = resId;
            return this;
        }

        public Builder setCutoutLocked(@DrawableRes int resId) {
            mCutoutLocked = resId;
            return this;
        }

        public Builder setCutoutRed(@DrawableRes int resId) {
            mCutoutRed = resId;
            return this;
        }

        public Builder setCutoutBlue(@DrawableRes int resId) {
            mCutoutBlue = resId;
            return this;
        }

        public Builder setOverlayLocked(@DrawableRes int resId) {
            mOverlayLocked = resId;
            return this;
        }

        public Builder setOverlayRedBlue(@DrawableRes int resId) {
            mOverlayRedBlue = resId;
            return this;
        }

        public Builder setOverlayAll(@DrawableRes int resId) {
            mOverlayAll = resId;
            return this;
        }

        public Builder setOverlayRed(@DrawableRes int resId) {
            mOverlayRed = resId;
            return this;
        }

        public Builder setOverlayBlue(@DrawableRes int resId) {
            mOverlayBlue = resId;
            return this;
        }

        /** Text colour for the idle icon, tint for overlays, selected colour for a muted icon. */
        public Builder setColors(int textColor, int tintColor, int selectedColor) {
            mTextColor = textColor;
            mTintColor = tintColor;
            mSelectedColor = selectedColor;
            return this;
        }

        @NonNull
        public MuteRoulette create() {
            return new MuteRoulette(this);
        }
    }
}
