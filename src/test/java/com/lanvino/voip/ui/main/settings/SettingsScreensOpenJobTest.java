package com.lanvino.voip.ui.main.settings;

import static com.lanvino.common.controller.settings.gui.EGuiElement.AudioGainDialog;
import static com.lanvino.common.controller.settings.gui.EGuiElement.CallStatistics;
import static com.lanvino.common.controller.settings.gui.EGuiElement.SendLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppDevice;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen.PreferencePage;
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerPresenter;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

// A sandbox of its own (the extra instrumented package matches no class): the app's singletons
// live as long as the process, so every start needs a fresh one.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.start.settingsscreens")
public class SettingsScreensOpenJobTest {

    /** The screens the settings tab and its pages open, each after the one that opens it. */
    private static final EScreenList[] SCREENS = {
            EScreenList.SETTINGS, EScreenList.PREFERENCES, EScreenList.COLOR_PICKER, EScreenList.SINGLE_COLOR_PICKER,
            EScreenList.ADVANCED, EScreenList.MICROPHONE_GAIN, EScreenList.SEND_LOG, EScreenList.CALL_STATS,
            EScreenList.COLLAB_SETTINGS, EScreenList.PREMIUM_FEATURES, EScreenList.WEBVIEW, EScreenList.SSM_WEBVIEW,
            EScreenList.EMERGENCY_WEBVIEW, EScreenList.HELP_DESK, EScreenList.ABOUT_SCREEN, EScreenList.BROADWORKS,
            EScreenList.DEVELOPER_SCREEN, EScreenList.DEVELOPER_SETTINGS, EScreenList.DEV_SETTINGS_VIEWER};

