/*
 * Sets up two connected XMPP accounts, alice on example.com and carol on example.org, and opens
 * the contacts tab. When carol adds alice as a buddy, the test checks that the contact list
 * switches on its own to the buddies tab with the "Requests" sub-filter, and lists carol's
 * request. Clicking that row opens the request-actions screen, whose request carries carol's URI
 * and alice's account nickname. The rows() and texts() helpers flatten each visible row into its
 * texts. Licensing and the IM & presence purchase are set through static setters and reset in
 * tearDown.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.controller.contacts.buddy.XmppBuddyJobTest.connectedXmppAccount;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.StoreBillingStandIn;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.license.aml.StoreLicensingStandIn;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts tab is open when carol asks alice (two XMPP accounts of this phone, on two domains)
 * for her presence: the list turns to the buddies' requests and shows carol's, whose row opens her
 * request's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.buddyrequestlist")
public class BuddyRequestListJobTest {

    @After
    public void tearDown() {
        // Both static flags set at the start of the test are cleared here, even if the test
        // failed.
        StoreLicensingStandIn.setLicensed(false);
        StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), false);
    }

    @Test
    public void arrivingRequestIsListedAndOpensFromItsRow() {
        StoreLicensingStandIn.setLicensed(true);
        // Buddy requests are kept only while the IM & presence feature is bought.
        StoreBillingStandIn.setPurchased(EBillingItem.IMPSFeature.name(), true);
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        MainActivity activity = (MainActivity) device.start();
        // Both accounts belong to this phone, so the request carol sends reaches alice on the same
        // device.
        Account alice = connectedXmppAccount("alice", "example.com");
        Account carol = connectedXmppAccount("carol", "example.org");

        PhoneCoordinatorScreen main = (PhoneCoordinatorScreen) activity.getCoordinator();
        ScreenManager screens = activity.getNewScreenManager();
        main.flow().goTo(EScreenList.CONTACT_LIST);
        device.runUntil(() -> main.getVisibleScreens().contains(EScreenList.CONTACT_LIST), "the contacts tab");
        ContactListScreen<?> list = (ContactListScreen<?>) screens.getScreen(EScreenList.CONTACT_LIST);
        TabLayout sources = list.getLayout().findViewById(R.id.contact_list_screen_tabs);
        Spinner subFilter = list.getLayout().findViewById(R.id.contact_list_screen_sub_filter);
        RecyclerView rows = list.getLayout().findViewById(R.id.contact_list_screen_recycler_view);
        // The list must start on CONTACTS; that is what makes the later switch to BUDDIES the
        // app's own doing.
        assertEquals(EContactsFilterType.CONTACTS, sources.getTabAt(sources.getSelectedTabPosition()).getTag());

        // carol's roster now holds alice too, so the buddies list would show "Alice".
        assertEquals(AddNewXmppBuddyResult.OK, BriaGraph.INSTANCE.getXmppBuddies().addXmppBuddy(carol, "alice@example.com", "Alice"));
        // String.valueOf turns a null selection into "null", so the check stays false until the
        // spinner really shows "Requests".
        device.runUntil(() -> "Requests".equals(String.valueOf(subFilter.getSelectedItem())), "the requests");
        // The source tab moved to BUDDIES by itself; the test never selected it.
        assertEquals(EContactsFilterType.BUDDIES, sources.getTabAt(sources.getSelectedTabPosition()).getTag());
        assertEquals(Collections.singletonList("carol | carol@example.org"), rows(rows));

        // A tap lands on the row's content, the first child of the recycler's item container.
        ViewGroup container = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_item_container);
        // The click goes to the row's content view, not the container, because that is where a
        // real tap would land.
        container.getChildAt(0).performClick();
        device.runUntil(() -> screens.getScreen(EScreenList.BUDDY_REQUEST_ACTIONS) != null, "the request's answers");
        AbstractBuddyRequestActionPresenter answers = (AbstractBuddyRequestActionPresenter) screens.getScreen(EScreenList.BUDDY_REQUEST_ACTIONS).getPresenter();
        // The request's URI is the sender's address.
        assertEquals("carol@example.org", answers.getBuddyRequest().getUri());
        // The request belongs to alice's account, the one carol asked.
        assertEquals(alice.getNickname(), answers.getBuddyRequest().getAccountNickname());
    }

    /** The texts each row shows, joined by " | ". */
    private static List<String> rows(RecyclerView rows) {
        // getChildCount counts only the row views currently attached to the RecyclerView, not
        // every item in the adapter.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(rows.getChildAt(i), row);
            shown.add(row.toString());
        }
        return shown;
    }

    private static void texts(View view, StringBuilder row) {
        // A hidden view ends the walk for its whole subtree, so text inside a hidden parent is
        // never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditTexts and Buttons are TextViews too, so their text counts as well. An empty TextView
        // adds nothing and has no children to visit.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
