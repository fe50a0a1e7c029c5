package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import com.lanvino.common.AppDevice;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contact list opens, and from it the edit screen, ready to add a local contact. */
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
    }
}
