/*
 * Coordinates the picture-in-picture call view, which shows the latest call's avatar and the
 * remote video surface in a container. On start it loads the avatar and sets up the remote
 * surface; on stop it empties the container, so the next start sets up the surface again. The
 * remote surface joins the initial view properties under a fixed id, and applyViewProperties sends
 * that id to the video renderer instead of the base class. It tracks no active sub-screen and has
 * no intent handler. Its visible screens are its own descriptor plus the branded PIP coordinator
 * entry.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallPipCoordinatorPresenter;
import com.rendator.sdk.android.VideoRenderGLES20;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Coordinator screen for the picture-in-picture (PIP) call view
 * 
 */
@Layout(R.layout.call_activity_pip_coordinator)
public class CallPipCoordinatorScreen<Presenter extends CallPipCoordinatorPresenter> extends AbstractCallCoordinatorScreen<Presenter> {
	
	@InjectView(R.id.call_screen_remote_video_container) private ViewGroup mRemoteVideoContainer;
	@InjectView(R.id.call_screen_avatar) private ImageView mAvatar;



	/**
	 * Add the remote video surface, if there is one, to the list of view-properties
	 * 
	 */
	@NonNull @Override protected List<ViewProperties> getInitialViewProperties() {
		// The base list is extended in place, so the base properties keep their order and the
		// surface, when present, comes last.
		List<ViewProperties> properties = super.getInitialViewProperties();
		SurfaceView remoteVideoSurface = getPresenter().getRemoteVideoSurface();
	    if (remoteVideoSurface != null) {
	    	// The fixed id links the surface's ViewProperties to the R.id.remote_video_surface
	    	// check in applyViewProperties.
	    	remoteVideoSurface.setId(R.id.remote_video_surface);
	    	properties.add(new ViewProperties(remoteVideoSurface));
	    }
	    return properties;
	}
	
	@Nullable 
	@Override public AbstractIntentHandler getIntentHandler() { return null; }
	@MainThread @Override public void onStart(@Nullable Bundle bundle) { 
		super.onStart(bundle); 
		// The avatar drawable comes from the presenter's latest call, using the activity as
		// context.
		mAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
		setupRemoteVideoSurface();
	}
	@MainThread @Override public void onResume() { super.onResume(); }
	@MainThread @Override public void onStop(boolean aIsFinished) { super.onStop(aIsFinished);
	    // Emptying the container on stop leaves no stale surface behind. onStart calls
	    // setupRemoteVideoSurface to fill it again.
	    mRemoteVideoContainer.removeAllViews();
	}
	@MainThread @Override public void onDestroy(boolean aIsFinished) { super.onDestroy(aIsFinished); }

	@Nullable @Override public ViewGroup getRemoteVideoContainer() { return mRemoteVideoContainer; }
	@Override public String getTitle() { return "REPORT THIS BUG!"; }
	@NonNull @Override public Class<Presenter> getPresenterClass() { return (Class<Presenter>) CallPipCoordinatorPresenter.class; }
    /**
     * Each call builds a new proxy with a null second argument. The bundle variant below adds its
     * arguments to such a fresh proxy.
     */
    @NonNull @Override public INavigationFlow.NavigationProxy flow() { return new INavigationFlow.NavigationProxy(this, null); }
    @NonNull @Override public INavigationFlow.NavigationProxy flow(@Nullable Bundle args) { return flow().withBundle(args); }
	@NonNull @Override public Set<IScreenEnum> getVisibleScreens() { 
		// A set means that if the branded PIP entry equals mDescriptor, it is listed only once.
		HashSet<IScreenEnum> screens = new HashSet<IScreenEnum>();
		screens.add(mDescriptor);
		screens.add(getScreenManager().getScreenBranding().brand(ECallScreenList.CALL_COORDINATOR_PIP));
		return screens; 
	}
	
	/**
	 * With no sub-screens, there is never an active screen to report.
	 */
	@Override protected @Nullable IScreenEnum getActiveScreen() { return null; }

	@Override protected void setActiveScreen(@NonNull IScreenEnum aNewState) {
	    // intentionally does nothing
	}

    @Override
	protected void applyViewProperties(int aResId) {
	    // The surface is set up again before the properties are applied, so they reach the current
	    // renderer. If no renderer is returned, the stored properties are not applied.
	    if (aResId == R.id.remote_video_surface) {
	        ViewProperties properties = getPresenter().getViewProperties(aResId);
	        setupRemoteVideoSurface();
	        VideoRenderGLES20 remoteVideoSurface = getRemoteVideoSurface();
	        if (remoteVideoSurface != null) {
	            properties.apply(remoteVideoSurface);
	        }
	    }
	    else {
	        // Every id other than the remote surface keeps the base class behaviour.
	        super.applyViewProperties(aResId);
	    }
	}
}
