/*
 * Holds the latest store answer in mLicensed and forwards each answer to a single observer. allow
 * and dontAllow set the flag before the observer is called, so isLicensed already matches the
 * answer inside the observer's callback. Both flags are volatile, so a value written by the thread
 * that delivers the answer is seen by readers on other threads.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

/**
 * Asks the app store's licensing service whether this install was bought, and keeps the last
 * answer. The first check starts on construction; Refresh asks again.
 */
public class AmlLicenseContoller implements StoreLicensingStandIn.Callback {

	private static final String LOG_TAG = "AmlLicenseContoller";

	@NonNull private final IAmlLicenceObserver mObserver;
	/**
	 * False until the first allow arrives; a later dontAllow sets it back to false.
	 */
	private volatile boolean mLicensed;
	private volatile boolean mShutDown;

	public AmlLicenseContoller(@NonNull Context context, @NonNull IAmlLicenceObserver observer, Settings settings) {
		// The observer is assigned before the check starts, so an answer that arrives during
		// Refresh still finds it set.
		mObserver = observer;
		Refresh();
	}

	public boolean isLicensed() {
		return mLicensed;
	}

	public void Refresh() {
		if (mShutDown) {
			return;
		}
		Log.d(LOG_TAG, "Refresh - asking the store");
		StoreLicensingStandIn.checkAccess(this);
	}

	/** Answers that arrive after this are dropped. */
	public void shutDown() {
		// There is no way back: once set, Refresh stops asking and both callbacks return early.
		mShutDown = true;
	}

	@Override
	public void allow() {
		if (mShutDown) {
			return;
		}
		Log.d(LOG_TAG, "allow");
		mLicensed = true;
		mObserver.onAllow();
	}

	@Override
	public void dontAllow() {
		if (mShutDown) {
			return;
		}
		Log.d(LOG_TAG, "dontAllow");
		mLicensed = false;
		mObserver.onDontAllow();
	}
}
