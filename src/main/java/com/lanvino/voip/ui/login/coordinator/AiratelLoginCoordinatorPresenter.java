package com.lanvino.voip.ui.login.coordinator;

/**
 * Login coordinator presenter of the Airatel brand. Its flow is the base one; the brand's screen
 * leaves the credentials and progress to the onboarding web view.
 */
public class AiratelLoginCoordinatorPresenter extends LoginCoordinatorPresenter
{
}
