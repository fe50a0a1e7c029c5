/*
 * A single getter; true means the presenter's work is still in progress.
 */
package com.lanvino.common.uiframework.presenters;

/**
 * A presenter whose work must not be interrupted while it reports unfinished business.
 */
public interface IMayHaveUnfinishedBusiness {

    boolean getIHaveUnfinishedBusiness();
}
