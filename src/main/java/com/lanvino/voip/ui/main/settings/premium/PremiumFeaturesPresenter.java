/*
 * Builds the list of premium items that can be bought and sends purchase requests to the billing
 * controller. refreshItemList goes through every EPremiumFeaturesItem and keeps those that
 * settings allow. It labels each one from a string resource or from a plan name plus the store
 * price, and marks purchased ones with a check icon. It then fires ITEM_LIST_CHANGED so the view
 * re-reads the shared mItemList through mItemDataProvider. start needs onCreate to have created
 * the list, and it attaches a billing observer that rebuilds the list on billing changes; stop
 * detaches it. Messages for the user go out as SHOW_NOTIFICATION events that carry the text.
 */
package com.lanvino.voip.ui.main.settings.premium;

import android.app.Activity;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingItemInfo;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for {@link PremiumFeaturesScreen}.
 */
public class PremiumFeaturesPresenter extends AbstractPresenter {

    /**
     * Items are listed in declaration order. A name id of -1 marks the two subscription plans,
     * whose label is built at refresh time from a plan string and the current store price.
     */
    public enum EPremiumFeaturesItem {
        G729(R.string.tG729codec, R.drawable.premium_features_codec),
        AMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
        IMPS(R.string.tIMPS, R.drawable.premium_features_imps),
        BW(R.string.tBWFeature, R.drawable.more_premium_features),
        Video(R.string.tVideoFeature, R.drawable.premium_features_video),
        SubAnnual(-1, R.drawable.more_premium_features),
        SubMonth(-1, R.drawable.more_premium_features);

        private int mNameResId, mIconResId;

        EPremiumFeaturesItem(int nameResId, int iconResId) {
            mNameResId = nameResId;
            mIconResId = iconResId;
        }

        public int getNameResId() {
            return mNameResId;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        SHOW_NOTIFICATION,
    }

    /**
     * Backing list shared with the adapter through mItemDataProvider. It is null until onCreate,
     * and refreshItemList rebuilds it in place.
     */
    private List<IconizedListItem> mItemList;
    /**
     * Live view over mItemList rather than a copy, so the adapter sees a rebuild once
     * ITEM_LIST_CHANGED is handled. The count reports 0 before onCreate, but getItemAt and clean
     * need the list to exist.
     */
    private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            return mItemList != null ? mItemList.size() : 0;
        }

        @Override
        public IconizedListItem getItemAt(int pos) {
            return mItemList.get(pos);
        }

