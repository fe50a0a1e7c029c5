/*
 * Converts between a named NAT strategy and the eleven account flags it stands for. preset builds
 * a fresh map of those flags on each call; applyStrategy writes the map to an account, and
 * determineStrategy checks which presets an account's flags already equal. Both skip Tsm unless
 * the FeatureTsmTunnel global setting is on.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * How an account gets through NAT. Application: the app finds its public address (STUN and ICE).
 * Server: the SIP server handles it (rport and connection reuse, no STUN/ICE/TURN). Tsm: SIP and
 * media go through the tunnel server (only where the tunnel feature is on). Custom: the account's
 * own flags, whatever they are.
 */
public enum ENatTravStrategy
{
    Custom, Application, Server, Tsm;

    /** The account values each preset strategy stands for. */
    private Map<EAccountSetting, Boolean> preset()
    {
        Map<EAccountSetting, Boolean> values = new EnumMap<>(EAccountSetting.class);
        // Custom has no preset: its empty map makes applyStrategy write nothing, and
        // determineStrategy skips it.
        if (this == Custom) return values;
        boolean app = this == Application;
        boolean server = this == Server;
        // Every preset writes all eleven flags, false ones included, so applying Application after
        // Server turns RPort and ConnectionReuse off; Tsm sets UseTsmAcc and leaves the other ten
        // false.
        values.put(EAccountSetting.UseTsmAcc, this == Tsm);
        values.put(EAccountSetting.UseStunWifi, app);
        values.put(EAccountSetting.UseStunMobile, app);
        values.put(EAccountSetting.UseIceWifi, app);
        values.put(EAccountSetting.UseIceMobile, app);
        values.put(EAccountSetting.UseTurnWifi, false);
        values.put(EAccountSetting.UseTurnMobile, false);
        values.put(EAccountSetting.RPortWifi, server);
        values.put(EAccountSetting.RPortMobile, server);
        values.put(EAccountSetting.ConnectionReuseWifi, server);
        values.put(EAccountSetting.ConnectionReuseMobile, server);
        return values;
    }

    private boolean isAvailable(ISettingsReader<ESetting> settings)
    {
        // Only Tsm depends on a global setting; the other three strategies are always available.
        return this != Tsm || settings.getBool(ESetting.FeatureTsmTunnel);
    }

    /** Writes the account values the strategy stands for (none for Custom, or for Tsm without the tunnel feature). */
    public void applyStrategy(ISettings<EAccountSetting> account, ISettingsReader<ESetting> settings)
    {
        if (!isAvailable(settings)) return;
        for (Map.Entry<EAccountSetting, Boolean> entry : preset().entrySet()) account.set(entry.getKey(), entry.getValue());
    }

    /** The preset strategies whose values the account has; empty when it matches none (then it is Custom). */
    public static Set<ENatTravStrategy> determineStrategy(ISettingsReader<EAccountSetting> account, ISettingsReader<ESetting> settings)
    {
        Set<ENatTravStrategy> result = EnumSet.noneOf(ENatTravStrategy.class);
        for (ENatTravStrategy strategy : values())
        {
            if (strategy == Custom || !strategy.isAvailable(settings)) continue;
            boolean matches = true;
            for (Map.Entry<EAccountSetting, Boolean> entry : strategy.preset().entrySet())
            {
                // Each flag must equal the preset; an untouched account, with RPort and
                // ConnectionReuse true and the rest false, matches Server only.
                matches &= account.getBool(entry.getKey()) == entry.getValue();
            }
            // The presets differ pairwise in UseTsmAcc, the STUN flags or RPort, so the set holds
            // at most one strategy.
            if (matches) result.add(strategy);
        }
        return result;
    }
}
