/*
 * Tablet call screen that shows local video, remote video and a screenshare web view in separate
 * panes, with a bar overlay for call status. onCreate attaches the video surfaces and screenshare,
 * then restores the local preview's position after the first layout pass. onStart subscribes to
 * drag events from each pane that is a DragDropFrameLayout and writes positions and maximized
 * state into the ViewProperties the presenter holds. onStop empties the remote container, cancels
 * those subscriptions and saves the local preview's location. Messages with the tablet call
 * coordinator screen carry which previews are maximized and which previews need their view
 * properties refreshed.
 */
package com.lanvino.voip.ui.call.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.DragDropFrameLayout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.VideoTabletScreenPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.call_activity_video_screen_v2)
public class VideoTabletScreen extends AbstractCallScreen<VideoTabletScreenPresenter>
{
    /**
     * Bundle key for a boolean; a received message with it set to true makes onNewMessage reply to
     * the sender with the current maximized states.
     */
    public static final String KEY_PREVIEW_STATES_REQUEST = "KEY_PREVIEW_STATES_REQUEST";

    /**
     * Holds the drag-position subscriptions made in onStart, so onStop can cancel all of them with
     * one dispose call.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    //@formatter:off
	    @Clickable
	    @InjectView(R.id.video_screen_container)
	        public RelativeLayout mContainer;
        @InjectView(R.id.collab_overlay_container)
	        public ViewGroup mCollabOverlayContainer;
            @InjectView (R.id.collab_overlay_status_icon)
	            public ImageView mCollabStatusIcon;
            @InjectView (R.id.collab_overlay_status_title)
	            public TextView mCollabStatusTitle;
            @InjectView (R.id.collab_overlay_status_subtitle)
	            public TextView mCollabStatusSubtitle;

        @Clickable
        @InjectView (R.id.call_screen_remote_video_container)
	        public ViewGroup mRemoteVideoContainer;
        @InjectView (R.id.call_screen_avatar_status_container)
        public ViewGroup    mAvatarStatusContainer;
        @InjectView (R.id.call_screen_avatar)
    	    public ImageView mAvatar;
        /**
         * Tapping this pane forwards the tap to mTapToSend when that bar is shown, and onStop
         * saves this pane's x and y.
         */
        @Clickable
        @InjectView (R.id.video_screen_local_container)
	        public ViewGroup mLocalVideoContainer;
	    /**
	     * Tapping this pane minimizes the remote pane when it is draggable; applyViewProperties
	     * turns web view zoom on or off from this pane's maximized state.
	     */
	    @Clickable
	    @ColorView(back = ESetting.ColorCallBackground, tag = 5)
        @InjectView (R.id.video_screen_screenshare_container)
	        public ViewGroup mScreenshareContainer;

    	@InjectView(R.id.video_screen_bars_container)
    		public ViewGroup mInfoBarsContainer;
            @InjectView (R.id.call_screen_fps)
	            public TextView mFps;
            @ColorView(back = ESetting.ColorCallBackground, tag = 4)
            @InjectView (R.id.call_screen_account_bar)
	            public TextView mInfoBarsAccount;

            @ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
            @InjectView (R.id.call_screen_not_sending_video_bar)
                public TextView mNotSendingVideo;

            @ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
            @InjectView (R.id.call_screen_conf_participants)
                public TextView mCallConferenceParticipants;

            @ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
            @InjectView (R.id.call_screen_waiting_video_bar)
                public TextView mWaitingVideo;

            @ColorView(back = ESetting.ColorCallBackground, tag = 18)
            @InjectView (R.id.call_screen_encrypted_img)
                public ImageView mInfoBarsEncrypted;

            @ColorView(back = ESetting.ColorCallBackground, tag = 18)
            @InjectView(R.id.call_screen_call_quality_layout)
               public ViewGroup mCallQualityContainer;
                @InjectView(R.id.call_screen_call_quality_icon)
                   public ImageView mCallQualityIcon;
                @InjectView(R.id.call_screen_call_quality_text)
                   public TextView mCallQualityText;

