/*
 * Maps each constant to an Activity class through IActivityEnum, so code holding a constant can
 * get the class to start.
 */
package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;

/**
 * The activities of the phone app, each tied to the class Orion starts for it.
 */
public enum EPhoneActivityList implements IActivityEnum
{
	MAIN(MainActivity.class),
	CALL(CallActivity.class),
	LOGIN(LoginActivity.class),
	WIZARD(WizardActivity.class);

	private final Class<? extends Activity> mClass;

	EPhoneActivityList(final Class<? extends Activity> clazz)
	{
		mClass = clazz;
	}

	@Override
	public Class<? extends Activity> getActivityClass()
	{
		// The class given to the constant's constructor, fixed once the constant is created.
		return mClass;
	}
}
