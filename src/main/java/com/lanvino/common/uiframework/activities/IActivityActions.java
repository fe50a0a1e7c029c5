/*
 * Gives a screen its coordinator and the IActivityEnum that describes the activity hosting it.
 */
package com.lanvino.common.uiframework.activities;

import com.lanvino.common.uiframework.screens.ICoordinator;

/**
 * What the screens ask of the activity that hosts them.
 */
public interface IActivityActions {

    ICoordinator getCoordinator();

    IActivityEnum getDescriptor();
}
