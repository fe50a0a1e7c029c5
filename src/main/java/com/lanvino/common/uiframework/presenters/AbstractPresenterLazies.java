/*
 * Holds helpers of a presenter that are built only when first asked for. The permission helper
 * receives the app's permission checker and a callback that forwards permission requests to the
 * presenter's requestMultiplePermissions.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;

/**
 * Parts of a presenter built on first use.
 */
public class AbstractPresenterLazies {

    @NonNull
    private final AbstractPresenter mPresenter;
    private AbstractPresenterPermissionHelper mPermissionHelper;

    public AbstractPresenterLazies(@NonNull AbstractPresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * The helper asks for missing permissions through the presenter's permissions request
     * observer.
     */
    @NonNull
    public AbstractPresenterPermissionHelper getPermissionHelper() {
        // Built on the first call, and the same instance is returned afterwards. The lambda
        // returns Unit because the helper's callback type is a Kotlin function.
        if (mPermissionHelper == null) {
            mPermissionHelper = new AbstractPresenterPermissionHelper(
                    BriaGraph.INSTANCE.getPermissionChecker(),
                    (permissions, requestCode, explanation) -> {
                        mPresenter.requestMultiplePermissions(permissions, requestCode, explanation);
                        return kotlin.Unit.INSTANCE;
                    });
        }
        return mPermissionHelper;
    }
}
