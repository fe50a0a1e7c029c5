package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Set;

/**
 * How an account gets through NAT: Tsm sends SIP and media through the tunnel server (only where
 * the tunnel feature is on); Custom uses the account's own STUN/ICE/TURN flags.
 */
public enum ENatTravStrategy
{
    Custom, Tsm;

    private static final EAccountSetting[] DIRECT_TRAVERSAL_FLAGS = {
            EAccountSetting.UseStunWifi, EAccountSetting.UseStunMobile,
            EAccountSetting.UseIceWifi, EAccountSetting.UseIceMobile,
            EAccountSetting.UseTurnWifi, EAccountSetting.UseTurnMobile};

    /** Writes the account values the strategy stands for. */
    public void applyStrategy(ISettings<EAccountSetting> account, ISettingsReader<ESetting> settings)
    {
        boolean tunnel = this == Tsm && settings.getBool(ESetting.FeatureTsmTunnel);
        account.set(EAccountSetting.UseTsmAcc, tunnel);
        if (tunnel)
        {
            for (EAccountSetting flag : DIRECT_TRAVERSAL_FLAGS) account.set(flag, false);
        }
    }

    /** The strategies the account's current values match; empty when they match none. */
    public static Set<ENatTravStrategy> determineStrategy(ISettingsReader<EAccountSetting> account, ISettingsReader<ESetting> settings)
    {
        Set<ENatTravStrategy> result = EnumSet.noneOf(ENatTravStrategy.class);
        if (!account.getBool(EAccountSetting.UseTsmAcc))
        {
            result.add(Custom);
        }
        else if (settings.getBool(ESetting.FeatureTsmTunnel))
        {
            result.add(Tsm);
        }
        return result;
    }
}