        @Override
        public void clean() {
            mItemList.clear();
        }
    };

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }

    private LicenseController getLicenseController() {
        return BriaGraph.INSTANCE.getLicenseController();
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // The list is created here, so start and the provider's getItemAt both depend on onCreate
        // running first.
        mItemList = new ArrayList<>();
    }

    //------------------------------------------------------------
    // lifecycle method

    public void start() {
        // The list is filled first, then any subscription notice is sent, then the observer is
        // attached so that later billing changes trigger a refresh.
        refreshItemList();
        showSubscriptionNotification();
        // A weak attachment does not keep the presenter alive. stop still detaches the observer so
        // that refreshes stop while the screen is paused.
        getBillingCtrl().getObservable().attachWeakObserver(mBillingCtrlObserver);
    }

    public void stop() {
        getBillingCtrl().getObservable().detachObserver(mBillingCtrlObserver);
    }

    //------------------------------------------------------------
    // intf methods

    public ISimpleDataProvider<IconizedListItem> getPremiumFeaturesItemListDataProvider() {
        return mItemDataProvider;
    }

    private void refreshItemList() {
        String itemName;
        BillingItemInfo itemInfo;

        // Clearing before the loop keeps items from being duplicated across repeated refreshes.
        mItemList.clear();
        for (EPremiumFeaturesItem item : EPremiumFeaturesItem.values()) {
            if (!isAvailableForPurchase(item)) {
                continue;
            }

            // Positive ids are fixed labels, and the -1 subscription ids fall through to price
            // labels. For example, SubAnnual with a store price of 9.99 yields the yearly-plan
            // string, a space and 9.99; with no billing info the label ends in a bare space.
            if (item.getNameResId() > 0) {
                itemName = getString(item.getNameResId());
            } else {
                if (item == EPremiumFeaturesItem.SubAnnual) {
                    itemInfo = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseAnnual);
                    itemName = getString(R.string.tSubYearlyPlan) + " " + ((itemInfo != null) ? itemInfo.getPrice() : "");
                } else if (item == EPremiumFeaturesItem.SubMonth) {
                    itemInfo = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseMonthly);
                    itemName = getString(R.string.tSubMonthlyPlan) + " " + ((itemInfo != null) ? itemInfo.getPrice() : "");
                } else {
                    // Reached only by a non-positive name id other than the two subscriptions, and
                    // no current value has one.
                    itemName = "Unknown item / invalid name";
                }
            }

            // 0 is passed instead of the check drawable when the item is not owned.
            int purchasedIconResId = isPurchased(item) ? R.drawable.check_selected : 0;
            mItemList.add(new IconizedListItem(item, itemName, item.getIconResId(), null, purchasedIconResId));
        }
        // Fired once, after the whole list has been rebuilt.
        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }

    public void purchase(EPremiumFeaturesItem item, Activity activity) {
        boolean isPurchased = isPurchased(item);
        // Both plans count as one subscription, so owning either blocks buying the other. For
        // example, with SubAnnual owned, tapping SubMonth sets isPurchased to true and shows the
        // tSubActive notice without a billing call.
        boolean isSubscription = (item == EPremiumFeaturesItem.SubAnnual) || (item == EPremiumFeaturesItem.SubMonth);
        if (isSubscription) {
            isPurchased = isPurchased(EPremiumFeaturesItem.SubAnnual) || isPurchased(EPremiumFeaturesItem.SubMonth);
        }

        if (isPurchased) {
            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(isSubscription ? R.string.tSubActive : R.string.tPremiumFeatureAlreadyPurchased));
        } else if (getBillingCtrl().isBillingSupported() != null && getBillingCtrl().isBillingSupported()) {
            EBillingItem billingItem;
            switch (item) {
                case G729:
                    billingItem = EBillingItem.G729Codec;
                    break;
                case IMPS:
                    billingItem = EBillingItem.IMPSFeature;
                    break;
                case BW:
                    billingItem = EBillingItem.BroadWorksFeature;
                    break;
                case Video:
                    billingItem = EBillingItem.VideoFeature;
                    break;
                case AMRWB:
                    billingItem = EBillingItem.AMRWBCodec;
                    break;
                case SubMonth:
                    billingItem = EBillingItem.SubscriptionLicenseMonthly;
                    break;
                case SubAnnual:
                    billingItem = EBillingItem.SubscriptionLicenseAnnual;
                    break;
                default:
                    // All seven values have a case, so this silent return is taken only by a value
                    // added without a mapping.
                    return;
            }
            getBillingCtrl().purchase(billingItem, activity);
        } else {
            firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tInAppBillingNotSupported));
        }
    }

    /**
     * A feature is offered when it is enabled in settings and is not set to auto-buy. Both
     * subscription plans depend on the single subscription-licensing setting.
     */
    public boolean isAvailableForPurchase(EPremiumFeaturesItem item) {
        switch (item) {
            case G729:
                return getSettings().getBool(ESetting.FeatureG729) && !getSettings().getBool(ESetting.FeatureAutoBuyG729);
            case IMPS:
                return getSettings().getBool(ESetting.FeatureImps) && !getSettings().getBool(ESetting.FeatureAutoBuyImps);
            case BW:
                return getSettings().getBool(ESetting.FeatureBroadWorks) && !getSettings().getBool(ESetting.FeatureAutoBuyBW);
            case Video:
                return getSettings().getBool(ESetting.FeatureVideo) && !getSettings().getBool(ESetting.FeatureAutoBuyVideo);
            case AMRWB:
                return getSettings().getBool(ESetting.FeatureAmrwb) && !getSettings().getBool(ESetting.FeatureAutoBuyAmrwb);
            case SubMonth:
            case SubAnnual:
                return getSettings().getBool(ESetting.FeatureSubscriptionLicensing);
            default:
                return false;
        }
    }

    /**
     * The codecs, IMPS and video are checked through the license controller; BroadWorks and the
     * two plans are checked through billing purchase records.
     */
    public boolean isPurchased(EPremiumFeaturesItem item) {
        switch (item) {
            case G729:
                return getLicenseController().checkFeature(EFeature.G729);
            case IMPS:
                return getLicenseController().checkFeature(EFeature.IMPS);
            case BW:
                return getBillingCtrl().isPurchased(EBillingItem.BroadWorksFeature);
            case Video:
                return getLicenseController().checkFeature(EFeature.Video);
            case AMRWB:
                return getLicenseController().checkFeature(EFeature.AMRWB);
            case SubMonth:
                return getBillingCtrl().isPurchased(EBillingItem.SubscriptionLicenseMonthly);
            case SubAnnual:
                return getBillingCtrl().isPurchased(EBillingItem.SubscriptionLicenseAnnual);
        }
        return false;
    }

    /**
     * The long-press info dialog is enabled only when the client runs in debug mode.
     */
    public boolean showItemInfo() {
        return ClientConfig.get().isDebugMode();
    }

    /**
     * Returns the title, description, type name and price separated by blank lines, or an empty
     * string when billing has no info for the item.
     */
    public String getItemInfo(EPremiumFeaturesItem item) {
        BillingItemInfo itemInfo;
        switch (item) {
            case G729:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.G729Codec);
                break;
            case IMPS:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.IMPSFeature);
                break;
            case BW:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.BroadWorksFeature);
                break;
            case Video:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.VideoFeature);
                break;
            case AMRWB:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.AMRWBCodec);
                break;
            case SubMonth:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseMonthly);
                break;
            case SubAnnual:
                itemInfo = getBillingCtrl().getInfo(EBillingItem.SubscriptionLicenseAnnual);
                break;
            default:
                itemInfo = null;
        }

        String info = "";
        if (itemInfo != null) {
            info += itemInfo.getTitle() + "\n\n";
            info += itemInfo.getDescription() + "\n\n";
            info += itemInfo.getType().name() + "\n\n";
            info += itemInfo.getPrice();
        }

        return info;
    }

    /**
     * Shows "active" when licensed, and "expired" only if a subscription was recorded before. It
     * shows nothing when subscription licensing is off or no subscription was ever held.
     */
    private void showSubscriptionNotification() {
        if (getBillingCtrl().isSubscriptionLicensingEnabled()) {
            if (getLicenseController().isLicensed()) {
                firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubActive));
            } else if (getSettings().getBool(ESetting.BillingWasSubscribed)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tSubExpired));
            }
        }
    }

    public boolean isSubscriptionLicensing() {
        return getBillingCtrl().isSubscriptionLicensingEnabled();
    }
    //------------------------------------------------------------
    // callbacks

    private IBillingCtrlObserver mBillingCtrlObserver = new IBillingCtrlObserver() {
        // Rebuilds the list once billing finishes initialising, so prices and purchase states
        // loaded by then appear.
        @Override
        public void onInitialisationFinished() {
            refreshItemList();
        }

        @Override
        public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
            // A purchase change can add or remove check marks and change the subscription state,
            // so both the list and the notice are redone.
            refreshItemList();
            showSubscriptionNotification();
        }

        @Override
        public void onSubscriptionStateChanged() {

        }

        @Override
        public void onBillingNotificationPending() {

        }
    };

    //------------------------------------------------------------
}
