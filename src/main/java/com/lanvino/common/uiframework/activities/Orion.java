/*
 * Starts activities either from a caller activity that is still live or, when none is available,
 * from the stored Application context as a new task. It also builds option bundles for launch
 * animations. The shared instance comes from BriaGraph through get(). Each showActivity overload
 * builds an explicit intent for the destination's activity class and copies any extras onto it.
 * The finishCurrent flag is honoured only on the activity path.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

/**
 * This is intended to keep track of important triggers and events among different
 * activities
 */
public final class Orion {
    private static final String TAG = "Orion";
    /**
     * Fallback context, used when the caller activity is null or its screen manager reports NONE
     * or DESTROYED.
     */
    private final Application mApplication;

    public Orion(Application application) {
        Log.i(TAG, "Created Orion");
        mApplication = application;
    }

    /**
     * Returns the instance held by BriaGraph rather than creating one.
     */
    public static Orion get() {
        return BriaGraph.INSTANCE.getOrion();
    }

    /**
     * Same as the next overload, with no extras.
     */
    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum destinationActivity, boolean finishCurrent) {
        showActivity(currentActivity, destinationActivity, null, finishCurrent);
    }

    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum destinationActivity,
                             @Nullable Bundle extra, boolean finishCurrent) {
        Log.d(TAG, "Starting activity: " + destinationActivity + ", current activity: " + currentActivity);

        final ScreenManager screenManager = currentActivity == null ? null : currentActivity.getNewScreenManager();
        // An activity whose state is NONE or DESTROYED is treated like no activity at all, so the
        // launch falls back to the application context; the short-circuit keeps a null
        // screenManager from being read.
        if (currentActivity != null &&
                screenManager.getActivityState() != EActivityState.NONE &&
                screenManager.getActivityState() != EActivityState.DESTROYED) {
            final Intent intent = new Intent(currentActivity, destinationActivity.getActivityClass());
            if (extra != null) {
                intent.putExtras(extra);
            }
            currentActivity.startActivity(intent);

            // Finishing comes after startActivity, so the destination is already requested before
            // the caller closes.
            if (finishCurrent) {
                currentActivity.finish();
            }
        } else {
            final Intent intent = new Intent(mApplication, destinationActivity.getActivityClass());
            if (extra != null) {
                intent.putExtras(extra);
            }
            // Required because an Application context has no activity task to join.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        }
    }

    /**
     * Same routing as the overload above, but it also sets the intent action. When mApplication is
     * null on the fallback path, the call does nothing.
     */
    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum destinationActivity, String action, @Nullable Bundle extra, boolean finishCurrent) {
        Log.d(TAG, "Starting activity: " + destinationActivity + ", current activity: " + currentActivity);

        final ScreenManager screenManager = currentActivity == null ? null : currentActivity.getNewScreenManager();
        if (currentActivity != null &&
                screenManager.getActivityState() != EActivityState.NONE &&
                screenManager.getActivityState() != EActivityState.DESTROYED) {
            final Intent intent = new Intent(currentActivity, destinationActivity.getActivityClass());
            intent.setAction(action);
            if (extra != null) {
                intent.putExtras(extra);
            }

            currentActivity.startActivity(intent);

            if (finishCurrent) {
                currentActivity.finish();
            }
        } else if (mApplication != null) {
            final Intent intent = new Intent(mApplication, destinationActivity.getActivityClass());
            intent.setAction(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extra != null) {
                intent.putExtras(extra);
            }

            mApplication.startActivity(intent);
        }
    }

    /**
     * Builds ActivityOptions anchored on the given view or, if none is given, on the focused
     * activity's content view. Returns null when neither exists.
     */
    public Bundle getRevealActivityBundle(@Nullable View pointer, boolean fadeInFadeOut) {
        if (pointer == null) {
            final Activity currentActivity = AbstractActivity.getFocusedActivity();
            if (currentActivity == null) {
                return null;
            }

            final View contentView = currentActivity.findViewById(android.R.id.content);
            if (contentView == null) {
                return null;
            }

            pointer = contentView;
        }

        ActivityOptions options = null;
        // Fading wins at any API level. Otherwise API 23+ uses a clip reveal from the view's
        // top-left over its measured size, API 22 uses a custom open animation, and older levels
        // get null.
        if (fadeInFadeOut) {
            options = ActivityOptions.makeCustomAnimation(pointer.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            options = ActivityOptions.makeClipRevealAnimation(pointer, 0, 0, pointer.getMeasuredWidth(), pointer.getMeasuredHeight());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            options = ActivityOptions.makeCustomAnimation(pointer.getContext(), R.anim.task_open_enter, R.anim.no_anim);
        }

        return options != null ? options.toBundle() : null;
    }
}