    @Test
    public void eachSettingsScreenAndPageOpensWithItsContent() {
        AppDevice.finishWizard();
        AppDevice device = new AppDevice();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();

        List<String> failed = new ArrayList<>();
        for (EScreenList id : SCREENS) {
            try {
                open(main, screens, id);
                // A screen may leave again by itself (collaboration settings without its server).
                AbstractScreen<?>[] shown = new AbstractScreen<?>[1];
                device.runUntil(() -> (shown[0] = shown[0] != null ? shown[0] : screens.getScreen(id)) != null, "opening " + id);
                View layout = shown[0].getLayout();
                if (!(layout instanceof ViewGroup) || ((ViewGroup) layout).getChildCount() == 0) {
                    failed.add(id + ": no content");
                }
                if (shown[0] instanceof AbstractPreferenceScreen) {
                    openPages(device, (AbstractPreferenceScreen<?>) shown[0], failed);
                }
            } catch (Throwable e) {
                failed.add(id + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);

        developerMenu(main, screens, R.id.developer_screen_menu_features);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeatureSwitcherDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The settings viewer lists what each filter typed matches, the second one too, and again after
        // the app went to the background and came back (the screens stopped and started).
        developerMenu(main, screens, R.id.developer_screen_menu_settings_viewer);
        device.runUntil(() -> screens.getScreen(EScreenList.DEV_SETTINGS_VIEWER) != null, "opening the settings viewer");
        SettingsViewerScreen viewer = (SettingsViewerScreen) screens.getScreen(EScreenList.DEV_SETTINGS_VIEWER);
        typeFilter(device, viewer, "Eula");
        typeFilter(device, viewer, "Doze");
        device.leaveAndComeBack();
        typeFilter(device, viewer, "CallHead");
    }

    // A sandbox of its own too: a tap on an encrypted setting in the developer settings opens an editor whose field is masked text.
    @Test
    @Config(instrumentedPackages = "sandbox.start.developersettings")
    public void encryptedDeveloperSettingIsEditedInAMaskedTextField() {
        EditText field = editText(editorOfFirstDeveloperSetting(new AppDevice(), SettingType.EncryptedString()).getWindow().getDecorView());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                field.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    // A sandbox of its own too: an Integer developer setting saved empty fails to parse in the presenter, which
    // takes the failure itself; before, it reached RxJava's global handler (BriaApplication's), which crashes.
    @Test
    @Config(instrumentedPackages = "sandbox.start.devsettingsaveempty")
    public void integerDeveloperSettingSavedEmptyFailsInThePresenterNotInRxJavasGlobalHandler() {
        AppDevice device = new AppDevice();
        AlertDialog editor = (AlertDialog) editorOfFirstDeveloperSetting(device, SettingType.Integer());
        editText(editor.getWindow().getDecorView()).getText().clear();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tags of the log entries that carry the parse failure, whoever logged it.
        List<String> logged = new ArrayList<>();
        device.runUntil(() -> {
            logged.clear();
            logged.addAll(ShadowLog.getLogs().stream().filter(item -> item.msg.contains("java.lang.NumberFormatException"))
                    .map(item -> item.tag).collect(Collectors.toList()));
            return !logged.isEmpty();
        }, "the failed save logged");
        assertEquals(Collections.singletonList("DeveloperSettingsPresenter"), logged);
    }

    /** Starts the app, opens the developer settings and taps the first setting of a type: the editor it opens. */
    private static Dialog editorOfFirstDeveloperSetting(AppDevice device, SettingType type) {
        AppDevice.finishWizard();
        AbstractActivity main = (AbstractActivity) device.start();
        ScreenManager screens = main.getNewScreenManager();
        developerMenu(main, screens, R.id.developer_screen_menu_settings);
        DeveloperSettingsScreen[] screen = new DeveloperSettingsScreen[1];
        device.runUntil(() -> (screen[0] = (DeveloperSettingsScreen) screens.getScreen(EScreenList.DEVELOPER_SETTINGS)) != null
                && screen[0].getPresenter().getItemsCount() > 0, "the developer settings listed");
        int row = 0;
        while (!screen[0].getPresenter().getItemAt(row).getSettingType().getType().equals(type)) {
            row++;
        }
        int found = row;
        RecyclerView list = screen[0].getLayout().findViewById(R.id.developer_settings_list);
        list.scrollToPosition(found);
        device.runUntil(() -> list.findViewHolderForAdapterPosition(found) != null, "the setting's row shown");
        // A tap lands on the row's content, the first child of the recycler's item container.
        ViewGroup container = list.findViewHolderForAdapterPosition(found).itemView.findViewById(R.id.recycler_item_container);
        container.getChildAt(0).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the editor");
        return ShadowDialog.getLatestDialog();
    }

    /** The first text field in a view tree, or null. */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types a filter into the settings viewer's filter box, in place of what it holds, and waits until only matching settings are listed. */
    private static void typeFilter(AppDevice device, SettingsViewerScreen viewer, String text) {
        EditText box = viewer.getLayout().findViewById(R.id.settings_viewer_filter);
        box.getText().replace(0, box.length(), text);
        SettingsViewerPresenter.DataProvider list = viewer.getPresenter().getDataProvider();
        device.runUntil(() -> {
            boolean matching = list.getItemsCount() > 0;
            for (int i = 0; i < list.getItemsCount(); i++) {
                matching &= list.getItemAt(i).getName().toLowerCase().contains(text.toLowerCase());
            }
            return matching && text.equals(viewer.getPresenter().getFilter());
        }, "the settings list filtered by " + text);
    }

    /** A click on an item of the developer screen's menu, where the developer tools are opened. */
    private static void developerMenu(AbstractActivity main, ScreenManager screens, int item) {
        main.getCoordinator().flow().goTo(EScreenList.DEVELOPER_SCREEN);
        shadowOf(Looper.getMainLooper()).idle();
        screens.getScreen(EScreenList.DEVELOPER_SCREEN).getToolbar().getMenu().performIdentifierAction(item, 0);
    }

    /** Opens a screen as the app does: from the screen above it, or by the coordinator's flow. */
    private static void open(AbstractActivity main, ScreenManager screens, EScreenList id) {
        switch (id) {
            case SINGLE_COLOR_PICKER:
                ((ColorPickerScreen) screens.getScreen(EScreenList.COLOR_PICKER)).onItemClick(null, 0);
                break;
            case MICROPHONE_GAIN:
                click(screens, AudioGainDialog);
                break;
            case SEND_LOG:
                click(screens, SendLog);
                break;
            case CALL_STATS:
                click(screens, CallStatistics);
                break;
            case DEVELOPER_SETTINGS:
                developerMenu(main, screens, R.id.developer_screen_menu_settings);
                break;
            case DEV_SETTINGS_VIEWER:
                developerMenu(main, screens, R.id.developer_screen_menu_settings_viewer);
                break;
            default:
                Bundle args = new Bundle();
                args.putString("webview_url", "about:blank");
                args.putString("webview_title", id.name());
                main.getCoordinator().flow(args).goTo(id);
        }
    }

    /** A click on an entry of the advanced settings' first page. */
    static void click(ScreenManager screens, EGuiElement element) {
        AbstractPreferenceScreen<?> advanced = (AbstractPreferenceScreen<?>) screens.getScreen(EScreenList.ADVANCED);
        for (PrefInfo info : advanced.getPagePreferences()) {
            if (info.guiElement == element) {
                advanced.onPreferenceClick(info);
            }
        }
    }

    /** Opens each further page of a preference screen through the entries of the pages above it. */
    private static void openPages(AppDevice device, AbstractPreferenceScreen<?> screen, List<String> failed) {
        for (PreferencePage page : screen.getPreferencePages()) {
            if (page.parent == null) {
                continue;
            }
            while (!screen.isOnFirstPage()) {
                screen.onBackPressed(false);
            }
            List<PreferencePage> chain = new ArrayList<>();
            for (PreferencePage p = page; p.parent != null; p = p.parent) {
                chain.add(0, p);
            }
            for (PreferencePage step : chain) {
                PrefInfo entry = null;
                for (PrefInfo info : screen.getPagePreferences()) {
                    if (info.guiElement == step.element) {
                        entry = info;
                    }
                }
                if (entry == null || !screen.onPreferenceClick(entry)) {
                    failed.add(step.element + ": no entry opens it");
                    return;
                }
                device.runUntil(() -> true, "page " + step.element);
            }
            if (screen.getPagePreferences().isEmpty()) {
                failed.add(page.element + ": an empty page");
            }
        }
        while (!screen.isOnFirstPage()) {
            screen.onBackPressed(false);
        }
    }
}
