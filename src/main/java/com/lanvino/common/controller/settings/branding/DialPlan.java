package com.lanvino.common.controller.settings.branding;

/** One dial-plan rule of an account, kept in the account's list of rules. */
public class DialPlan
{
}
