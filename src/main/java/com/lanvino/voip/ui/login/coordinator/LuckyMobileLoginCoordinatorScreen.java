/*
 * Login coordinator variant bound to LuckyMobileLoginCoordinatorPresenter. It shows a provisioning
 * error's message as a long toast, and credential prompts and progress never open the login
 * screen.
 */
package com.lanvino.voip.ui.login.coordinator;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;

@Layout(R.layout.activity_login_p)
public class LuckyMobileLoginCoordinatorScreen extends LoginCoordinatorScreen<LuckyMobileLoginCoordinatorPresenter>
{
	@NonNull
	@Override
	public Class<LuckyMobileLoginCoordinatorPresenter> getPresenterClass()
	{
		return LuckyMobileLoginCoordinatorPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event)
	{
		if (event.getType() instanceof LuckyMobileLoginCoordinatorPresenter.LuckyMobileLoginCoordinatorEvents)
		{
			switch ((LuckyMobileLoginCoordinatorPresenter.LuckyMobileLoginCoordinatorEvents) event.getType())
			{
				case PROVISIONING_ERROR:
					String myErr = ((ProvisioningError) event.getData()).getMessage();
					Toast.makeText(getActivity(), myErr, Toast.LENGTH_LONG).show();
					break;
			}
		}
		else
		{
			// Any other event type is handled as a base event. PROMPT_FOR_CREDENTIALS and
			// DISPLAY_PROGRESS are swallowed, and everything else goes to the base switch.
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
