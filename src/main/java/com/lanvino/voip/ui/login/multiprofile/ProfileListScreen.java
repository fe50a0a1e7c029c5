/*
 * Shows the saved login profiles in a RecyclerView and lets the user pick one, delete one or
 * change its keep-password option. The presenter owns the list and the set of expanded rows, and
 * the screen wires both into a ProfileListAdapter. Row callbacks come back through ActionsHandler
 * and are passed on to the presenter. Picking a row publishes its credentials to the caller,
 * deleting publishes a list-updated marker, and both close the holding dialog when there is one.
 */
package com.lanvino.voip.ui.login.multiprofile;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.profile_list_screen)
public class ProfileListScreen extends AbstractScreen<ProfileListScreenPresenter> {
    public static final String TAG = "ProfileListScreen";
    public static final String KEY_SERVER_URL = TAG + "ServerURL";
    public static final String KEY_USERNAME = TAG + "Username";
    public static final String KEY_PASSWORD = TAG + "Password";
    /**
     * Published with an empty string value after a delete, so callers should test whether the key
     * is present rather than read its content.
     */
    public static final String KEY_LIST_UPDATED = TAG + "ListUpdated";

    /**
     * Key under which onSaveState stores the layout manager state, which onCreate restores to keep
     * the scroll position when the screen is recreated.
     */
    private static final String KEY_LINEAR_LAYOUT_STATE = TAG + "LINEAR_LAYOUT_STATE";
    private static final String KEY_KEEP_PASSWORD = TAG + "KeepPassword";

    private ProfileListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    @Override
    @NonNull
    public Class<? extends ProfileListScreenPresenter> getPresenterClass() {
        return ProfileListScreenPresenter.class;
    }

    @Override
    @Nullable
    public String getTitle() {
        return getActivity().
                getString(R.string.tProfileListTitle);
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        RecyclerView list = (RecyclerView) mLayout.findViewById(R.id.profile_list_screen_recycler_view);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLinearLayoutManager);

        // The adapter receives the presenter's own expanded-items set and adds or removes
        // usernames in it directly, so expansion state lives with the presenter.
        mAdapter = new ProfileListAdapter(new ActionsHandler(), getPresenter().getExpandedItems());
        // Must run before the provider is attached and the adapter is set. The provider reads the
        // presenter's profile list, which stays null until this call loads it.
        getPresenter().initDataProvider();
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(new RecyclerItemClickListener());
        list.setAdapter(mAdapter);

        // restore list state if there is one
        if (savedState != null) {
            Parcelable listState = savedState.getParcelable(KEY_LINEAR_LAYOUT_STATE);
            if (listState != null) {
                mLinearLayoutManager.onRestoreInstanceState(listState);
            }
        }
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedState) {
        super.onStart(savedState);
        // Paired with unsubscribe in onStop, so the presenter is linked to this screen only while
        // the screen is started.
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onSaveState(@NonNull Bundle outState) {
        super.onSaveState(outState);
        // save current list state
        outState.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState());
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {

    }

    public class RecyclerItemClickListener implements OnRecyclerItemClickListener {

        @Override
        public void onItemClick(View v, int position) {
            if (mAdapter.getDataProvider() == null) {
                debug("There is no data provider available at #onItemClick()");
                return;
            }

            // Position indexes the presenter's current list. The chosen profile's server URL,
            // username, password and keep-password flag go back to the caller in one Bundle.
            if (shouldPublishResult()) {
                ProfileInfo item = mAdapter.getDataProvider().getItemAt(position);
                Bundle dataToReturn = new Bundle();
                dataToReturn.putString(KEY_SERVER_URL, item.serverUrl);
                dataToReturn.putString(KEY_USERNAME, item.username);
                dataToReturn.putString(KEY_PASSWORD, item.password);
                dataToReturn.putBoolean(KEY_KEEP_PASSWORD, item.keepPassword);
                publishResult(dataToReturn);
            }

            if (isInsideDialog()) {
                dismissScreenHolderDialog();
            }
        }
    }

    /**
     * Actions of the profile list items
     */
    public class ActionsHandler implements ProfileListAdapter.Actions {
        @Override
        public void onDeleteClicked(ProfileInfo item) {
            // The presenter deletes the profile from storage and reloads its list before this
            // returns. Afterwards the adapter calls notifyItemRemoved with the row position it
            // read before this call.
            ProfileListScreen.this.getPresenter().delete(item);
            // notify the caller that the list is updated
            if (shouldPublishResult()) {
                Bundle dataToReturn = new Bundle();
                dataToReturn.putString(KEY_LIST_UPDATED, "");
                publishResult(dataToReturn);
            }

            // The count comes from the reloaded list, so deleting the only profile gives zero and
            // closes the dialog. In debug mode getAll adds a placeholder to an empty list, so the
            // count stays at one.
            if (getPresenter().getDataProvider().getItemsCount() == 0
                    && isInsideDialog()) {
                dismissScreenHolderDialog();
            }
        }

        @Override
        public void onKeepPasswordNewValue(ProfileInfo item, boolean newValue) {
            ProfileListScreen.this.getPresenter().setNewValueForKeepPassword(item, newValue);
        }
    }
}
