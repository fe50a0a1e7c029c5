/*
 * Static helpers that show or hide a view with a circular reveal, a vertical move, or a fade
 * combined with a slide, each lasting 250 ms. The reveal pair uses the view's diagonal as the full
 * radius. The other helpers drive the view's own property animator, so a new call on the same view
 * takes over the properties it animates.
 */
package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Show and hide animations of views.
 */
public final class AnimationUtils {

    /** Bundle flag: the view is made INVISIBLE once the animation ends. */
    public static final String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION";

    private static final long DURATION_MS = 250;
    /** How far (in part of the view's height) a view slides while it fades. */
    private static final float SLIDE_FRACTION = 0.25f;

    private AnimationUtils() {
    }

    /**
     * Shows the view as a circle growing from the point (in the view's coordinates).
     */
    public static void revealShowView(@NonNull View view, @NonNull Point center) {
        view.setVisibility(View.VISIBLE);
        // A circular reveal needs an attached view; a detached view is simply shown at once.
        if (!view.isAttachedToWindow()) {
            return;
        }
        // The diagonal reaches every corner from any centre inside the view: 300 x 400 gives a
        // radius of 500.
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        Animator reveal = ViewAnimationUtils.createCircularReveal(view, center.x, center.y, 0, radius);
        reveal.setDuration(DURATION_MS);
        reveal.start();
    }

    /**
     * Hides the view as a circle shrinking to the point (in the view's coordinates); the view is
     * INVISIBLE afterwards.
     */
    public static void revealHideView(@NonNull final View view, @NonNull Point center) {
        // With no animation possible, the view is hidden at once, which is the same end state as
        // the animated path.
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        Animator hide = ViewAnimationUtils.createCircularReveal(view, center.x, center.y, radius, 0);
        hide.setDuration(DURATION_MS);
        // onAnimationEnd also runs after a cancel, so the view ends INVISIBLE either way.
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        hide.start();
    }

    /**
     * Moves the view up from where it is to the vertical offset (translation).
     *
     * @param args {@link #FLAG_MAKE_INVISIBLE_AFTER_ANIMATION} hides the view at the end
     */
    public static void animateViewUp(@NonNull final View view, int translationY, @Nullable Bundle args) {
        // The flag is read once, here. A missing bundle or key leaves the view visible.
        final boolean hide = args != null && args.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false);
        // translationY is a target, not a step: two calls with 100 leave the view at 100. The end
        // action is skipped if the animation is cancelled.
        view.animate().translationY(translationY).setDuration(DURATION_MS).withEndAction(() -> {
            if (hide) {
                view.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Moves the view down from the vertical offset (translation) back to its place.
     */
    public static void animateViewDown(@NonNull View view, int fromTranslationY) {
        // Jumps to the start offset first, so the animation begins there wherever the view sat
        // before.
        view.setTranslationY(fromTranslationY);
        view.animate().translationY(0).setDuration(DURATION_MS).start();
    }

    /**
     * Shows the view fading in while it slides into its place from below.
     */
    public static void fadeInSlideIn(@NonNull View view, @Nullable AnimatorListenerAdapter listener) {
        view.setAlpha(0f);
        // Starts a quarter of the height lower: a 200 px view starts 50 px down. Before layout the
        // height is 0, so only the fade shows.
        view.setTranslationY(view.getHeight() * SLIDE_FRACTION);
        view.setVisibility(View.VISIBLE);
        // A null listener clears any listener an earlier call left on this view's animator.
        view.animate().alpha(1f).translationY(0).setDuration(DURATION_MS).setListener(listener).start();
    }

    /**
     * Fades the view out while it slides down; the listener hides or removes it at the end.
     */
    public static void fadeOutSlideOut(@NonNull View view, @Nullable AnimatorListenerAdapter listener) {
        view.animate().alpha(0f).translationY(view.getHeight() * SLIDE_FRACTION).setDuration(DURATION_MS)
                .setListener(listener).start();
    }
}
