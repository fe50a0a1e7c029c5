package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;

/**
 * The activities of the phone app that Orion moves between.
 */
public enum EPhoneActivityList implements IActivityEnum
{
	MAIN(MainActivity.class),
	LOGIN(LoginActivity.class),
	CALL(CallActivity.class),
	WIZARD(WizardActivity.class);

	private final Class<? extends Activity> mActivityClass;

	EPhoneActivityList(Class<? extends Activity> activityClass)
	{
		mActivityClass = activityClass;
	}

	@Override
	public Class<? extends Activity> getActivityClass()
	{
		return mActivityClass;
	}
}
