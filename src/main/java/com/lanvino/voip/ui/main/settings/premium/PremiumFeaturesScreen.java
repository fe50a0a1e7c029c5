/*
 * Shows the premium item list. It binds a RecyclerView adapter to the presenter's data provider
 * and turns taps into purchase calls; in debug mode, long presses open an info dialog. It
 * subscribes to the presenter and starts it in onResume, then stops and unsubscribes it in
 * onPause, so events and billing-driven refreshes reach it only while resumed. ITEM_LIST_CHANGED
 * redraws the list, and SHOW_NOTIFICATION shows the event text as a long toast.
 */
package com.lanvino.voip.ui.main.settings.premium;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/**
 * Screen with premium features list.
 */

@Layout(R.layout.premium_features_v2)
public class PremiumFeaturesScreen extends AbstractScreen<PremiumFeaturesPresenter> implements OnRecyclerItemClickListener {

    /**
     * The id comes from a string hash, which String.hashCode fixes across runs. showDialog and
     * createDialog use it to match the same dialog.
     */
    private static final int PREMIUM_ITEM_INFO_DIALOG = "PREMIUM_ITEM_INFO_DIALOG".hashCode();

    private static final String TAG = "PremiumFeaturesScreen";

    private IconizedListAdapter mAdapter;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) mLayout.findViewById(R.id.premium_features_list);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new IconizedListAdapter();
        mAdapter.setUseColoredIcons(false);
        // The adapter reads the presenter's list through the provider instead of holding a copy,
        // and it redraws when ITEM_LIST_CHANGED arrives.
        mAdapter.setDataProvider(getPresenter().getPremiumFeaturesItemListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        mAdapter.setOnItemClickListener(this);
        if (getPresenter().showItemInfo()) {
            // Each row's id is the EPremiumFeaturesItem stored by refreshItemList, so the cast
            // holds. The info text travels under the "item_info" key, which createDialog reads
            // back.
            mAdapter.setOnItemLongClickListener((v, pos) -> {
                ISimpleDataProvider<IconizedListItem> dataProvider = mAdapter.getDataProvider();
                if (dataProvider != null) {
                    PremiumFeaturesPresenter.EPremiumFeaturesItem item = (PremiumFeaturesPresenter.EPremiumFeaturesItem) dataProvider.getItemAt(pos).id;
                    String itemInfo = getPresenter().getItemInfo(item);
                    Bundle args = new Bundle();
                    args.putString("item_info", itemInfo);
                    showDialog(PREMIUM_ITEM_INFO_DIALOG, args);
                } else {
                    Log.e(TAG, "onItemLongClick: Data provider is null!");
                }
            });
        }
        recycler.setAdapter(mAdapter);
        TextView additionalInfoView = (TextView) mLayout.findViewById(R.id.premium_features_additional_info);
        // LinkMovementMethod makes links in the HTML text clickable. The view is shown only when
        // subscription licensing is on.
        additionalInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        additionalInfoView.setText(Html.fromHtml(getString(R.string.tSubAdditionalInfo)));
        additionalInfoView.setVisibility(getPresenter().isSubscriptionLicensing() ? View.VISIBLE : View.GONE);

    }


    @Override
    @MainThread
    public void onResume() {
        super.onResume();
        // Subscribing before start lets the first ITEM_LIST_CHANGED and any subscription notice
        // sent by start reach this screen.
        getPresenter().subscribe(this);
        getPresenter().start();
    }

    @Override
    @MainThread
    public void onPause(boolean finishing) {
        // The presenter is stopped before unsubscribing, which detaches the billing observer while
        // the screen is still a listener.
        getPresenter().stop();
        getPresenter().unsubscribe();
        super.onPause(finishing);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (PremiumFeaturesPresenter.Events.ITEM_LIST_CHANGED == event.getType()) {
            mAdapter.notifyDataChanged();
        } else if (PremiumFeaturesPresenter.Events.SHOW_NOTIFICATION == event.getType()) {
            // The presenter attaches the message as a string built from a resource.
            String toastText = event.getData().toString();
            Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
        }
    }

    @NonNull
    @Override
    public Class<? extends PremiumFeaturesPresenter> getPresenterClass() {
        return PremiumFeaturesPresenter.class;
    }

    @Override
    public String getTitle() {
        // The title follows the same subscription-licensing flag that shows the additional-info
        // text.
        return getString(getPresenter().isSubscriptionLicensing() ? R.string.tSubscription : R.string.tPremiumFeatures);
    }

    @Override
    public void onItemClick(View v, int pos) {
        ISimpleDataProvider<IconizedListItem> dataProvider = mAdapter.getDataProvider();
        if (null == dataProvider) {
            Log.e(TAG, "onItemClick: Data provider is null!");
            return;
        }
        // The position indexes the provider's current list, which maps back to the item enum
        // through the row id.
        PremiumFeaturesPresenter.EPremiumFeaturesItem item = (PremiumFeaturesPresenter.EPremiumFeaturesItem) dataProvider.getItemAt(pos).id;
        getPresenter().purchase(item, getActivity());
    }

    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle args) {
        if (id == PREMIUM_ITEM_INFO_DIALOG) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Premium Item Info");
            if (null != args) {
                // Without args the dialog has no message, and a missing key gives an empty
                // message.
                builder.setMessage(args.getString("item_info", ""));
            }
            builder.setPositiveButton("OK", null);
            return builder.create();
        }
        return super.createDialog(id, args);
    }
}
