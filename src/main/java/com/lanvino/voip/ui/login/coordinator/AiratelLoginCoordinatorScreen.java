/*
 * Login coordinator variant bound to AiratelLoginCoordinatorPresenter. Credential prompts and
 * progress never open the login screen here, and other base events still reach the base handler.
 */
package com.lanvino.voip.ui.login.coordinator;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;

@Layout(R.layout.activity_login_p)
public class AiratelLoginCoordinatorScreen extends LoginCoordinatorScreen<AiratelLoginCoordinatorPresenter>
{
	@NonNull
	@Override
	public Class<AiratelLoginCoordinatorPresenter> getPresenterClass()
	{
		return AiratelLoginCoordinatorPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event)
	{
		// Events of any other type are dropped here and never reach the base handler.
		if (event.getType() instanceof LoginCoordinatorPresenter.LoginCoordinatorEvents)
		{
			switch ((LoginCoordinatorPresenter.LoginCoordinatorEvents) event.getType())
			{
				case PROMPT_FOR_CREDENTIALS:
				case DISPLAY_PROGRESS:
					// do nothing
					break;
				default:
					super.onPresenterEvent(event);
			}
		}
	}
}
