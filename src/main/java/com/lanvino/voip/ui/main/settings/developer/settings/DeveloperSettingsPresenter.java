/*
 * Lists the scalar entries of the ESetting enumeration for a developer settings screen and writes
 * edits back to the settings store. onSubscribe loads the rows off the main thread, swaps them
 * into mItems and fires SETTINGS_LOADED. saveSettingValue and toggleSetting write one value on the
 * io scheduler, refresh that row's current value and fire SETTING_CHANGED with its position.
 * mItems is shared between these background callbacks and the adapter, which reads it through
 * getItemAt and getItemsCount, so every access holds the presenter's monitor. Positions passed in
 * index the most recently loaded list.
 */
package com.lanvino.voip.ui.main.settings.developer.settings;

import android.annotation.SuppressLint;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.main.settings.developer.settings.list.DevSettingsAdapterItem;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class DeveloperSettingsPresenter extends AbstractPresenter implements ISimpleDataProvider<DevSettingsAdapterItem> {

    private static final String TAG = "DeveloperSettingsPresenter";

    /**
     * Orders by the type's name first and by the enum constant's name second, so rows of one type
     * sit together; two Boolean settings compare by constant name alone.
     */
    private static final Comparator<ESetting> SORTER = (setting1, setting2) -> {
        int compare = setting1.getType().getName().compareTo(setting2.getType().getName());
        return compare == 0 ? setting1.name().compareTo(setting2.name()) : compare;
    };
    /**
     * Only these six types get a row, and every per-type branch below handles no others and throws
     * for an unknown type.
     */
    private static final Set<SettingType> ALLOWED_SETTINGS;

    static {
        ALLOWED_SETTINGS = new HashSet<>();
        ALLOWED_SETTINGS.add(SettingType.String());
        ALLOWED_SETTINGS.add(SettingType.EncryptedString());
        ALLOWED_SETTINGS.add(SettingType.Integer());
        ALLOWED_SETTINGS.add(SettingType.Long());
        ALLOWED_SETTINGS.add(SettingType.Float());
        ALLOWED_SETTINGS.add(SettingType.Boolean());
    }

    /**
     * Replaced as a whole on each load and edited in place by the save and toggle callbacks.
     */
    private final List<DevSettingsAdapterItem> mItems;
    /**
     * Handle to the running load; it is disposed before a new load starts, on unsubscribe, and
     * when the load finishes or fails.
     */
    private Disposable mSettingsLoader;

    public DeveloperSettingsPresenter() {
        mItems = new LinkedList<>();
    }

    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    @MainThread
    @Override
    protected void onSubscribe() {
        super.onSubscribe();

        // Cancels a load still in flight so that two loads never race to fill mItems.
        dispose(mSettingsLoader);
        // When subscribeOn appears several times, the call nearest the source picks the thread, so
        // the source, filters, sort and map all run on the computation scheduler, and the result
        // callback runs there too, not on the main thread.
        mSettingsLoader = Observable.fromIterable(Arrays.asList(ESetting.values()))
                .subscribeOn(Schedulers.computation())
                .filter(setting -> ALLOWED_SETTINGS.contains(setting.getType()))
                .filter(setting -> !setting.name().toLowerCase().contains("feature"))
                .sorted(SORTER)
                .subscribeOn(Schedulers.io())
                .map(setting -> {
                    // Current and default values are read here, per row, while still off the main
                    // thread.
                    final String name = Utils.Text.splitCamelCase(setting.name());
                    final String currentValue = getSettingValue(setting);
                    final String defaultValue = getDefaultValue(setting);
                    return new DevSettingsAdapterItem(name, currentValue, defaultValue, setting);
                })
                .subscribeOn(Schedulers.computation())
                .toList()
                .subscribe(list -> {
                    dispose(mSettingsLoader);
                    // Clear and addAll happen under one lock, so the adapter never sees a
                    // half-filled list.
                    synchronized (DeveloperSettingsPresenter.this) {
                        mItems.clear();
                        mItems.addAll(list);
                    }
                    firePresenterEvent(Events.SETTINGS_LOADED);
                }, e -> {
                    dispose(mSettingsLoader);
                    // A failed load, for example an unknown type thrown by the getters, is
                    // rethrown as an IllegalAccessError that carries only the message, and mItems
                    // keeps its old rows.
                    throw new IllegalAccessError(e.getMessage());
                });
    }

    @MainThread
    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // Stops an unfinished load once the view unsubscribes; rows already loaded stay in mItems.
        dispose(mSettingsLoader);
    }

    /**
     * Renders the stored value as text for the row; booleans come out as "TRUE" or "FALSE" through
     * toUpperCase.
     */
    @NonNull
    private String getSettingValue(@NonNull ESetting setting) {
        if (setting.getType().equals(SettingType.String()) || setting.getType().equals(SettingType.EncryptedString())) {
            return String.valueOf(getSettings().getStr(setting));
        } else if (setting.getType().equals(SettingType.Integer())) {
            return String.valueOf(getSettings().getInt(setting));
        } else if (setting.getType().equals(SettingType.Long())) {
            return String.valueOf(getSettings().getLong(setting));
        } else if (setting.getType().equals(SettingType.Float())) {
            return String.valueOf(getSettings().getFloat(setting));
        } else if (setting.getType().equals(SettingType.Boolean())) {
            return String.valueOf(getSettings().getBool(setting)).toUpperCase();
        } else {
            throw new IllegalArgumentException("Unknown setting type: " + setting.getType() + " for setting " + setting.name());
        }
    }

    /**
     * Booleans are shown as "ON" or "OFF" here, unlike the "TRUE"/"FALSE" of the current value; a
     * string default is passed through unchanged and may be null.
     */
    @Nullable
    private String getDefaultValue(@NonNull ESetting setting) {
        if (setting.getType().equals(SettingType.String()) || setting.getType().equals(SettingType.EncryptedString())) {
            return SettingDefaults.get(getContext()).getStr(setting);
        } else if (setting.getType().equals(SettingType.Integer())) {
            return String.valueOf(SettingDefaults.get(getContext()).getInt(setting));
        } else if (setting.getType().equals(SettingType.Long())) {
            return String.valueOf(SettingDefaults.get(getContext()).getLong(setting));
        } else if (setting.getType().equals(SettingType.Float())) {
            return String.valueOf(SettingDefaults.get(getContext()).getFloat(setting));
        } else if (setting.getType().equals(SettingType.Boolean())) {
            return SettingDefaults.get(getContext()).getBool(setting) ? "ON" : "OFF";
        } else {
            throw new IllegalArgumentException("Unknown setting type: " + setting.getType() + " for setting " + setting.name());
        }
    }

    /**
     * Gives the EditText keyboard type for a row. Boolean has no branch and throws, and the screen
     * asks only for rows where isItemClickable is true.
     */
    public int getInputType(int position) {
        ESetting setting;
        synchronized (this) {
            setting = mItems.get(position).getSettingType();
        }

        if (setting.getType().equals(SettingType.String())) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (setting.getType().equals(SettingType.EncryptedString())) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (setting.getType().equals(SettingType.Integer()) || setting.getType().equals(SettingType.Long())) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (setting.getType().equals(SettingType.Float())) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            throw new IllegalArgumentException("Unknown setting type: " + setting.getType() + " for setting " + setting.name());
        }
    }

    /**
     * Parsing runs on the io scheduler; an empty or malformed number makes the Completable fail,
     * which is only logged: the stored value and the row stay as they were.
     */
    @SuppressLint("RxLeakedSubscription")
    public void saveSettingValue(int position, @Nullable String value) {
        final DevSettingsAdapterItem item;
        synchronized (this) {
            // The item object is captured under the lock, so the later refresh updates this object
            // even if the list is reloaded in between.
            item = mItems.get(position);
        }
        final ESetting setting = item.getSettingType();

        // A null value reaches set unchanged for string settings. A Boolean row falls to the
        // throw, so the failure is only logged.
        Completable.fromRunnable(() -> {
            if (setting.getType().equals(SettingType.String()) || setting.getType().equals(SettingType.EncryptedString())) {
                getSettings().set(setting, value);
            } else if (setting.getType().equals(SettingType.Integer())) {
                getSettings().set(setting, Integer.parseInt(value));
            } else if (setting.getType().equals(SettingType.Long())) {
                getSettings().set(setting, Long.parseLong(value));
            } else if (setting.getType().equals(SettingType.Float())) {
                getSettings().set(setting, Float.parseFloat(value));
            } else {
                throw new IllegalArgumentException("Unknown setting type: " + setting.getType() + " for setting " + setting.name());
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    synchronized (DeveloperSettingsPresenter.this) {
                        // Re-reads the store instead of echoing the input, so typing "007" for an
                        // Integer setting stores 7 and the row shows "7".
                        item.setCurrentValue(getSettingValue(setting));
                    }
                    firePresenterEvent(Events.SETTING_CHANGED, position);
                }, e -> Log.w(TAG, "Cannot save " + setting.name(), e));
    }

    /**
     * Boolean rows are flipped directly; other rows open an edit dialog.
     */
    public synchronized boolean isItemClickable(int position) {
        return !mItems.get(position).getSettingType().getType().equals(SettingType.Boolean());
    }

    @SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
    public void toggleSetting(int position) {
        final DevSettingsAdapterItem item;
        synchronized (this) {
            item = mItems.get(position);
        }
        final ESetting setting = item.getSettingType();

        // Reads and flips the value in one io task; no error consumer is given, so a failure goes
        // to RxJava's global error handler.
        Completable.fromRunnable(() -> {
            final boolean currentValue = getSettings().getBool(setting);
            getSettings().set(setting, !currentValue);
        }).subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    synchronized (DeveloperSettingsPresenter.this) {
                        item.setCurrentValue(getSettingValue(setting));
                    }
                    firePresenterEvent(Events.SETTING_CHANGED, position);
                });
    }

    @Override
    public synchronized int getItemsCount() {
        return mItems.size();
    }

    @Override
    public synchronized DevSettingsAdapterItem getItemAt(int position) {
        return mItems.get(position);
    }

    @Override
    public synchronized void clean() {
        mItems.clear();
        firePresenterEvent(Events.SETTINGS_LOADED);
    }

    /**
     * SETTINGS_LOADED carries no data; SETTING_CHANGED carries the row position as an Integer.
     */
    public enum Events implements IPresenterEventTypeEnum {
        SETTINGS_LOADED,
        SETTING_CHANGED
    }
}
