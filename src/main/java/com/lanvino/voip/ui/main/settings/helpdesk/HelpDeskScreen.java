/*
 * Shows help desk state that comes entirely from its presenter. While started, the screen is
 * subscribed to the presenter. A DATA_UPDATED event re-reads the presenter's screen data and
 * redraws the status text, connection button and progress bar, and SHOW_MESSAGE shows the event's
 * text as a short toast. Taps on the connection button are only forwarded to the presenter, which
 * decides what follows and reports back through further events.
 */
package com.lanvino.voip.ui.main.settings.helpdesk;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.HdaScreenPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.more_hda_screen_p)
public class HelpDeskScreen extends AbstractScreen<HdaScreenPresenter>
{
    public static final String TAG = "HelpDeskScreen";


    // UI ELEMENTS

    @InjectView(R.id.more_hda_screen_status_text)
    private TextView mStatusText;

    /**
     * This button is also the click target checked in onClick.
     */
    @Clickable
   @InjectView(R.id.more_hda_screen_connection_button)
    private Button mConnectionButton;

   /**
    * The progress bar's tint comes from the brand tint setting, so updateUi only changes its
    * visibility.
    */
   @ColorView(fore = ESetting.ColorBrandTint)
   @InjectView(R.id.more_hda_screen_progress_bar)
    private ProgressBar mProgressBar;



    // PRESENTER EVENTS HANDLING

    @Override
    public void onPresenterEvent(@NonNull final PresenterEvent i_event)
    {
        // The cast expects every delivered event type to be one of the presenter's own events, and
        // any other type throws ClassCastException. SHOW_MESSAGE data must likewise be a String.
        final HdaScreenPresenter.Events eventType = (HdaScreenPresenter.Events) i_event.getType();
        switch (eventType) {
            case DATA_UPDATED:
                updateUi();
                break;

            case SHOW_MESSAGE:
                toastShort((String) i_event.getData());
                break;

            // Any other event type is only logged, not treated as an error.
            default:
                Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
                break;
        }
    }



    private void updateUi()
    {
        final HdaScreenPresenter.ScreenData screenData = getPresenter().getScreenData();

        // status
        mStatusText.setText(screenData.getStatusText());
        // The text color is taken from the presenter on each update, not from the screen data.
        mStatusText.setTextColor(getPresenter().getContrastColor());
        mStatusText.setVisibility(screenData.isStatusTextVisible() ? View.VISIBLE : View.GONE);

        // button
        mConnectionButton.setText(screenData.getConnectionButtonText());
        mConnectionButton.setEnabled(screenData.isConnectionButtonEnabled());
        final int buttonColor = screenData.getConnectionButtonColor();
        // The background is rebuilt on every update from the screen data color and a lightened
        // variant, so a color change in the data shows on the next DATA_UPDATED.
        final int lighterColor = Coloring.lightenColor(buttonColor);
        final Drawable background = Coloring.createBackgroundDrawable(buttonColor, lighterColor);
        mConnectionButton.setBackground(background);

        // progress bar
        mProgressBar.setVisibility(screenData.isProgressBarVisible() ? View.VISIBLE : View.GONE);
        // color comes from the @ColorView annotation
    }



    // AbstractScreen

    @Override
    @NonNull
    public Class<? extends HdaScreenPresenter> getPresenterClass()
    { return HdaScreenPresenter.class; }

    @Override
    public String getTitle()
    { return getPresenter().getScreenTitle(); }

    @Override
    @MainThread
    public void onStart(@Nullable final Bundle i_bundle)
    {
        super.onStart(i_bundle);
        // Subscribing here and unsubscribing in onStop limits event delivery to the started
        // period. The base class runs first in both methods.
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onStop(final boolean i_isFinishing)
    {
        super.onStop(i_isFinishing);
        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onClick(@NonNull final View i_clickedView)
    {
        super.onClick(i_clickedView);

        // Ids are compared because the handler receives any clicked view. The base handler has
        // already run by this point.
        if (i_clickedView.getId() == mConnectionButton.getId())
            getPresenter().connectionButtonClicked();
    }

}
