package com.lanvino.voip.ui.login.multiprofile;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A repository to deal with the data model of multiple-profile feature
 */
public class MultiProfileRepository {

    /**
     * Settings used to get and store profile info
     */
    private ISettings<ESetting> mSettingsCtrlActions;

    public MultiProfileRepository(ISettings<ESetting> settings) {
        mSettingsCtrlActions = settings;
    }

    /**
     * Get all the profile that were saved
     *
     * @return the profiles to be displayed on the screen
     */
    public List<ProfileInfo> getAll() {
        // Settings may hold no stored list yet, so null is turned into an empty list before use.
        List<ProfileInfo> profiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);

        if (profiles == null) {
            profiles = new ArrayList<>();
        }

        // In debug builds an empty list gets one sample profile, so the list screen always has an
        // entry to show; release builds return what is stored.
        if (ClientConfig.get().isDebugMode() && profiles.isEmpty()) {
            ProfileInfo mockProfile = new ProfileInfo();
            mockProfile.serverUrl = "https://imap.provider.example/login";
            mockProfile.username = "@imap.provider.example";
            profiles.add(mockProfile);
        }

        return profiles;
    }

    /**
     * Delete the profile from the list and update the list
     *
     * @param username the profile user name
     */
    public void deleteProfile(String username) {
        List<ProfileInfo> profiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        ProfileInfo profileInfo = findProfile(profiles, username);
        if (profileInfo == null) {
            return;
        }

        // Removal works by object identity from the same list, so only the first profile with that
        // username is dropped.
        profiles.remove(profileInfo);
        mSettingsCtrlActions.set(ESetting.ProvisioningStoredProfiles, profiles);
    }


    /**
     * Save the profile data
     *
     * @param profile the profile to store in Settings
     */
    public void storeProfile(ProfileInfo profile) {
        List<ProfileInfo> profiles = mSettingsCtrlActions.
                getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (profiles == null) {
            profiles = new ArrayList<>();
        }

        ProfileInfo foundProfile = findProfile(profiles, profile.username);
        if (foundProfile != null) {
            int index = profiles.indexOf(foundProfile);
            profiles.set(index, profile);
        } else {
            profiles.add(profile);
        }
        mSettingsCtrlActions.set(ESetting.ProvisioningStoredProfiles, profiles);
    }

    /**
     * Checks whether at least one profile is available.
     *
     * @return if there is at least one saved profile return true, otherwise return false.
     */
    public boolean hasSavedProfile() {
        // Goes through getAll, so in debug mode the sample profile makes this true even when
        // nothing is stored.
        List<ProfileInfo> profiles = getAll();
        return profiles != null && profiles.size() > 0;
    }

    /**
     * Return profile if was found
     *
     * @param username profile username
     * @return could be null if there is no profile with such user name
     */
    public ProfileInfo getProfileByUsername(@Nullable String username) {
        List<ProfileInfo> profiles = mSettingsCtrlActions
                .getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);

        if (profiles == null) {
            return null;
        }

        return findProfile(profiles, username);
    }

    /**
     * Search for the profile in the list
     *
     * @param profiles list of profiles to search in
     * @param username the name of the profile
     * @return if it was found return it; otherwise return null
     */
    private ProfileInfo findProfile(@NonNull List<ProfileInfo> profiles, @Nullable String username) {
        for (int i = 0; i < profiles.size(); i++) {
            ProfileInfo profileInfo = profiles.get(i);
            if (TextUtils.equals(profileInfo.username, username)) {
                return profileInfo;
            }
        }
        return null;
    }

}
