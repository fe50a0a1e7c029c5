package com.lanvino.common.controller.settings.branding;

public enum ENatTravStrategy
{
    Custom, Tsm
}
