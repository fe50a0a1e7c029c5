/*
 * The returned class may be any Activity subclass, which is what an explicit Intent needs.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;

/**
 * Describes one activity of the app by the class that Orion starts for it.
 */
public interface IActivityEnum {

    Class<? extends Activity> getActivityClass();
}
