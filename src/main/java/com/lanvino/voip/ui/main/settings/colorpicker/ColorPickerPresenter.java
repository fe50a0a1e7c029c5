/*
 * Builds the list of editable theme colors for the picker screen and writes the user's choices
 * back to settings. onCreate fills a fixed table of ColorDef entries, then builds mColors from the
 * entries whose GUI element is visible, pairing each default resource color with the decoded
 * current setting, and only then registers as a weak settings observer. Any observed change
 * rebuilds mColors and fires COLORS_CHANGED to the subscribed screen. The data provider handed to
 * the adapter reads mColors on every call, so it sees each rebuilt list. Saves and resets write
 * through a settings transaction and commit once.
 */
package com.lanvino.voip.ui.main.settings.colorpicker;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.MainThread;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.internal.SetUtils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ColorPickerPresenter extends AbstractPresenter implements ISettingsObserver {

    public enum Events implements IPresenterEventTypeEnum {
        COLORS_CHANGED,
    }

    /**
     * Alpha out of 255 (about 59% opacity) used for colors that must stay translucent: the derived
     * selection color and the two call backgrounds.
     */
    private static final int ALPHA = 150;

    private List<ColorDef> mColorDefs;
    private List<BriaColor> mColors;

    /**
     * Each method reads the mColors field at call time, so after initColorDataProvider swaps in a
     * new list this same provider serves the new rows. It must not be used before onCreate has
     * built mColors, which starts out null.
     */
    private ISimpleDataProvider<BriaColor> mColorDataProvider = new ISimpleDataProvider<BriaColor>() {

        @Override
        public int getItemsCount() {
            return mColors.size();
        }

        @Override
        public BriaColor getItemAt(int position) {
            return mColors.get(position);
        }

        @Override
        public void clean() {
            mColors.clear();
        }
    };

    /**
     * GuiVisibilities is observed along with the color settings because visibility decides which
     * rows appear in the list.
     */
    private final Set<ESetting> mObservedSettings = SetUtils.union(AbstractPresenter.ColorSettings,
            EnumSet.of(ESetting.GuiVisibilities));

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // The table must exist first: initColorDataProvider iterates mColorDefs.
        initColorDefaults();
        initColorDataProvider();
        // The observer is attached only after mColors is built, so a settings callback never
        // rebuilds from an empty table.
        getSettings().attachWeakObserver(this, mObservedSettings);
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Detaching first keeps settings changes from triggering a refresh on a presenter that is
        // being torn down.
        getSettings().detachObserver(this);
        super.onDestroy();
    }

    /**
     * Each entry ties a setting to its label string, the GUI element whose visibility gates the
     * row, and its default color resource. The order of adds is the order of rows on screen.
     */
    private void initColorDefaults() {
        mColorDefs = new ArrayList<>();
        mColorDefs.add(new ColorDef(
                ESetting.ColorBrandDefault,
                R.string.tColorBrandDefault,
                EGuiElement.ColorBrandDefault,
                R.color.DefColorBrandDefault));
        mColorDefs.add(new ColorDef(
                ESetting.ColorBrandTint,
                R.string.tColorBrandTint,
                EGuiElement.ColorBrandTint,
                R.color.DefColorBrandTint));
        mColorDefs.add(new ColorDef(
                ESetting.ColorSelection,
                R.string.tColorSelection,
                EGuiElement.ColorSelection,
                R.color.DefColorSelection));
        mColorDefs.add(new ColorDef(
                ESetting.ColorTabBar,
                R.string.tColorTabBar,
                EGuiElement.ColorTabBar,
                R.color.DefColorTabBar));
        mColorDefs.add(new ColorDef(
                ESetting.ColorNavBar,
                R.string.tColorNavBar,
                EGuiElement.ColorNavBar,
                R.color.DefColorNavBar));
        mColorDefs.add(new ColorDef(
                ESetting.ColorAuxNavBar,
                R.string.tColorAuxNavBar,
                EGuiElement.ColorAuxNavBar,
                R.color.DefColorAuxNavBar));
        mColorDefs.add(new ColorDef(
                ESetting.ColorSegControl,
                R.string.tColorSegControl,
                EGuiElement.ColorSegControl,
                R.color.DefColorSegControl));
        mColorDefs.add(new ColorDef(
                ESetting.ColorTabIcon,
                R.string.tColorTabIcon,
                EGuiElement.ColorTabIcon,
                R.color.DefColorTabIcon));
        mColorDefs.add(new ColorDef(
                ESetting.ColorFilterIcon,
                R.string.tColorFilterIcon,
                EGuiElement.ColorFilterIcon,
                R.color.DefColorFilterIcon));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneCall,
                R.string.tColorPhoneCall,
                EGuiElement.ColorPhoneCall,
                R.color.DefColorPhoneCall));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneNumberBackground,
                R.string.tColorPhoneNumberBackground,
                EGuiElement.ColorPhoneNumberBackground,
                R.color.DefColorPhoneNumberBackground));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneNumberText,
                R.string.tColorPhoneNumberText,
                EGuiElement.ColorPhoneNumberText,
                R.color.DefColorPhoneNumberText));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneBackground,
                R.string.tColorPhoneBackground,
                EGuiElement.ColorPhoneBackground,
                R.color.DefColorPhoneBackground));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneBackgroundExt,
                R.string.tColorPhoneBackgroundExt,
                EGuiElement.ColorPhoneBackgroundExt,
                R.color.DefColorPhoneBackgroundExt));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneBackgroundDividers,
                R.string.tColorPhoneBackgroundDividers,
                EGuiElement.ColorPhoneBackgroundDividers,
                R.color.DefColorPhoneBackgroundDividers));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneText,
                R.string.tColorPhoneText,
                EGuiElement.ColorPhoneText,
                R.color.DefColorPhoneText));
        mColorDefs.add(new ColorDef(
                ESetting.ColorPhoneSelection,
                R.string.tColorPhoneSelection,
                EGuiElement.ColorPhoneSelection,
                R.color.DefColorPhoneSelection));
        mColorDefs.add(new ColorDef(
                ESetting.ColorCallKeypadBackground,
                R.string.tColorCallKeypadBackground,
                EGuiElement.ColorCallKeypadBackground,
                R.color.DefColorCallKeypadBackground));
        mColorDefs.add(new ColorDef(
                ESetting.ColorCallText,
                R.string.tColorCallText,
                EGuiElement.ColorCallText,
                R.color.DefColorCallText));
        mColorDefs.add(new ColorDef(
                ESetting.ColorCallBackground,
                R.string.tColorCallBackground,
                EGuiElement.ColorCallBackground,
                R.color.DefColorCallBackground));
        mColorDefs.add(new ColorDef(
                ESetting.ColorCallNavBar,
                R.string.tColorCallNavBar,
                EGuiElement.ColorCallNavBar,
                R.color.DefColorCallNavBar));
        mColorDefs.add(new ColorDef(
                ESetting.ColorAboutText,
                R.string.tColorAboutText,
                EGuiElement.ColorAboutText,
                R.color.DefColorAboutText));
    }


    /**
     * A new list is assigned instead of clearing the old one, so the provider switches to it on
     * its next read.
     */
    private void initColorDataProvider() {
        mColors = new ArrayList<>();
        Resources res = getContext().getResources();

        for (ColorDef colorDef : mColorDefs) {
            EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(colorDef.guiElement);
            // A null visibility means the element has no configured visibility and is shown. Any
            // value other than Enabled hides the row.
            if (visibility == null || visibility == EGuiVisibility.Enabled) {
                // Arguments are the default color, the current value decoded from the stored
                // string, the setting to write back to, and the localized name.
                BriaColor briaColor = new BriaColor(
                        res.getColor(colorDef.defValueResId),
                        Coloring.decodeColor(getSettings().getStr(colorDef.setting)),
                        colorDef.setting,
                        res.getString(colorDef.nameResId));
                mColors.add(briaColor);
            }
        }
    }


    /**
     * Rebuilds from current settings and tells subscribers, in practice the screen, to redraw the
     * list.
     */
    public void refreshColorDataProvider() {
        initColorDataProvider();
        firePresenterEvent(Events.COLORS_CHANGED);
    }

    public ISimpleDataProvider<BriaColor> getDataProvider() {
        return mColorDataProvider;
    }

    /**
     * Every entry is reset, including rows hidden by visibility, in a single committed
     * transaction.
     */
    public void resetColorsToDefaultValues() {
        Settings.Transaction t = getSettings().startTransaction();
        Resources res = getContext().getResources();

        for (ColorDef colorDef : mColorDefs) {
            // Stored as hex ARGB without leading zeros, for example opaque red 0xFFFF0000 becomes
            // "ffff0000" and 0x00123456 becomes "123456".
            String hexColor = Integer.toHexString(res.getColor(colorDef.defValueResId));
            t.set(colorDef.setting, hexColor);
        }

        t.commitUpdates();
    }

    public int getBrandDefaultColor() {
        return Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
    }

    public int getBrandTintColor() {
        return Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandTint));
    }

    public void saveColor(BriaColor briaColor) {
        saveColor(briaColor.getColorSetting(), briaColor.getValue());
    }

    /**
     * Some settings get extra handling before the value is written, and all writes share one
     * transaction.
     */
    public void saveColor(ESetting setting, int value) {

        Settings.Transaction t = getSettings().startTransaction();

        // Choosing the brand color also sets the segmented control and phone selection to the same
        // value, and the selection color to a translucent copy. For example, 0xFF2196F3 gives a
        // selection of Color.argb(150, 0x21, 0x96, 0xF3) = 0x962196F3, stored as "962196f3".
        if(setting == ESetting.ColorBrandDefault) {
            int selectionColor = Color.argb(ALPHA, Color.red(value), Color.green(value), Color.blue(value));
            t.set(ESetting.ColorSelection, Integer.toHexString(selectionColor));
            t.set(ESetting.ColorSegControl, Integer.toHexString(value));
            t.set(ESetting.ColorPhoneSelection, Integer.toHexString(value));
        }
        else if(setting == ESetting.ColorCallBackground || setting == ESetting.ColorCallKeypadBackground) {
            // Call backgrounds are always stored at ALPHA, whatever alpha the caller passed, so
            // 0xFF000000 is saved as "96000000".
            value = Color.argb(ALPHA, Color.red(value), Color.green(value), Color.blue(value));
        }

        t.set(setting, Integer.toHexString(value));
        // One commit applies the primary setting together with any settings derived from it.
        t.commitUpdates();
    }


    /**
     * Any change rebuilds the whole list, whichever observed setting changed.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changes) {
        refreshColorDataProvider();
    }

    /**
     * Immutable in use: entries are only created in initColorDefaults and only read afterwards.
     */
    private static class ColorDef {

        public ColorDef(ESetting setting, int nameResId, EGuiElement guiElement, int defValueResId) {
            this.setting = setting;
            this.nameResId = nameResId;
            this.guiElement = guiElement;
            this.defValueResId = defValueResId;
        }

        public ESetting setting;
        public int nameResId;
        public EGuiElement guiElement;
        public int defValueResId;
    }
}
