/*
 * Keeps one presenter per screen enum in a concurrent map, creating each by reflection on first
 * request and calling onCreate before caching it. App-wide callbacks (permission results,
 * cancelled explanation dialogs, activity results, low memory) go to every cached presenter.
 * shutdown sends onAppShuttingDown and onDestroy to each presenter and then empties the cache.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public final class PresenterManager
{
	private static final String TAG = "PresenterManager";

	private Map<IScreenEnum, AbstractPresenter> mPresenterCache = new ConcurrentHashMap<>();

	public PresenterManager() {
		Log.d(TAG, "Constructing PresenterManager");
		Log.d(TAG, "Constructed PresenterManager");
	}

	public void shutdown()
	{
		Log.d(TAG, "Destroying PresenterManager");
		// Each callback has its own try, so a failing onAppShuttingDown still lets that
		// presenter's onDestroy and the remaining presenters run.
		for (Entry<IScreenEnum, AbstractPresenter> entry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = entry.getValue();
			if (presenter != null) {
				try {
					presenter.onAppShuttingDown();
				} catch (Exception e) {
					Log.e(TAG, "Error while dispatching 'onAppShuttingDown' callback to " + presenter.getClass().getSimpleName());
				}
				try {
					presenter.onDestroy();
				} catch (Exception e) {
					Log.e(TAG, "Error while destroying " + presenter.getClass().getSimpleName());
				}
			}
		}
		// The cache is emptied only after every presenter has been told, so a later getPresenter
		// builds a fresh one.
		mPresenterCache.clear();
	}

	public void onRequestPermissionsResult(int permission_response_code, @NonNull String[] permissions, @NonNull int[] grantResults) {
		for (Entry<IScreenEnum, AbstractPresenter> entry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = entry.getValue();
			// Every cached presenter receives every permission result, whichever presenter made
			// the request, so each must tell its own requests apart by the request code.
			presenter.onRequestPermissionsResult(permission_response_code, permissions, grantResults);
		}
	}

	public void explanationDialogCancelled(final int permission_response_code)
	{
		for (Entry<IScreenEnum, AbstractPresenter> entry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = entry.getValue();
			presenter.explanationDialogCancelled(permission_response_code);
		}
	}

	public void onLowMemory()
	{
		for (Entry<IScreenEnum, AbstractPresenter> entry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = entry.getValue();
			presenter.onLowMemory();
		}
	}

	public void onActivityResult(Activity _activity, int _requestCode, int _resultCode, Intent data) {
		// Let the billing controller handle the result first
		boolean requestHandled = false;
		// Billing gets the first chance only when it is available. If it reports the result as
		// handled, no presenter sees it.
		if (BillingUtils.isBillingAvailable())
			requestHandled = BriaGraph.INSTANCE.getBillingCtrl().handleActivityResult(_requestCode, _resultCode, data);

		//If a controller doesn't handle it then forward to presenters
		if (!requestHandled) {
			for (Entry<IScreenEnum, AbstractPresenter> entry : mPresenterCache.entrySet()) {
				AbstractPresenter presenter = entry.getValue();
				presenter.onActivityResult(_activity, _requestCode, _resultCode, data);
			}
		}
	}

	public boolean destroyPresenter(@NonNull final IScreenEnum _screenEnum) {
		// This guards a null passed despite the annotation. It reports through CrashInDebug and
		// returns false, with nothing removed.
		if (_screenEnum == null) {
			CrashInDebug.with(TAG, "Null screen enum.");
			return false;
		}

		AbstractPresenter presenter = mPresenterCache.get(_screenEnum);
		if (presenter == null) {
			Log.w(TAG, "Presenter not found. Destroying multiple times? " + _screenEnum);
			return false;
		}

		// onDestroy runs before removal, so if it throws, the entry stays cached.
		presenter.onDestroy();
		mPresenterCache.remove(_screenEnum);
		return true;
	}
	
	public <Presenter extends AbstractPresenter>
	Presenter getPresenter(@NonNull final Class<? extends Presenter> _presenterClass, @NonNull final IScreenEnum _screenEnum)
	{
		Preconditions.checkNotNull(_screenEnum, "screenEnum");
		AbstractPresenter presenter = mPresenterCache.get(_screenEnum);
		// A cached presenter is returned whatever class is asked for. The cast is unchecked, so
		// asking for a different class for the same screen fails with a ClassCastException at the
		// caller.
		if (presenter != null) {
			return (Presenter)presenter;
		}

		try {
			// This needs an accessible no-argument constructor. If construction or onCreate
			// throws, nothing is cached and the error is rethrown wrapped in a RuntimeException.
			presenter = _presenterClass.newInstance();
			presenter.onCreate();
			mPresenterCache.put(_screenEnum, presenter);
			return (Presenter)presenter;
		} catch (Exception e) {
			// This will indicate bogus/abstract classes
			Log.e(TAG, "Could not create presenter " + _screenEnum, e);
			throw new RuntimeException("Could not create presenter " + _screenEnum +
					" .Check class declaration or scroll up for more information about the error", e);
		}
	}

	/**
	 * Returns the first screen whose presenter reports unfinished business.
	 */
	public Optional<IScreenEnum> getScreenWithUnfinishedBusiness() {
		// ConcurrentHashMap has no defined iteration order, so when several presenters report
		// unfinished business, which screen is returned is not fixed.
		Entry<IScreenEnum, AbstractPresenter> first = ListUtils.firstOrNull(mPresenterCache.entrySet(), _e -> {
			AbstractPresenter presenter = _e.getValue();
			return (presenter instanceof IMayHaveUnfinishedBusiness) && ((IMayHaveUnfinishedBusiness) presenter).getIHaveUnfinishedBusiness();
		});
		if (first == null) {
			return Optional.missing();
		} else {
			return Optional.strict(first.getKey());
		}
	}
}
