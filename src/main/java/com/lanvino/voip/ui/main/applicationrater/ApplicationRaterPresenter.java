/*
 * Holds the current stage of a two-step app rating dialog and turns the user's choices into
 * review-driver actions and outside intents. The screen reads the stage and subscribes to
 * UPDATE_VIEW, which fires whenever the stage changes. Each handle method first reports the choice
 * to the review driver taken from the shared app graph. Two of them then open a link, but only
 * after confirming that some activity can handle it.
 */
package com.lanvino.voip.ui.main.applicationrater;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.store.GoodReviewDriver;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class ApplicationRaterPresenter extends AbstractPresenter
{
    private static final String TAG = "ApplicationRaterPresenter";


    /**
     * Starts on the enjoyment question. The screen overwrites it with the restored value when it
     * is created.
     */
    private Stage mCurrentStage = Stage.AreYouEnjoying;

    // region - Settings
    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    public int getColor(ESetting id){
        // Settings store colors as strings, and decodeColor turns them into the int color the
        // views need.
        return Coloring.decodeColor( getSettings().getStr(id) );
    }
    // endregion

    // region - Currently displayed stage
    public void setStage(Stage stage) {
        mCurrentStage = stage;

        firePresenterEvent(Events.UPDATE_VIEW);
    }

    public Stage getCurrentStage() {
        return mCurrentStage;
    }

    public void showRate() {
        Log.i(TAG, "Moving to rate dialog.");

        // Sets the field directly instead of calling setStage but fires the same event, so the
        // effect matches setStage(Stage.Rate).
        mCurrentStage = Stage.Rate;
        firePresenterEvent(Events.UPDATE_VIEW);
    }
    // endregion

    // region - Actions
    public void handleEnjoyingNo() {
        Log.i(TAG, "User not enjoying Bria.");

        BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.NotEnjoying);

        // The new-task flag lets the activity start from the presenter's context, which need not
        // be an activity. If no app resolves the link, only a warning is logged and nothing opens.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://feedback.example/survey"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Make sure something will handle the intent..
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Log.w(TAG, "No app found that can open the link.");
            return;
        }
        getContext().startActivity(intent);
    }

    public void handleRateNoThanks() {
        Log.i(TAG, "User does not want to rate Bria.");

        BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.DoesNotWantToRate);
    }

    public void handleRateFiveStar() {
        Log.i(TAG, "User would like to rate Bria.");

        BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.Rated);

        final String packageName = getContext().getPackageName();
        // Builds an app store details link from this app's own package name, so the same code
        // points at whichever package it is built into.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Make sure something will handle the intent..
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Log.fail(TAG, "No activity for intent.");
            return;
        }

        getContext().startActivity(intent);
    }

    public void handleRateRemindMeLater() {
        Log.i(TAG, "User would like to be reminded again.");

        BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.WantsToBeReminded);
    }
    // endregion

    // region - Nested types
    public enum Stage {
        AreYouEnjoying,
        Rate
    }

    public enum Events implements IPresenterEventTypeEnum {
        UPDATE_VIEW
    }
    // endregion
}
