/*
 * Replaces only the base class's reaction to provisioning errors; the rest of the login flow is
 * inherited.
 */
package com.lanvino.voip.ui.login.coordinator;

import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * Login coordinator presenter of the Lucky Mobile brand. The brand shows no login screen, so
 * provisioning errors are handed to the coordinator screen to be shown there.
 */
public class LuckyMobileLoginCoordinatorPresenter extends LoginCoordinatorPresenter
{
	public enum LuckyMobileLoginCoordinatorEvents implements IPresenterEventTypeEnum { PROVISIONING_ERROR }

	@Override
	public void onProvisioningError(final ProvisioningError value)
	{
		// super is not called, so the base handling is skipped; the error object becomes the
		// event's data unchanged.
		firePresenterEvent(LuckyMobileLoginCoordinatorEvents.PROVISIONING_ERROR, value);
	}
}
