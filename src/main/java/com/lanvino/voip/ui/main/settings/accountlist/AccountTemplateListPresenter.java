/*
 * Builds the sectioned list of account templates offered when adding an account, and checks
 * whether a picked template may be used. On subscribe, on template changes, on ITSP results and on
 * each search, reloadItems pulls generic, branded and ITSP templates from the settings' template
 * provider. It drops those the feature settings forbid and refills a SortedList inside one batched
 * update. The SortedList callback turns every insert, remove, change and move into a presenter
 * event carrying an int pair, and a final LIST_RELOADED event tells the view whether a search hid
 * every provider. Failed ITSP loads are retried with growing delays until the retry count reaches
 * MAX_RETRY_COUNT.
 */
package com.lanvino.voip.ui.main.settings.accountlist;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.acctemplates.EItspParserResult;
import com.lanvino.common.controller.settings.acctemplates.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountTemplateListPresenter extends AbstractPresenter implements IAccountTemplatesObserver {
    private static final String TAG = "AccountTemplateListPresenter";

    /**
     * Upper bound for ITSP reload retries; while mRetryCount is below it, an empty ITSP section is
     * shown as loading.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Read-only view over mItems handed to the screen's adapter; its positions are SortedList
     * positions, so they match the ranges fired by mSortCallback.
     */
    private ISimpleDataProvider<AccountTemplateListItemData> mDataProvider;

    /**
     * Created in onCreate, so neither the data provider nor reloadItems may be used before then.
     */
    private SortedList<AccountTemplateListItemData> mItems;

    private boolean mHasItspFeature;
    /**
     * Read once in onCreate; it picks which headers reloadItems adds and is passed to the item
     * comparator, so it also decides section order inside the SortedList.
     */
    private boolean mGenericTemplatesLast;

    /**
     * Number of ITSP retries already scheduled; only resetRetryCount sets it back to zero.
     */
    private int mRetryCount;

    /**
     * Current search text; null or empty means no filtering. Only ITSP templates are filtered by
     * it, never generic or branded ones.
     */
    private String mSearchString;

    public AccountTemplateListPresenter() {
        mDataProvider = new ISimpleDataProvider<AccountTemplateListItemData>() {

            @Override
            public int getItemsCount() {
                return mItems.size();
            }

            @Override
            public AccountTemplateListItemData getItemAt(int index) {
                return mItems.get(index);
            }

            // Nothing to release: the list belongs to the presenter and is rebuilt by reloadItems.
            @Override
            public void clean() {
            }
        };
    }

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();

        mHasItspFeature = getSettings().getBool(ESetting.FeatureItsp);
        mGenericTemplatesLast = getSettings().getBool(ESetting.FeatureShowGenericAccLast);

        // The comparator in mSortCallback reads mGenericTemplatesLast, so that flag is loaded
        // before the list is created.
        mItems = new SortedList<>(AccountTemplateListItemData.class, mSortCallback);

        // Registers for template list changes and ITSP parse results, which arrive in
        // onAccTemplatesListChanged and onItspResult.
        getSettings().getAccountTemplatesProvider().setAccountTemplatesObserver(this);
    }

    @MainThread
    @Override
    protected void onSubscribe() {
        super.onSubscribe();

        // Every subscribe rebuilds the list, so a filter or retry reset made while unsubscribed
        // shows up here.
        reloadItems();
    }

    /**
     * The delay grows linearly with the retry number: retry 1 waits 500, retry 3 waits 1500, retry
     * 5 waits 2500.
     */
    private void reLoadAfterDelay(final int retryCount) {
        post(new Runnable() {
            @Override
            public void run() {
                reloadItems();
            }
        }, retryCount * 500);
    }

    /**
     * Rebuilds the whole list; the code below decides which headers and items exist, while their
     * positions come from the comparator.
     */
    private void reloadItems() {
        // Batching coalesces the clear and all adds into grouped callbacks delivered at
        // endBatchedUpdates instead of one event per item.
        mItems.beginBatchedUpdates();
        mItems.clear();

        List<AccountTemplate> genericTemplates = filterTemplates(getAccountTemplates(EAccTemplateType.Generic));
        List<AccountTemplate> brandedTemplates = filterTemplates(getAccountTemplates(EAccTemplateType.Branded));
        List<AccountTemplate> itspTemplates = filterTemplates(getAccountTemplates(EAccTemplateType.Itsp));

        List<AccountTemplate> visibleItspTemplates;

        if (!TextUtils.isEmpty(mSearchString)) {
            visibleItspTemplates = ListUtils.filter(itspTemplates,
                    template -> containsIgnoreCase(template.getName(), mSearchString));

        } else {
            visibleItspTemplates = itspTemplates;
        }

        // True only when ITSP templates exist but the search matched none; with no ITSP templates
        // at all it stays false, so the no-provider text is not shown for an empty catalogue.
        boolean noSearchResults = !itspTemplates.isEmpty() && visibleItspTemplates.isEmpty();

        if (mHasItspFeature) {
            // The header shows a loading state while nothing has arrived and retries remain; once
            // the retries are used up an empty section loses the loading flag.
            boolean itspLoading = itspTemplates.isEmpty() && mRetryCount < MAX_RETRY_COUNT;
            AccountTemplateListItemData header = new AccountTemplateListItemData(getString(R.string.tAccountTemplatesSectionHeaderProviders), "", AccountTemplateListItemData.TYPE_DYNAMIC_HEADER, itspLoading);
            mItems.add(header);
            mItems.addAll(convertTemplatesToListItems(visibleItspTemplates));
        }

        // Generic templates are skipped entirely when the hide setting is on or none survived
        // filterTemplates.
        if (!getSettings().getBool(ESetting.FeatureHideGenericAcc) && !genericTemplates.isEmpty()) {
            //Add generic header, when:
            // 1) generics first
            // 2) generics last, but there is no branded
            // 3) generics last, but there is a search result
            if (!mGenericTemplatesLast || brandedTemplates.isEmpty() || !visibleItspTemplates.isEmpty()) {
                AccountTemplateListItemData header = new AccountTemplateListItemData(getString(R.string.tAccountTemplatesSectionHeaderNoTemplate), "", AccountTemplateListItemData.TYPE_GENERIC_HEADER, false);
                mItems.add(header);
            }
            mItems.addAll(convertTemplatesToListItems(genericTemplates));
        }

        if (!brandedTemplates.isEmpty()) {
            // With generics first, branded items get no header.
            if (mGenericTemplatesLast) {
                AccountTemplateListItemData header = new AccountTemplateListItemData(getString(R.string.tAccountTemplatesSectionHeaderNoTemplate), "", AccountTemplateListItemData.TYPE_BRANDED_HEADER, false);
                mItems.add(header);
            }
            mItems.addAll(convertTemplatesToListItems(brandedTemplates));
        }
        mItems.endBatchedUpdates();

        // Fired after the batch is closed, so the view receives the item range events first and
        // then the reload event with the no-results flag.
        firePresenterEvent(Events.LIST_RELOADED, noSearchResults);
    }

    @NonNull
    private List<AccountTemplate> filterTemplates(@NonNull List<AccountTemplate> templates) {
        List<AccountTemplate> list = new ArrayList<>(templates.size());

        AccountTemplate template;
        boolean imps = getSettings().getBool(ESetting.FeatureImps);
        boolean hideXmppAcc = getSettings().getBool(ESetting.FeatureHideXmppAcc);
        boolean provLoginOptions = getSettings().getBool(ESetting.FeatureProvisioningLoginOptions);
        boolean incSMSReg = getSettings().getBool(ESetting.FeatureSMSApi);

        for (int i = 0; i < templates.size(); i++) {
            template = templates.get(i);
            // The two branches differ only for SIP: generic SIP templates are always kept, other
            // SIP templates only when provisioning login options are off.
            if (template.getTemplateType() == EAccTemplateType.Generic) {

                if (template.getAccountType() == EAccountType.Xmpp) {
                    // XMPP needs IMPS enabled and XMPP accounts not hidden.
                    if (imps && !hideXmppAcc) {
                        list.add(template);
                    }

                } else if (template.getAccountType() == EAccountType.Sip) {
                    list.add(template);

                } else if (template.getAccountType() == EAccountType.SmsApi) {
                    if (incSMSReg) {
                        list.add(template);
                    }

                }
            } else {
                if (template.getAccountType() == EAccountType.Xmpp) {
                    if (imps && !hideXmppAcc) {
                        list.add(template);
                    }

                } else if (template.getAccountType() == EAccountType.Sip) {
                    if (!provLoginOptions) {
                        list.add(template);
                    }

                } else if (template.getAccountType() == EAccountType.SmsApi) {
                    if (incSMSReg) {
                        list.add(template);
                    }

                }
            }
        }

        return list;
    }

    @NonNull
    private List<AccountTemplateListItemData> convertTemplatesToListItems(@NonNull List<AccountTemplate> templates) {

        List<AccountTemplateListItemData> items = new ArrayList<>(templates.size());
        for (int i = 0; i < templates.size(); i++) {
            items.add(convertTemplateToListItem(templates.get(i)));
        }

        return items;
    }

    @NonNull
    private AccountTemplateListItemData convertTemplateToListItem(@NonNull AccountTemplate template) {

        String name = template.getName();

        String iconUri = template.getIconUrl();
        String templateName = null;

        int type;

        switch (template.getTemplateType()) {
            case Generic:
                type = AccountTemplateListItemData.TYPE_GENERIC_NORMAL;
                templateName = name;
                name = AndroidUtils.replaceStringResource(getContext(), name);
                break;
            case Branded:
                type = AccountTemplateListItemData.TYPE_BRANDED_NORMAL;
                templateName = name;
                name = AndroidUtils.replaceStringResource(getContext(), name);
                break;
            case Itsp:
                type = AccountTemplateListItemData.TYPE_DYNAMIC_NORMAL;
                break;
            default:
                type = AccountTemplateListItemData.TYPE_UNKNOWN;
                break;
        }

        return new AccountTemplateListItemData(name, iconUri, type, templateName, false);
    }

    @Nullable
    public String verifySelection(int position) {
        AccountTemplateListItemData accountTemplateListItemData = mDataProvider.getItemAt(position);
        AccountTemplate accountTemplate = getSettings().getAccountTemplatesProvider().getAccountTemplateByName(accountTemplateListItemData.templateName);

        boolean isImps = getSettings().getBool(ESetting.FeatureImps);
        boolean isImpsPresence = getSettings().getBool(ESetting.ImPresence);
        boolean isPurchased = getBillingCtrl().isPurchased(EBillingItem.IMPSFeature);
        boolean isImpsAutoBuy = getSettings().getBool(ESetting.FeatureAutoBuyImps);

        boolean isTrial = LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eTrial;

        int maxAccountsCount = getSettings().getInt(ESetting.MaxAccounts);
        int maxSipAccounts = getSettings().getInt(ESetting.MaxSipAccounts);
        int maxXmppAccounts = getSettings().getInt(ESetting.MaxXmppAccounts);

        int sipAccountsCount = getAccounts().getAccounts(AccountsFilter.SIP).size();
        int xmppAccountsCount = getAccounts().getAccounts(AccountsFilter.XMPP).size();

        // Example: MaxAccounts 3 with 2 SIP and 1 XMPP accounts gives 3 >= 3, so even a SIP
        // template with spare SIP capacity is refused here.
        if (xmppAccountsCount + sipAccountsCount >= maxAccountsCount) {
            return getString(R.string.tLimitOfAccountsReachedSimple);
        }

        // Account types other than SIP and XMPP, such as SMS API, leave the switch and pass.
        switch (accountTemplate.getAccountType()) {
            case Sip:
                if (sipAccountsCount < maxSipAccounts) {
                    return null;
                }

                return getString(R.string.tNotPossibleToAddSipAccount, maxSipAccounts);
            case Xmpp:
                if (!isImps) {
                    Log.e(TAG, "verifySelection - XMPP account selected, but IMPS feature is turned off");
                    return getString(R.string.tUnknownError);
                }

                if (xmppAccountsCount >= maxXmppAccounts) {
                    return getString(R.string.tNotPossibleToAddXmppAccount, maxXmppAccounts);
                }

                // The XMPP checks run in order: IMPS enabled, XMPP limit, purchase, then presence,
                // and the first failing one decides the message. Purchase is waived for a trial
                // licence or when auto-buy is on.
                if (!isTrial && !isImpsAutoBuy && !isPurchased) {
                    return getString(R.string.tXmppPremiumFeatureAlert);
                }

                if (!isImpsPresence) {
                    return getString(R.string.tXmppEnableIMPSAlert);
                }

                return null;
        }

        return null;
    }


    /**
     * Items are ordered by their own compareTo with the generics-last flag; every callback
     * forwards its range to the view as an int pair so the adapter can apply the exact change.
     */
    private final SortedList.Callback<AccountTemplateListItemData> mSortCallback = new SortedList.Callback<AccountTemplateListItemData>() {
        @Override
        public int compare(AccountTemplateListItemData o1, AccountTemplateListItemData o2) {
            return o1.compareTo(o2, mGenericTemplatesLast);
        }

        @Override
        public boolean areContentsTheSame(AccountTemplateListItemData oldItem, AccountTemplateListItemData newItem) {
            // The same item with an equal icon counts as unchanged; a different icon leads to
            // onChanged.
            return areItemsTheSame(oldItem, newItem) && oldItem.iconUri.equals(newItem.iconUri);
        }

        @Override
        public boolean areItemsTheSame(AccountTemplateListItemData item1, AccountTemplateListItemData item2) {
            return item1.equals(item2);
        }

        @Override
        public void onInserted(int position, int count) {
            debug("Inserted " + count + " items at [" + position + "]");

            // Data is {position, count}.
            firePresenterEvent(Events.LIST_ITEMS_ADDED, new int[]{position, count});
        }

        @Override
        public void onRemoved(int position, int count) {
            debug("Removed " + count + " items from [" + position + "]");

            firePresenterEvent(Events.LIST_ITEMS_REMOVED, new int[]{position, count});
        }

        @Override
        public void onChanged(int position, int count) {
            debug("Changed " + count + " items at [" + position + "]");

            firePresenterEvent(Events.LIST_ITEMS_UPDATED, new int[]{position, count});
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            debug("Moved item [" + fromPosition + "] to [" + toPosition + "]");

            // Data is {from, to}, not a count.
            firePresenterEvent(Events.LIST_ITEMS_MOVED, new int[]{fromPosition, toPosition});
        }
    };

    @Override
    public void onAccTemplatesListChanged() {
        // Rebuilds at once, unlike the ITSP success path, which posts its reload.
        reloadItems();
    }

    @Override
    public void onItspResult(EItspParserResult result) {
        Log.i(TAG, "ITSP Result is " + result.name().toUpperCase(Locale.getDefault()));

        switch (result) {
            case Success:
                // The reload is posted rather than run inline, so it happens after this callback
                // returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                });
                break;
            case Failure:
                firePresenterEvent(Events.ITSP_LOADING_FAILED);

                // Every failure fires the failure event, but only the first MAX_RETRY_COUNT
                // failures schedule another reload; a success does not reset the count.
                if (mRetryCount < MAX_RETRY_COUNT) {
                    mRetryCount += 1;
                    reLoadAfterDelay(mRetryCount);
                }
                break;
        }
    }

    public void filterBy(String searchString) {
        mSearchString = searchString;
        reloadItems();
    }

    /**
     * Only clears the text; the list keeps its filtered content until the next reload, such as the
     * one on subscribe.
     */
    public void resetFilter() {
        mSearchString = null;
    }

    public ISimpleDataProvider<AccountTemplateListItemData> getDataProvider() {
        return mDataProvider;
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }

    /**
     * Case-insensitive substring test using the default locale; null or empty text on either side
     * counts as no match.
     */
    private static boolean containsIgnoreCase(String where, String what) {
        if (TextUtils.isEmpty(where)) {
            return false;
        }

        if (TextUtils.isEmpty(what)) {
            return false;
        }

        final String lowerCaseWhere = where.toLowerCase();
        final String lowerCaseWhat = what.toLowerCase();
        return lowerCaseWhere.contains(lowerCaseWhat);
    }

    /**
     * Called by the screen when it sets up its search view, so a new screen starts with a fresh
     * set of ITSP retries.
     */
    public void resetRetryCount() {
        mRetryCount = 0;
    }

    /**
     * LIST_RELOADED carries a boolean no-results flag, the LIST_ITEMS events carry an int pair,
     * and ITSP_LOADING_FAILED carries no data.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ITSP_LOADING_FAILED,
        LIST_RELOADED,
        LIST_ITEMS_ADDED,
        LIST_ITEMS_MOVED,
        LIST_ITEMS_REMOVED,
        LIST_ITEMS_UPDATED,
    }

    public Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    /**
     * Reads templates through Settings.get with the presenter's context rather than through
     * getSettings.
     */
    private List<AccountTemplate> getAccountTemplates(EAccTemplateType... types) {
        Settings settings = Settings.get(getContext());
        return settings.getAccountTemplatesProvider().getAccountTemplates(types);
    }
}
