/*
 * Opens the contact list, then opens the edit screen in add mode with a mobile number taken from a
 * Bundle, and checks what the presenter read from that Bundle. It then adds two phone rows, fills
 * them in, and deletes the first two. The second delete is clicked while the first row is still
 * fading out. Advancing the main looper lets both removals finish, and the test checks that the
 * presenter and the view container each keep only "5553333".
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The contact list opens, and from it the edit screen, ready to add a local contact; of three phone
 * rows, the two deleted one right after the other go and the third stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jobs.contacts")
public class ContactsJobTest {

    @Test
    public void contactListAndAddContactScreensOpen() {
        AppDevice.finishWizard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();
        ICoordinator coordinator = main.getCoordinator();

        coordinator.flow().goTo(EScreenList.CONTACT_LIST);
        device.runUntil(() -> screens.getScreen(EScreenList.CONTACT_LIST) != null, "goTo(CONTACT_LIST)");

        Bundle add = new Bundle();
        // The Bundle asks for add mode and sets the filter type, the first phone number and its
        // type, which the asserts below read back from the presenter.
        add.putString(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(), ContactEditPresenter.Companion.getACTION_ADD());
        add.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS);
        add.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(), "5551234");
        add.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(), ContactEditPresenter.EPhoneTypes.MOBILE.getValue());
        coordinator.flow(add).goTo(EScreenList.CONTACT_EDIT);
        device.runUntil(() -> screens.getScreen(EScreenList.CONTACT_EDIT) != null, "goTo(CONTACT_EDIT)");
        ContactEditPresenter edit = (ContactEditPresenter) screens.getScreen(EScreenList.CONTACT_EDIT).getPresenter();
        assertTrue(edit.isAddMode());
        assertEquals(EContactsFilterType.CONTACTS, edit.getFilterType());
        assertEquals("5551234", edit.getPhoneNumber(0));

        // two more numbers; the first two rows are deleted, the second while the first still fades out
        View layout = screens.getScreen(EScreenList.CONTACT_EDIT).getLayout();
        ViewGroup rows = layout.findViewById(R.id.contact_edit_p_phones_container);
        layout.findViewById(R.id.contact_edit_p_phone_add).performClick();
        layout.findViewById(R.id.contact_edit_p_phone_add).performClick();
        // Rows are added later, not during the click, so the test waits for three children before
        // filling them in.
        device.runUntil(() -> rows.getChildCount() == 3, "two more phone rows");
        ((EditText) rows.getChildAt(1).findViewById(R.id.contacts_edit_item_etNumber)).setText("5552222");
        ((EditText) rows.getChildAt(2).findViewById(R.id.contacts_edit_item_etNumber)).setText("5553333");
        // A reference to the second row is kept before the first delete, so the second click goes
        // to that row whatever index it has while the first row is still fading out.
        View second = rows.getChildAt(1);
        rows.getChildAt(0).findViewById(R.id.contacts_edit_item_ibDelete).performClick();
        second.findViewById(R.id.contacts_edit_item_ibDelete).performClick();
        // Moves the main looper's clock forward two seconds so that both fade-outs run and both
        // rows are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The presenter's list and the container agree: one number, "5553333", now at index 0.
        assertEquals(1, edit.getPhoneNumbersCount());
        assertEquals("5553333", edit.getPhoneNumber(0));
        assertEquals(1, rows.getChildCount());
        assertEquals("5553333", ((EditText) rows.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).getText().toString());
    }
}
