/*
 * Runs the phone call screen as a coordinator around a ViewPager that holds the CALL child screen
 * and, when the presenter's page info lists exactly two pages, the VIDEO child screen. It also
 * owns the shared overlays: avatar, remote video container, screenshare WebView, media and zoom
 * switches, and page indicator. The presenter holds page info and per-view properties; this screen
 * reads them, applies them to views, and writes page, drag and toggle changes back. onCreate
 * builds the adapter and the drag subscription, onStart attaches listeners and the video surface,
 * onStop detaches them, and onDestroy disposes the subscription and cleans the adapter. Child
 * screens exchange state with it through Bundle messages.
 */
package com.lanvino.voip.ui.call.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.DragDropFrameLayout;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.CallPageInfo;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnPageChangeListener only to record in the presenter which page the pager settles on.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class CallPhoneCoordinatorScreen<Presenter extends CallPhoneCoordinatorPresenter>
        extends AbstractCallCoordinatorScreen<Presenter> implements ViewPager.OnPageChangeListener {

    private static final String TAG = "CallPhoneCoordinatorScreen";

    @InjectView(R.id.call_swipe_container_layout)
    public ViewGroup mContainer;

    /**
     * Pages through the screens supplied by mSwipeAdapter, which updateAdapterPageSet can shrink
     * to CALL alone.
     */
    @InjectView(R.id.call_screen_view_pager)
    public ViewPager mPager;

    /**
     * Receives touches through mPagerTouchListener, which is installed only between onStart and
     * onStop.
     */
    @InjectView(R.id.call_screen_touch_interceptor)
    public View mTouchInterceptor;

    @InjectView(R.id.call_screen_page_indicator)
    public TwoStateImageView mPageIndicator;

    @InjectView(R.id.call_screen_avatar)
    public ImageView mAvatar;

    @InjectView(R.id.call_screen_remote_video_container)
    public ViewGroup mRemoteVideoContainer;

    /**
     * Clicks reach onClick; when the layout inflates a DragDropFrameLayout here, its drag
     * positions are also stored in the presenter.
     */
    @Clickable
    @InjectView(R.id.video_screen_vccs_media_switch)
    public ViewGroup mMediaSwitchContainer;

    @InjectView(R.id.video_screen_vccs_media_switch_image)
    public ImageView mMediaSwitchImage;

    @InjectView(R.id.video_screen_screenshare_container)
    public ViewGroup mScreenshareContainer;

    @InjectView(R.id.video_screen_screenshare)
    public WebView mScreenshare;

    @Clickable
    @InjectView(R.id.video_screen_screenshare_zoom_switch)
    public ViewGroup mScreenshareZoomSwitch;

    @InjectView(R.id.video_screen_screenshare_zoom_switch_image)
    public ImageView mScreenshareZoomSwitchImage;


    @InjectView(R.id.collab_overlay_container)
    public ViewGroup mCollabOverlayContainer;

    @InjectView(R.id.collab_overlay_status_icon)
    public ImageView mCollabStatusIcon;

    @InjectView(R.id.collab_overlay_status_title)
    public TextView mCollabStatusTitle;

    @InjectView(R.id.collab_overlay_status_subtitle)
    public TextView mCollabStatusSubtitle;

    /**
     * Created in onCreate; every later lifecycle method and the page and screen lookups
     * dereference it, so they depend on onCreate having run first.
     */
    private ScreenPagerAdapter mSwipeAdapter;

    /**
     * Holds the drag-position subscription made in onCreate.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * While the screenshare is visible and zoom is active, the WebView gets each touch first, and
     * the pager sees it only when the WebView does not consume it, because || short-circuits;
     * otherwise every touch goes straight to the pager.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mPagerTouchListener = (v, event) -> {
        if (mScreenshare.getVisibility() == View.VISIBLE && getPresenter().getScreenshareZoomActive()) {
            return mScreenshare.dispatchTouchEvent(event) || mPager.dispatchTouchEvent(event);
        }
        return mPager.dispatchTouchEvent(event);
    };

    /**
     * Selects handling by the enum class of the event type, so an event from either presenter enum
     * is compared only against its own constants.
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        super.onPresenterEvent(event);
        if (event.getType() instanceof AbstractCallPresenter.Events) {
            if (event.getType() == AbstractCallPresenter.Events.CONTACT_PHOTO_LOADED) {
                mAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
            }
        } else if (event.getType() instanceof CallPhoneCoordinatorPresenter.Events) {
            if (event.getType() == CallPhoneCoordinatorPresenter.Events.PAGE_INFO_UPDATED) {
                // Page set is not updated while the activity is paused
                if (mScreenManager.getActivityState() != EActivityState.PAUSED) {
                    updateAdapterPageSet();
                }
            }
        }
    }

    @NonNull
    @Override
    protected List<ViewProperties> getInitialViewProperties() {
        // Adds the remote video surface, when the presenter has one, to the view properties
        // inherited from the parent screen.
        List<ViewProperties> viewProps = super.getInitialViewProperties();
        SurfaceView remoteSurface = getPresenter().getRemoteVideoSurface();
        if (remoteSurface != null) {
            // Give the remote surface a fixed ID so its view properties can be looked up by it
            remoteSurface.setId(R.id.remote_video_surface);
            viewProps.add(new ViewProperties(remoteSurface));
        }

        return viewProps;
    }


    @Override
    @SuppressLint("RxSubscribeOnError")
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreenShare(mScreenshare);

        // The adapter starts with both pages; savedInstanceState is handed over so it can restore
        // its screens, and updateAdapterPageSet later trims the set to match page info.
        mSwipeAdapter = new ScreenPagerAdapter(mScreenManager,
                new IScreenEnum[] {ECallScreenList.CALL, ECallScreenList.VIDEO}, savedInstanceState);
        // With a limit of 1 the page next to the current one stays attached, so with two pages
        // both remain alive.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(mSwipeAdapter);

        if (mMediaSwitchContainer instanceof DragDropFrameLayout) {
            // throttleFirst passes the first drag event in each 100 ms window and drops the rest;
            // events at 0, 40 and 120 ms deliver only those at 0 and 120, and they are delivered
            // on the main thread.
            mDisposables.add(((DragDropFrameLayout) mMediaSwitchContainer).getPositionObservable()
                    .throttleFirst(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(event -> {
                        // Finds the properties by the dragged view's id and stores maximized
                        // state, next position and current position in that order.
                        getPresenter().getViewProperties(event.origin.getId())
                                .setMaximized(event.isMaximized)
                                .setNextAbsolutePosition(event.nextPosition)
                                .setAbsolutePosition(event.currentPosition);
                    }));
        }
    }


    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Set here as well as on CONTACT_PHOTO_LOADED, so the avatar is filled on every start even
        // when no load event follows.
        mAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
        mPager.addOnPageChangeListener(this);
        mTouchInterceptor.setOnTouchListener(mPagerTouchListener);

        // onStop empties mRemoteVideoContainer, so the remote surface is set up again on each
        // start.
        setupRemoteVideoSurface();

        updateAdapterPageSet();
    }

    @Override
    @MainThread
    public void onResume() {
        // PAGE_INFO_UPDATED is ignored while paused, so the page set is rebuilt here, and then the
        // adapter's screen states are refreshed for the page now shown.
        super.onResume();
        updateAdapterPageSet();
        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());
    }

    @Override
    @MainThread
    public void onStop(boolean wasFinishing) {
        // Removes the adapter listener, page listener, touch listener and remote video views set
        // up since start.
        super.onStop(wasFinishing);
        mSwipeAdapter.setOnAdapterUpdateListener(null);
        mPager.removeOnPageChangeListener(this);
        mTouchInterceptor.setOnTouchListener(null);
        mRemoteVideoContainer.removeAllViews();
    }

    @Override
    @MainThread
    public void onDestroy(boolean wasFinishing) {
        super.onDestroy(wasFinishing);
        // The drag subscription is made in onCreate, so it lasts until the screen is destroyed.
        mDisposables.dispose();
        // Cleans the adapter after the drag subscription is disposed.
        mSwipeAdapter.clean();
    }


    @Override
    @MainThread
    public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum source) {
        super.onNewMessage(message, source);

        // Only messages from the VIDEO or VIDEO_TABLET screens are handled here; the parent call
        // still runs for every source.
        if (source == ECallScreenList.VIDEO || source == ECallScreenList.VIDEO_TABLET) {
            boolean videoUpdate = message.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey());
            boolean shareUpdate = message.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey());

            // A key for either preview refreshes both remote video and screenshare properties, so
            // they are recomputed together.
            if (videoUpdate || shareUpdate) {
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId,
                        AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId);
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId,
                        AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId);
            } else if (message.containsKey("KEY_MESSAGE_FULLSCREEN_MODE")) {
                boolean isFullScreen = message.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE");
                // true makes the indicator VISIBLE and false makes it INVISIBLE, which hides it
                // but keeps its layout space, unlike GONE.
                getPresenter().getViewProperties(R.id.call_screen_page_indicator).setVisibility(isFullScreen ? View.VISIBLE : View.INVISIBLE);
                applyViewProperties(R.id.call_screen_page_indicator);
            }
        }
    }

    @Override
    protected void applyViewProperties(@IdRes int id) {
        ViewProperties props = getPresenter().getViewProperties(id);
        switch (id) {
            case R.id.remote_video_surface: {
                // The surface is set up before the properties are applied, so they land on the
                // current surface.
                setupRemoteVideoSurface();
                props.apply(getRemoteVideoSurface());
                break;
            }
            case R.id.call_screen_page_indicator: {
                // Multi-window mode forces GONE into the properties before the parent applies
                // them, overriding the visibility the presenter held.
                if (AndroidUtils.isInMultiWindowMode(getActivity())) {
                    //Always hide page indicator for multi-window mode
                    props.setVisibility(View.GONE);
                }

                super.applyViewProperties(id);
                break;
            }
            case R.id.video_screen_screenshare_container: {
                super.applyViewProperties(id);
                // Zoom follows the container's visibility after the properties have been applied.
                boolean zoomOn = props.getVisibility() == View.VISIBLE;

                // The toggle runs only while remote video is visible, so it can only hide remote
                // video here, never show it.
                if (zoomOn && getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)) {
                    getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE);
                }
                // All three WebView zoom settings are turned on or off together with zoomOn.
                mScreenshare.getSettings().setSupportZoom(zoomOn);
                mScreenshare.getSettings().setDisplayZoomControls(zoomOn);
                mScreenshare.getSettings().setBuiltInZoomControls(zoomOn);

                break;
            }
            default: {
                super.applyViewProperties(id);
            }
        }
    }

    @Nullable
    @Override
    public ViewGroup getRemoteVideoContainer() {
        return mRemoteVideoContainer;
    }

    @Nullable
    @Override
    protected IScreenEnum getActiveScreen() {
        // Looks up the adapter's descriptor at the pager's current index.
        return mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());
    }

    @Override
    protected void setActiveScreen(@NonNull IScreenEnum screen) {
        // Replaces whatever screen sits at the current pager index.
        mSwipeAdapter.putScreen(screen, mPager.getCurrentItem(), null);
    }

    @NonNull
    @Override
    public Class<Presenter> getPresenterClass() {
        // Unchecked cast: subclasses with a narrower Presenter type get this base class back.
        return (Class<Presenter>)CallPhoneCoordinatorPresenter.class;
    }

    @Override
    @NonNull
    public INavigationFlow.NavigationProxy flow() {
        // Builds a navigation proxy with no extras; the overload below adds its bundle to such a
        // proxy.
        return new INavigationFlow.NavigationProxy(this, null);
    }

    @Override
    @NonNull
    public INavigationFlow.NavigationProxy flow(@Nullable Bundle extras) {
        return flow().withBundle(extras);
    }

    @Nullable
    @Override
    public AbstractIntentHandler getIntentHandler() {
        // A new handler object is built on every call.
        return new AbstractIntentHandler(getActivity(), getScreenManager(), CallPhoneCoordinatorScreen.this) {
            @Override
            public boolean handle(@NonNull Intent intent) {
                // While not resumed or without a coordinator, the intent is queued for later and
                // false is returned.
                if (getManager().getActivityState() != EActivityState.RESUMED || getCoordinator() == null) {
                    getManager().queuePendingIntent(intent);
                    String message = "Queued " + intent + ", activity was " + getManager().getActivityState() +
                            ", coordinator was " + getCoordinator();
                    CallPhoneCoordinatorScreen.this.debug(message);
                    return false;
                }
                // String.valueOf turns a missing extra into "null", because switching on a null
                // String would throw a NullPointerException.
                switch (String.valueOf(intent.getStringExtra("CALL_ACTIVITY_ORIGIN"))) {
                    case "DND_STATE_CHANGED": {
                        // A DND state change sends the coordinator to the DND screen and reports
                        // the intent as handled.
                        getCoordinator().flow().goTo(ECallScreenList.DND);
                        return true;
                    }
                    default: {
                        Log.i(TAG, "Intent handler - unknown origin: " + intent.getStringExtra("CALL_ACTIVITY_ORIGIN"));
                        // The same guard keeps an intent without an action from reaching a null
                        // switch.
                        switch (String.valueOf(intent.getAction())) {
                            case Intent.ACTION_CALL_BUTTON:
                            case Intent.ACTION_MAIN:
                            case Intent.ACTION_VIEW:
                            case Intent.ACTION_CONFIGURATION_CHANGED:
                            case Intent.ACTION_CALL:
                            // These standard actions are only logged and reported as handled.
                            case Intent.ACTION_DIAL: {
                                Log.i(TAG, "Intent handler - recognized intent action: " + intent.getAction());
                                return true;
                            }
                            default: {
                                Log.w(TAG, "Intent handler - unknown intent action: " + intent.getAction());
                                // Unknown actions count as handled outside debug mode and as
                                // unhandled in debug mode.
                                return !ClientConfig.get().isDebugMode();
                            }
                        }
                    }

                }
            }
        };
    }

    /**
     * Exactly two available pages give CALL and VIDEO; any other count, such as 0, 1 or 3, gives
     * CALL alone. setScreens runs only when the page count changes, so an adapter with 2 pages and
     * page info listing 1 is reset to CALL, while equal counts leave the adapter untouched.
     */
    private void updateAdapterPageSet() {
        CallPageInfo pageInfo = ((CallPhoneCoordinatorPresenter)getPresenter()).getPageInfo();

        IScreenEnum[] pageset = pageInfo.availablePages.size() == 2 ?
                new IScreenEnum[]{ECallScreenList.CALL, ECallScreenList.VIDEO} : new IScreenEnum[]{ECallScreenList.CALL};

        if (mSwipeAdapter.getCount() != pageset.length) {
            mSwipeAdapter.setScreens(pageset, null);
        }

        // Jumps without animation to the page stored in the presenter.
        mPager.setCurrentItem(pageInfo.currentPage, false);
    }

    @Override
    @NonNull
    public Set<IScreenEnum> getVisibleScreens() {
        // Always holds this coordinator's own descriptor, plus the branded CALL screen on page 0
        // or the branded VIDEO screen on page 1; any other index adds nothing.
        Set<IScreenEnum> retVal = new HashSet<>();
        retVal.add(mDescriptor);
        if (mPager.getCurrentItem() == 0) {
            retVal.add(getScreenManager().getScreenBranding().brand(ECallScreenList.CALL));
        }

        if (mPager.getCurrentItem() == 1) {
            retVal.add(getScreenManager().getScreenBranding().brand(ECallScreenList.VIDEO));
        }

        return retVal;
    }


    /**
     * Left empty; the page is recorded only once scrolling ends.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only when the pager comes to rest; any index other than 0 is stored as page 1.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (mPager.getCurrentItem() == 0) {
                getPresenter().setCurrentPage(0);
            } else {
                getPresenter().setCurrentPage(1);
            }
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.video_screen_screenshare_zoom_switch: {
                // Toggles zoom, refreshes and applies the switch image, then sends the new zoom
                // state to both child screens.
                getPresenter().setScreenshareZoomActive();
                getPresenter().updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image);
                applyViewProperties(R.id.video_screen_screenshare_zoom_switch_image);

                Bundle message = new Bundle();
                message.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", getPresenter().getScreenshareZoomActive());
                sendMessage(message, ECallScreenList.VIDEO);
                sendMessage(message, ECallScreenList.CALL);

                break;
            }
            case R.id.video_screen_vccs_media_switch: {
                // When exactly one preview is visible, remote video is toggled first so both
                // match, and then screenshare is toggled. With share shown and remote hidden, the
                // result is remote shown and share hidden; with both hidden, share becomes shown
                // and remote stays hidden.
                if (getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.SCREENSHARE) !=
                        getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)) {
                    getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE);
                }
                getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.SCREENSHARE);

                // Push the current zoom state to the child screens
                Bundle message = new Bundle();
                message.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", getPresenter().getScreenshareZoomActive());
                sendMessage(message, ECallScreenList.CALL);
                sendMessage(message, ECallScreenList.VIDEO);
                break;
            }
            default:
                break;
        }
        // The parent's click handling runs for every view after the cases above.
        super.onClick(view);
    }

    @Override
    public String getTitle() {
        return "REPORT THIS BUG!";
    }
}
