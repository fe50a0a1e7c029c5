/*
 * Holds the profile list behind the profile list screen. onCreate builds a MultiProfileRepository
 * over the app settings, initDataProvider loads the stored profiles, and delete and
 * setNewValueForKeepPassword write through the repository and then reload the whole list. The data
 * provider reads mProfiles on each call, so a reload becomes visible to the adapter without
 * attaching the provider again.
 */
package com.lanvino.voip.ui.login.multiprofile;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileListScreenPresenter extends AbstractPresenter {

    private MultiProfileRepository mRepository;
    private List<ProfileInfo> mProfiles;

    /**
     * To keep the track of expanded items
     */
    private Set<String> mExpandedItems = new HashSet<>();

    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    public Set<String> getExpandedItems() {
        return mExpandedItems;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRepository = new MultiProfileRepository(getSettings());
    }


    /**
     * Must follow onCreate, since it uses the repository created there. The null check keeps the
     * list read by the data provider non-null.
     */
    public void initDataProvider() {
        mProfiles = mRepository.getAll();
        if (mProfiles == null) {
            mProfiles = new ArrayList<>();
        }
    }

    private ISimpleDataProvider<ProfileInfo> mDataProvider = new ISimpleDataProvider<ProfileInfo>() {
        @Override
        public int getItemsCount() {
            return mProfiles.size();
        }

        @Override
        public ProfileInfo getItemAt(int position) {
            return mProfiles.get(position);
        }

        @Override
        public void clean() {
            // Empties only the in-memory list; the profiles stored in settings are not touched.
            mProfiles.clear();
        }
    };

    public ISimpleDataProvider<ProfileInfo> getDataProvider() {
        return mDataProvider;
    }

    public void delete(@NonNull ProfileInfo profileInfo) {
        mRepository.deleteProfile(profileInfo.username);

        mProfiles = mRepository.getAll();
    }

    public void setNewValueForKeepPassword(ProfileInfo profile, boolean newKeepPasswordValue) {
        profile.keepPassword = newKeepPasswordValue;
        // Turning keep-password off also drops the saved password before storing. storeProfile
        // replaces the stored entry whose username matches, or appends the profile if none does.
        if (!profile.keepPassword) {
            profile.password = null;
        }
        mRepository.storeProfile(profile);
        mProfiles = mRepository.getAll();
    }

}
