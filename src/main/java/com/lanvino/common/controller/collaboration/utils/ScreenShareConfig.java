/*
 * Mutable value object. updateValues overwrites all four fields at once, and the copy constructor
 * takes a snapshot that later updates to the original do not touch. equals and hashCode cover all
 * four fields, so comparing an old snapshot with the current config shows whether anything
 * changed.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * The conference's screen share as last announced: whether it runs, where to watch it and which
 * participant presents.
 */
public class ScreenShareConfig {

    private boolean mActive;
    private String mUrl;
    private boolean mHasAlternativeUrl;
    private int mPresenterHandle;

    public ScreenShareConfig(boolean active, String url, boolean hasAlternativeUrl, int presenterHandle) {
        updateValues(active, url, hasAlternativeUrl, presenterHandle);
    }

    public ScreenShareConfig(@NonNull ScreenShareConfig other) {
        this(other.mActive, other.mUrl, other.mHasAlternativeUrl, other.mPresenterHandle);
    }

    public void updateValues(boolean active, String url, boolean hasAlternativeUrl, int presenterHandle) {
        mActive = active;
        mUrl = url;
        mHasAlternativeUrl = hasAlternativeUrl;
        mPresenterHandle = presenterHandle;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasAlternativeUrl() {
        return mHasAlternativeUrl;
    }

    public int getPresenterHandle() {
        return mPresenterHandle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScreenShareConfig)) {
            return false;
        }
        ScreenShareConfig other = (ScreenShareConfig) o;
        // TextUtils.equals treats two null URLs as equal. This matches hashCode, which uses 0 for
        // a null URL.
        return mActive == other.mActive && mHasAlternativeUrl == other.mHasAlternativeUrl
                && mPresenterHandle == other.mPresenterHandle && TextUtils.equals(mUrl, other.mUrl);
    }

    @Override
    public int hashCode() {
        // Worked example: active, null URL, no alternative URL and presenter 5 give 1, then 31,
        // then 961, then 31*961+5 = 29796.
        int result = mActive ? 1 : 0;
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        result = 31 * result + (mHasAlternativeUrl ? 1 : 0);
        return 31 * result + mPresenterHandle;
    }
}