              @Clickable
              @ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
              @InjectView (R.id.video_screen_tap_to_send_video)
                public TextView mTapToSend;
              @InjectView (R.id.video_screen_screenshare)
                public WebView              mScreenshare;
    //@formatter:on

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event)
    {
        // The local surface is set up again before the superclass handles the event, so it is in
        // place when the base class processes the updated properties.
        if (event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED)
        {
            setupLocalVideoSurface();

        }

        super.onPresenterEvent(event);

        // Logs every event after it has been handled, whatever its type.
        debug("Presenter event! " + event.getType() + ": " + event.getData());
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupLocalVideoSurface();
        setupRemoteVideoSurface();

        setupScreenShare(mScreenshare);

        // Runs after the surfaces are set up, but the actual restore is deferred until the
        // container has been measured.
        restoreLocalPreviewLocation();
    }

    // Waits for the first layout pass so the container size is known
    private void restoreLocalPreviewLocation()
    {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // A global layout listener fires on every layout pass, so it removes itself first;
                // otherwise each relayout would restore the saved position again and undo the
                // user's drags.
                mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Before the first layout both sizes are 0; here they hold the measured container
                // size the presenter scales the saved position against.
                getPresenter().restoreLocalPreviewLocation(mContainer.getWidth(), mContainer.getHeight());
            }
        };
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);

        // onStop empties the remote container with removeAllViews, so each start sets up the
        // remote surface again.
        setupRemoteVideoSurface();

        // One consumer serves all three panes; each event's origin view id tells it which pane's
        // properties to update.
        Consumer<DragDropFrameLayout.OnPositionChangedEvent> positionListener = createDefaultConsumer();

        // A pane that is not a DragDropFrameLayout gets no subscription, so its position and
        // maximized state are not tracked.
        if (mLocalVideoContainer instanceof DragDropFrameLayout)
        {
            mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mLocalVideoContainer, positionListener));
        }

        if (mRemoteVideoContainer instanceof DragDropFrameLayout)
        {
            mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mRemoteVideoContainer, positionListener));
        }

        if (mScreenshareContainer instanceof DragDropFrameLayout)
        {
            mDisposables.add(subscribeToPositionListener((DragDropFrameLayout) mScreenshareContainer, positionListener));
        }
    }

    @NonNull
    @SuppressLint("RxSubscribeOnError")
    private Disposable subscribeToPositionListener(@NonNull DragDropFrameLayout dragDropView, @NonNull Consumer<DragDropFrameLayout.OnPositionChangedEvent> positionListener)
    {
        // throttleFirst passes the first event in each 20 ms window and drops the rest, so a drag
        // emitting every 5 ms yields at most one update per 20 ms. Results arrive on the main
        // thread because the consumer touches the presenter and sends screen messages.
        return dragDropView.getPositionObservable().throttleFirst(20, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(positionListener);
    }

    @NonNull
    private Consumer<DragDropFrameLayout.OnPositionChangedEvent> createDefaultConsumer()
    {
        return onPositionChangedEvent ->
        {
            // Looks up the moved pane's properties by its view id and records whether the drag
            // left it maximized.
            final ViewProperties properties = getPresenter().getViewProperties(onPositionChangedEvent.origin.getId())
                                                            .setMaximized(onPositionChangedEvent.isMaximized);

            // The coordinator hears about maximized states only when the properties report an
            // update, not on every position event.
            if (properties.isUpdated())
            {
                sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET);
            }

            // Both positions are stored on every event, whether or not a message was sent.
            properties.setNextAbsolutePosition(onPositionChangedEvent.nextPosition)
                      .setAbsolutePosition(onPositionChangedEvent.currentPosition);
        };
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing)
    {
        super.onStop(isFinishing);

        // Drops the surfaces from the remote container; onStart adds the remote surface back.
        mRemoteVideoContainer.removeAllViews();

        // dispose() cancels the position subscriptions and a new set takes their place. A disposed
        // CompositeDisposable also disposes anything added to it later, so subscriptions added in
        // the next onStart go into the new set.
        mDisposables.dispose();
        mDisposables = new CompositeDisposable();

        // Stores the container size with the local pane's x and y so restoreLocalPreviewLocation
        // can place it again once the next layout is known.
        getPresenter().saveLastScreenPreviewLocation(mContainer.getWidth(), mContainer.getHeight(), mLocalVideoContainer.getX(), mLocalVideoContainer.getY());
    }

    @Override
    @MainThread
    public void onNewMessage(@NonNull Bundle params, @NonNull IScreenEnum from)
    {
        super.onNewMessage(params, from);

        // Any sender may ask for the states; a missing key counts as false and gets no reply.
        if (params.getBoolean(KEY_PREVIEW_STATES_REQUEST, false))
        {
            sendPreviewStatusMessageTo(from);
        }

        // Only the coordinator can trigger a refresh, and each refresh names a preview's container
        // id and the id of the view inside it.
        if (from == ECallScreenList.CALL_COORDINATOR_TABLET)
        {
            // containsKey tests only that the key is present, so a key holding false still
            // triggers the refresh.
            if (params.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.getKey()))
            {
                getPresenter().requestViewPropertiesUpdate(R.id.video_screen_local_container, R.id.local_video_surface);
            }

            if (params.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey()))
            {
                getPresenter().requestViewPropertiesUpdate(R.id.call_screen_remote_video_container, R.id.remote_video_surface);
            }

            if (params.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey()))
            {
                getPresenter().requestViewPropertiesUpdate(R.id.video_screen_screenshare_container, R.id.video_screen_screenshare);
            }
        }
    }

    /**
     * Sends two booleans keyed by MediaPreview keys: whether the remote video and the screenshare
     * containers are maximized. The local preview's state is not included.
     */
    public void sendPreviewStatusMessageTo(@NonNull IScreenEnum recipient)
    {
        final Bundle params = new Bundle();

        params.putBoolean(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey(), getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId).isMaximized());
        params.putBoolean(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey(), getPresenter().getViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId).isMaximized());

        sendMessage(params, recipient);
    }

    @NonNull
    @Override
    protected List<ViewProperties> getInitialViewProperties()
    {
        final List<ViewProperties> initialProperties = super.getInitialViewProperties();

        // The surfaces get fixed ids before being wrapped, so the local_video_surface and
        // remote_video_surface cases in applyViewProperties and the coordinator's refresh requests
        // can find them; a null surface is skipped.
        final SurfaceView localSurface = getPresenter().getLocalVideoSurface();
        if (localSurface != null)
        {
            localSurface.setId(R.id.local_video_surface);

            initialProperties.add(new ViewProperties(localSurface));
        }

        final SurfaceView remoteSurface = getPresenter().getRemoteVideoSurface();
        if (remoteSurface != null)
        {
            remoteSurface.setId(R.id.remote_video_surface);

            initialProperties.add(new ViewProperties(remoteSurface));
        }

        return initialProperties;
    }

    @Override
    protected void applyViewProperties(@IdRes int viewId)
    {
        final ViewProperties viewProperties = getPresenter().getViewProperties(viewId);

        switch (viewId)
        {
            // For the three panes the base class applies the properties first; then the local pane
            // and then the bars are raised, so the bars end up on top and the local preview stays
            // above the other two panes. Every such apply also sends the coordinator the current
            // maximized states.
            case R.id.call_screen_remote_video_container:
            case R.id.video_screen_local_container:
            case R.id.video_screen_screenshare_container:
                super.applyViewProperties(viewId);

                mLocalVideoContainer.bringToFront();
                mInfoBarsContainer.bringToFront();
                sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET);

                // Zoom is enabled only while the screenshare is visible and maximized; a hidden
                // screenshare leaves the zoom settings unchanged.
                if (viewId == R.id.video_screen_screenshare_container && viewProperties.getVisibility() == View.VISIBLE)
                {
                    final boolean shouldBeZoomable = viewProperties.isMaximized();

                    mScreenshare.getSettings().setSupportZoom(shouldBeZoomable);
                    mScreenshare.getSettings().setDisplayZoomControls(shouldBeZoomable);
                    mScreenshare.getSettings().setBuiltInZoomControls(shouldBeZoomable);
                }
                break;

            // The surface is set up first so there is a view to apply the properties to.
            case R.id.local_video_surface:
                setupLocalVideoSurface();
                viewProperties.apply(getLocalVideoSurface());
                break;

            case R.id.remote_video_surface:
                setupRemoteVideoSurface();
                viewProperties.apply(getRemoteVideoSurface());
                break;

            // Any other id gets the base class's handling only.
            default:
                super.applyViewProperties(viewId);
                break;
        }
    }

    @Override
    @MainThread
    public void onClick(@NonNull View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            // Tapping the remote pane minimizes the screenshare pane, and tapping the screenshare
            // pane minimizes the remote one.
            case R.id.call_screen_remote_video_container:
                if (mScreenshareContainer instanceof DragDropFrameLayout)
                {
                    ((DragDropFrameLayout) mScreenshareContainer).minimize();
                }
                break;

            case R.id.video_screen_local_container:
                // Both the bar's actual visibility and the visibility the presenter recorded for
                // it must be VISIBLE; performClick then runs the bar's own click handling as if it
                // had been tapped.
                if (mTapToSend.getVisibility() == View.VISIBLE && getPresenter().getViewProperties(mTapToSend.getId()).getVisibility() == View.VISIBLE)
                {
                    mTapToSend.performClick();
                }
                break;

            case R.id.video_screen_screenshare_container:
                final ViewGroup remoteVideoContainer = getRemoteVideoContainer();
                if (remoteVideoContainer instanceof DragDropFrameLayout)
                {
                    ((DragDropFrameLayout) remoteVideoContainer).minimize();
                }
                break;
        }
    }

    @Nullable
    @Override
    public ViewGroup getRemoteVideoContainer()
    {
        return mRemoteVideoContainer;
    }

    @Nullable
    @Override
    public ViewGroup getLocalVideoContainer()
    {
        return mLocalVideoContainer;
    }

    /**
     * Gives the base class the tap-to-send bar whose visibility is tracked in the presenter's view
     * properties.
     */
    @Nullable
    @Override
    protected View getTapToSendView()
    {
        return mTapToSend;
    }

    /**
     * Tells the base class which presenter type this screen uses.
     */
    @NonNull
    @Override
    public Class<? extends VideoTabletScreenPresenter> getPresenterClass()
    {
        return VideoTabletScreenPresenter.class;
    }
}
