/*
 * Keeps a single voicemail status-bar notification in step with the total message-waiting count
 * across accounts. The constructor registers this object as an MWI observer and an account-state
 * observer, attaches a settings observer, and creates the Android O voicemail channel; destroy
 * detaches all three. MWI count changes go through updateNewVoicemailNotification, which skips a
 * repeat of the cached count. SIP registration changes and re-enabling the setting call
 * refreshVoicemailNotification directly. Every path is gated on the cached voicemail-enabled flag,
 * and turning the setting off cancels the notification, whose id is the VoiceMail enum ordinal.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.mwi.IMwiObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NotificationVM extends AbstractNotification
        implements IAccountsStateObserver, IMwiObserver {

    private static final String TAG = "NotificationVM";

    /**
     * Holds the last count passed to refreshVoicemailNotification; it is used only to skip
     * redundant rebuilds from MWI callbacks.
     */
    private int mNewVoicemailCount = 0;
    private final IAccounts mAccountsC;
    private final Context mAppContext;
    /**
     * Caches the NotificationsVoicemailEnabled setting; the settings observer keeps it current.
     */
    private boolean mIsNotificationsVoicemailEnabled;
    private final NotificationManagerCompat mNotificationManager;
    /**
     * Kept as a field so destroy can detach the same instance, and so the observer stays
     * referenced while this object lives.
     */
    private final ISettingsObserver mSettingsObserver;
    @NotNull
    private final ISettingsReader<ESetting> mSettings;

    /**
     * Constructor
     *
     * @param c              The app context
     * @param settings       The settings module
     * @param accountsC      The accounts controller
     * @param notificationManager The app notification manager
     */
    NotificationVM(Context c, ISettingsReader<ESetting> settings, IAccounts accountsC, NotificationManagerCompat notificationManager) {
        mAppContext = c;
        mSettings = settings;
        mAccountsC = accountsC;
        mNotificationManager = notificationManager;
        mIsNotificationsVoicemailEnabled = mSettings.getBool(ESetting.NotificationsVoicemailEnabled);

        mAccountsC.getMwi().attachObserver(this);

        mAccountsC.attachStateObserver(this);

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> updatedSettings) {
                if (updatedSettings.contains(ESetting.NotificationsVoicemailEnabled)) {
                    mIsNotificationsVoicemailEnabled = mSettings.getBool(ESetting.NotificationsVoicemailEnabled);
                    if (mIsNotificationsVoicemailEnabled) {
                        // The notification is rebuilt even if the count equals the last shown value.
                        refreshVoicemailNotification(mAccountsC.getMwi().getTotalVMCount());
                    } else {
                        mNotificationManager.cancel(NotificationParams.ENotificationType.VoiceMail.ordinal());
                    }
                }
            }
        };

        // Also registered for NotificationsEnabled, but the callback only reacts to
        // NotificationsVoicemailEnabled.
        Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(
                ESetting.NotificationsEnabled,
                ESetting.NotificationsVoicemailEnabled
        ));

        createNotificationChannel();
    }

    /**
     * Detaches the account, MWI and settings observers attached in the constructor.
     */
    @Override
    public void destroy() {
        mAccountsC.detachStateObserver(this);
        mAccountsC.getMwi().detachObserver(this);
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
    }

    /**
     * update new voicemail notification in the status bar
     *
     * @param messageCount New voice mail count
     */
    private void updateNewVoicemailNotification(int messageCount) {
        Log.d(TAG, "VM status changed");

        // Returns early when the count is unchanged; for example, two MWI callbacks that both
        // report 3 rebuild only once. This check also hides changes in which accounts are active,
        // which is why onStateChanged bypasses it.
        if (mNewVoicemailCount == messageCount)
            return;

        refreshVoicemailNotification(messageCount);
    }

    /**
     * Rebuilds the voicemail notification regardless of the cached count.
     *
     * @param messageCount New voice mail count
     */
    private void refreshVoicemailNotification(int messageCount) {
        // If all four MWI checks are false, the notification is cancelled, whatever the count is.
        boolean thereVMForActiveAccounts = mAccountsC.getMwi().isThereVMForActiveAccounts();
        boolean isThereUnsolicitedVMForActiveAccounts = mAccountsC.getMwi().isThereUnsolicitedVMForActiveAccounts();
        boolean isThereVMForPushEnabledAccounts = mAccountsC.getMwi().isThereVMForPushEnabledAccounts();
        boolean isThereUnsolicitedVMForPushEnabledAccounts = mAccountsC.getMwi().isThereUnsolicitedVMForPushEnabledAccounts();
        // The displayed text uses this fresh total, not the messageCount argument; the callers
        // shown pass the same total anyway.
        int totalVMCount = mAccountsC.getMwi().getTotalVMCount();

        // The message count tracks messages across all accounts
        mNewVoicemailCount = messageCount;

        String message = "";

        if (!thereVMForActiveAccounts &&
                !isThereUnsolicitedVMForActiveAccounts &&
                !isThereVMForPushEnabledAccounts &&
                !isThereUnsolicitedVMForPushEnabledAccounts) {
            // Remove voicemail notification
            mNotificationManager.cancel(NotificationParams.ENotificationType.VoiceMail.ordinal());
        } else {
            // A total of -1 selects the undefined-count text and 1 selects the singular text. Any
            // other value, including 0, goes through the plural format; for example, 4 fills the
            // format with 4.
            if (totalVMCount == -1) {
                message = mAppContext.getString(R.string.tUndefinedNumberOfVoiceMessage);
            } else if (totalVMCount == 1) {
                message = mAppContext.getString(R.string.tSingleVoiceMessage);
            } else {
                String format = mAppContext.getString(R.string.tMultipleVoiceMessages);
                message = String.format(format, totalVMCount);
            }

            // The VoiceMail ordinal is the notification id, the same one cancelled elsewhere, so
            // each post replaces the previous voicemail notification. The total is passed as the
            // notification number.
            NotificationParams params = NotificationHelper.updateNotificationParams(
                    NotificationParams.ENotificationType.VoiceMail.ordinal(),
                    R.drawable.ic_stat_notify_vm,
                    null,
                    mAppContext.getString(R.string.tStatusBarNotification),
                    message,
                    null,
                    totalVMCount,
                    "NOTIFICATION_VOIP_VOICE_MAIL",
                    NotificationParams.ENotificationType.VoiceMail,
                    null,
                    false,
                    0,
                    System.currentTimeMillis()
            );

            // This goes through the overridden createNotificationBuilder, which uses
            // NotificationHelper's builder without the IM sound logic.
            NotificationCompat.Builder builder = createNotificationBuilder(params);

            createNotification(builder, params);
        }
    }

    /**
     * Nothing is set up here; the voicemail notification is built and posted only through
     * refreshVoicemailNotification.
     */
    @Override
    public void setupNotification() {

    }

    @Override
    public NotificationCompat.Builder createNotificationBuilder(NotificationParams params) {
        return NotificationHelper.createNotificationBuilder(mAppContext, mSettings, params);
    }

    @Override
    public void createNotification(final NotificationCompat.Builder builder, final NotificationParams params) {
        // params.flags are OR'ed into the built notification before posting, and the params are
        // then recorded in NotificationHelper's active map.
        Notification notification = builder.build();
        notification.flags |= params.flags;
        NotificationHelper.postNotification(params.notificationID, notification, mNotificationManager);
        NotificationHelper.addToActiveMap(params);
    }

    @Override
    public void addActionButtons(NotificationCompat.Builder builder, NotificationParams params) {

    }

    @Override
    void handleAction(Intent intent) {

    }

    @Override
    void createNotificationChannel() {
        NotificationManager service = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        // Android keeps a channel's sound and importance once it is created, so the quiet
        // low-importance settings go on a separate channel id and the other voicemail channel id
        // is deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.deleteNotificationChannel("voice_mail_channel_id");
            CharSequence name = mAppContext.getString(R.string.tNotificationChannelVoiceMailsTitle);
            NotificationChannel channel = new NotificationChannel(
                    "voice_mail_channel_id_updated",
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.enableVibration(false);
            // A null sound URI makes the channel silent; the channel's existing audio attributes
            // are passed through unchanged.
            channel.setSound(null, channel.getAudioAttributes());
            service.createNotificationChannel(channel);
        }
    }

    /**
     * Only SIP account registration changes trigger a rebuild. The rebuild bypasses the
     * cached-count check because active accounts can change while the total stays the same.
     */
    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
        // We only care about SIP accounts here
        if (account.getType() == EAccountType.Sip && mIsNotificationsVoicemailEnabled) {
            // We need to update count for changes in active accounts
            refreshVoicemailNotification(mAccountsC.getMwi().getTotalVMCount());
        }
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId id, @NonNull IRegistrationChannelState state) {
    }

    /**
     * IMwiObserver callbacks
     */

    @Override
    public void onMwiCountChanged(Account account) {
        // While the setting is off, MWI changes are only logged and mNewVoicemailCount is not
        // updated. Re-enabling therefore uses refreshVoicemailNotification, which ignores the
        // cached count.
        if (mIsNotificationsVoicemailEnabled) {
            updateNewVoicemailNotification(mAccountsC.getMwi().getTotalVMCount());
        } else {
            Log.d(TAG, "Voicemail notification suppressed due to disabled setting");
        }
    }
}
