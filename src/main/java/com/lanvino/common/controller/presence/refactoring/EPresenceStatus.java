/*
 * Gives each presence status its display text and icon resources, resolved against a Context on
 * demand. Several statuses share one icon, which groups them visually as available, away, busy,
 * do-not-disturb, offline or unknown. The static helper picks which online status a feature
 * setting calls for.
 */
package com.lanvino.common.controller.presence.refactoring;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * Presence statuses of the user and of buddies. The ordinal is persisted (see OwnPresenceRepository),
 * so new values go at the end.
 */
public enum EPresenceStatus {
    Unknown(R.string.pr_status_unknown, R.drawable.ic_presence_unknown),
    Offline(R.string.pr_status_offline, R.drawable.ic_presence_offline),
    Available(R.string.pr_status_available, R.drawable.ic_presence_available),
    Connected(R.string.pr_status_connected, R.drawable.ic_presence_available),
    Away(R.string.pr_status_away, R.drawable.ic_presence_away),
    BeRightBack(R.string.pr_status_be_right_back, R.drawable.ic_presence_away),
    OutToLunch(R.string.pr_status_out_to_lunch, R.drawable.ic_presence_away),
    OnVacation(R.string.pr_status_on_vacation, R.drawable.ic_presence_away),
    Busy(R.string.pr_status_busy, R.drawable.ic_presence_busy),
    OnThePhone(R.string.pr_status_on_the_phone, R.drawable.ic_presence_busy),
    DoNotDisturb(R.string.pr_status_dnd, R.drawable.ic_presence_dnd),
    AppearOffline(R.string.pr_status_appear_offline, R.drawable.ic_presence_offline),
    PendingAuthorization(R.string.pr_status_pending_authorization, R.drawable.ic_presence_unknown),
    Blocked(R.string.pr_status_blocked, R.drawable.ic_presence_offline),
    OfflinePending(R.string.pr_status_offline, R.drawable.ic_presence_offline),
    OfflineForbidden(R.string.pr_status_offline, R.drawable.ic_presence_offline),
    Indeterminate(R.string.pr_status_undetermined, R.drawable.ic_presence_unknown),
    Other(R.string.pr_status_unknown, R.drawable.ic_presence_unknown),
    Idle(R.string.pr_status_idle, R.drawable.ic_presence_away),
    OnHoliday(R.string.pr_status_on_holiday, R.drawable.ic_presence_away);

    /**
     * String resource id. OfflinePending and OfflineForbidden reuse Offline's text and icon, so on
     * screen they look exactly like Offline.
     */
    private final int mStringRes;
    private final int mIconRes;

    EPresenceStatus(int stringRes, int iconRes) {
        mStringRes = stringRes;
        mIconRes = iconRes;
    }

    /**
     * Resolved on each call, so the text follows the Context's current locale and configuration.
     */
    public String getString(Context context) {
        return context.getString(mStringRes);
    }

    /**
     * Raw drawable id, for callers that load or compare the icon themselves.
     */
    public int getIconResourceId() {
        return mIconRes;
    }

    public Drawable getIcon(Context context) {
        // ContextCompat loads the drawable in a way that works across Android API levels.
        return ContextCompat.getDrawable(context, mIconRes);
    }

    /** Genband servers name the online state Connected; all others Available. */
    public static EPresenceStatus getBrandedOnlineStatus(ISettingsReader<ESetting> settings) {
        // Only Connected or Available is ever returned, chosen by one boolean feature setting.
        return settings.getBool(ESetting.FeatureGenband) ? Connected : Available;
    }
}
