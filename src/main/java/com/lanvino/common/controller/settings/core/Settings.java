/*
 * Keeps the settings per owner, one SharedPreferences file each, parsing values lazily into a
 * cache on first read and storing them back as JSON text. Writes go through commit, which skips
 * values whose serialized form is unchanged, updates cache and file, then tells the settings
 * observers outside the lock. Transactions collect values and hand them to the same commit; an
 * owner transaction writes another owner's file and then switches owner through setOwner, which
 * clears the cache and reports the owner change before the changed settings.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings store. Each owner (user profile; "" is the global owner) has its values in its own
 * SharedPreferences file, one JSON value per setting name; a setting with no stored value has its
 * default. Observers are held weakly and told which settings changed.
 */
public class Settings extends AbstractSettingsReader implements ISettings<ESetting>
{
    private static final String TAG = "Settings";
    private static final String PREFS = "settings";
    /**
     * The current owner is kept in a file of its own, so it is known before any owner's values are
     * read.
     */
    private static final String OWNER_PREFS = "settings_owner";
    private static final String OWNER_KEY = "owner";

    /**
     * Single shared instance, created by get and dropped by destroy.
     */
    private static Settings sInstance;

    private final Context mContext;
    private String mOwner;
    private SharedPreferences mPrefs;
    /**
     * Parsed values of the current owner; each is filled on its first read and all are cleared on
     * an owner change.
     */
    private final Map<ESetting, AbstractSettingValue> mValues = new EnumMap<>(ESetting.class);
    private final List<ObserverRef> mObservers = new ArrayList<>();
    private final List<WeakReference<ISettingsOwnerObserver>> mOwnerObservers = new ArrayList<>();
    private AccountTemplatesProvider mAccountTemplatesProvider;

    /**
     * An observer with its filter: a null filter means every setting, an empty one means none.
     */
    private static class ObserverRef
    {
        final WeakReference<ISettingsObserver> observer;
        final Set<ESetting> filter;

        ObserverRef(ISettingsObserver observer, Set<ESetting> filter)
        {
            this.observer = new WeakReference<>(observer);
            this.filter = filter;
        }
    }

    public static synchronized Settings get(Context context)
    {
        // The long-lived instance keeps the application context when there is one, else the given
        // context.
        if (sInstance == null) sInstance = new Settings(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return sInstance;
    }

    private Settings(Context context)
    {
        mContext = context;
        // Starts with the owner stored by the last setOwner, or the global owner when none was
        // stored.
        mOwner = context.getSharedPreferences(OWNER_PREFS, Context.MODE_PRIVATE).getString(OWNER_KEY, "");
        mPrefs = prefsOf(context, mOwner);
    }

    private static SharedPreferences prefsOf(Context context, String owner)
    {
        // The global owner uses the plain file name; any other gets its name appended, e.g. owner
        // "u1" gives "settings_u1".
        return context.getSharedPreferences(owner.isEmpty() ? PREFS : PREFS + "_" + owner, Context.MODE_PRIVATE);
    }

    /** Drops the instance; the next get(context) reads the stored values afresh. */
    public void destroy()
    {
        // Clears the static reference under the same class lock get uses, so a later get builds a
        // new instance rather than returning this one.
        synchronized (Settings.class)
        {
            if (sInstance == this) sInstance = null;
        }
        // Anyone still holding this instance keeps working: the emptied cache reloads from the
        // files on the next read.
        synchronized (this)
        {
            mObservers.clear();
            mOwnerObservers.clear();
            mValues.clear();
        }
    }

    public synchronized String getOwner()
    {
        return mOwner;
    }

    /**
     * Switches to the values of another owner, tells the owner observers, then tells the settings
     * observers which values differ between the two owners.
     */
    public void setOwner(Context context, String owner)
    {
        // Collected under the lock but reported after leaving it, so observers run without holding
        // this store's lock.
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this)
        {
            // Setting the current owner again does nothing and notifies no one.
            if (owner.equals(mOwner)) return;
            SharedPreferences oldPrefs = mPrefs;
            mOwner = owner;
            mPrefs = prefsOf(mContext, owner);
            // Drops the cache so reads now load from the new owner's file.
            mValues.clear();
            // apply writes the owner file asynchronously; the in-memory switch has already taken
            // effect.
            mContext.getSharedPreferences(OWNER_PREFS, Context.MODE_PRIVATE).edit().putString(OWNER_KEY, owner).apply();
            // Only a value stored by one of the two owners can differ; the others are the global ones or defaults.
            for (ESetting code : ESetting.values())
            {
                // The cache is gone, so load rebuilds the old owner's value while getSettingValue
                // loads the new one; e.g. a setting stored as 5 only by the old owner, with 3 in
                // the global file, is reported.
                if ((oldPrefs.contains(code.name()) || mPrefs.contains(code.name()))
                        && !load(oldPrefs, code).equals(getSettingValue(code))) changed.add(code);
            }
        }
        SettingsLog.dv(TAG, "setOwner - " + SettingsLog.getOwnerDisplayStr(owner));
        // Owner observers are told first, then settings observers, both outside the lock.
        for (ISettingsOwnerObserver observer : liveOwnerObservers()) observer.onOwnerChanged();
        if (!changed.isEmpty()) notifyObservers(changed);
    }

    public synchronized AccountTemplatesProvider getAccountTemplatesProvider()
    {
        // Created on first use and kept; it is built with this store.
        if (mAccountTemplatesProvider == null) mAccountTemplatesProvider = new AccountTemplatesProvider(this);
        return mAccountTemplatesProvider;
    }

    @Override
    public synchronized AbstractSettingValue<?> getSettingValue(ESetting code)
    {
        // A cache miss loads from the current owner's file and keeps the result, so each setting
        // is parsed at most once per owner.
        AbstractSettingValue value = mValues.get(code);
        if (value == null)
        {
            value = load(mPrefs, code);
            mValues.put(code, value);
        }
        return value;
    }

    /** A value the owner has not stored is the global owner's, else the default. */
    private AbstractSettingValue load(SharedPreferences prefs, ESetting code)
    {
        // The owner's stored text wins, then the global file's text, then null; for the global
        // owner both lookups read the same file.
        String data = prefs.getString(code.name(), prefsOf(mContext, "").getString(code.name(), null));
        if (data != null)
        {
            try
            {
                AbstractSettingValue value = code.getType().getInstance();
                value.deserialize(data);
                return value;
            }
            catch (RuntimeException ex)
            {
                // The unreadable text is logged and the default used, but the text stays in the
                // file.
                SettingsLog.e(TAG, "load - stored value of " + code.name() + " can not be read, default used: " + ex);
            }
        }
        return SettingDefaults.newDefaultValue(code);
    }

    /** Makes a value of the setting's type from a Java value or a setting value. */
    static AbstractSettingValue toSettingValue(ESetting code, Object value)
    {
        AbstractSettingValue result = code.getType().getInstance();
        // A setting value of another type is turned into its Java value first and then assigned;
        // values of the same type and plain Java values are assigned directly.
        if (value instanceof AbstractSettingValue && !code.getType().equals(((AbstractSettingValue) value).getType()))
        {
            result.assign(((AbstractSettingValue) value).convert(null));
        }
        else
        {
            // assign throws IllegalArgumentException when the value does not fit the type, before
            // anything is stored.
            result.assign(value);
        }
        return result;
    }

    @Override
    public void set(ESetting code, Object value)
    {
        Map<ESetting, AbstractSettingValue> values = new EnumMap<>(ESetting.class);
        // A single set is a one-entry commit, so it also notifies observers.
        values.put(code, toSettingValue(code, value));
        commit(values);
    }

    /** Stores the values and tells the observers which of them changed. */
    private void commit(Map<ESetting, AbstractSettingValue> values)
    {
        commit(values, true);
    }

    private void commit(Map<ESetting, AbstractSettingValue> values, boolean notifyObservers)
    {
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<ESetting, AbstractSettingValue> entry : values.entrySet())
            {
                String data = entry.getValue().serialize();
                // Comparing serialized text skips values equal to the current one, so they are
                // neither written nor reported.
                if (data.equals(getSettingValue(entry.getKey()).serialize())) continue;
                // The cache takes the given value object itself, not a copy.
                mValues.put(entry.getKey(), entry.getValue());
                editor.putString(entry.getKey().name(), data);
                changed.add(entry.getKey());
            }
            // Nothing changed, so nothing is written and no one is notified.
            if (changed.isEmpty()) return;
            // apply writes asynchronously; the cache already holds the new values, so reads see
            // them at once.
            editor.apply();
        }
        if (notifyObservers) notifyObservers(changed);
    }

    private void notifyObservers(Set<ESetting> changed)
    {
        List<ObserverRef> observers;
        synchronized (this)
        {
            // Works on a snapshot so observers may attach or detach during the callback and run
            // without this lock.
            observers = new ArrayList<>(mObservers);
        }
        for (ObserverRef ref : observers)
        {
            ISettingsObserver observer = ref.observer.get();
            if (observer == null) continue;
            if (ref.filter == null)
            {
                // Unfiltered observers get a read-only view of the whole changed set.
                observer.onSettingsChanged(Collections.unmodifiableSet(changed));
                continue;
            }
            Set<ESetting> watched = EnumSet.noneOf(ESetting.class);
            // Filtered observers get only their watched settings and are skipped when none of
            // those changed.
            for (ESetting setting : changed) if (ref.filter.contains(setting)) watched.add(setting);
            if (!watched.isEmpty()) observer.onSettingsChanged(watched);
        }
    }

    /** Tells the observer of every change, until it is detached or collected. */
    public void attachWeakObserver(ISettingsObserver observer)
    {
        attach(observer, null);
    }

    /** Tells the observer of changes to the given settings only. */
    public void attachWeakObserver(ISettingsObserver observer, Set<ESetting> settings)
    {
        // The filter is copied; EnumSet.copyOf rejects an empty plain Set, so an empty one becomes
        // an empty EnumSet and that observer is never called.
        attach(observer, settings.isEmpty() ? EnumSet.noneOf(ESetting.class) : EnumSet.copyOf(settings));
    }

    private synchronized void attach(ISettingsObserver observer, Set<ESetting> filter)
    {
        // Removes an earlier registration of the same observer, so attaching twice replaces its
        // filter rather than calling it twice.
        detachObserver(observer);
        mObservers.add(new ObserverRef(observer, filter));
    }

    public synchronized void detachObserver(ISettingsObserver observer)
    {
        for (Iterator<ObserverRef> it = mObservers.iterator(); it.hasNext(); )
        {
            ISettingsObserver o = it.next().observer.get();
            // Compares by identity and also prunes entries whose observer was collected.
            if (o == null || o == observer) it.remove();
        }
    }

    public synchronized void attachWeakOwnerObserver(ISettingsOwnerObserver observer)
    {
        // Attaching the same owner observer twice keeps a single entry.
        detachOwnerObserver(observer);
        mOwnerObservers.add(new WeakReference<>(observer));
    }

    public synchronized void detachOwnerObserver(ISettingsOwnerObserver observer)
    {
        for (Iterator<WeakReference<ISettingsOwnerObserver>> it = mOwnerObservers.iterator(); it.hasNext(); )
        {
            ISettingsOwnerObserver o = it.next().get();
            if (o == null || o == observer) it.remove();
        }
    }

    private synchronized List<ISettingsOwnerObserver> liveOwnerObservers()
    {
        List<ISettingsOwnerObserver> result = new ArrayList<>();
        for (WeakReference<ISettingsOwnerObserver> ref : mOwnerObservers)
        {
            ISettingsOwnerObserver o = ref.get();
            if (o != null) result.add(o);
        }
        return result;
    }

    public Transaction startTransaction()
    {
        return new Transaction();
    }

    /** A transaction whose values are stored for the given owner, who becomes the current owner on commit. */
    public OwnerTransaction startOwnerTransaction(Context context, String owner)
    {
        return new OwnerTransaction(owner);
    }

    /**
     * Collects set values and stores them all at once on commitUpdates, with one notification of
     * all changed settings. Reads see the collected values first.
     */
    public class Transaction extends AbstractSettingsReader implements ISettings<ESetting>
    {
        /**
         * Values set in this transaction; a later set of the same setting replaces the earlier
         * one.
         */
        protected final Map<ESetting, AbstractSettingValue> mUpdates = new EnumMap<>(ESetting.class);

        @Override
        public synchronized void set(ESetting code, Object value)
        {
            // Converts now, so a value that does not fit throws at set time rather than at commit.
            mUpdates.put(code, toSettingValue(code, value));
        }

        @Override
        public synchronized AbstractSettingValue<?> getSettingValue(ESetting code)
        {
            AbstractSettingValue value = mUpdates.get(code);
            return value != null ? value : Settings.this.getSettingValue(code);
        }

        public void commitUpdates()
        {
            commitUpdates(true);
        }

        /** Stores the collected values; the observers are told of the changes only when notifyObservers is true. */
        public void commitUpdates(boolean notifyObservers)
        {
            Map<ESetting, AbstractSettingValue> updates;
            synchronized (this)
            {
                // Takes a copy and empties the updates under the transaction's lock, then commits
                // outside it; the transaction can be reused afterwards.
                updates = new EnumMap<>(mUpdates);
                mUpdates.clear();
            }
            // With notifyObservers false the values are still stored and cached; only the
            // observers hear nothing.
            commit(updates, notifyObservers);
        }

        /** Drops the collected values. */
        public synchronized void rollbackUpdates()
        {
            mUpdates.clear();
        }
    }

    /** A transaction on the values of another owner. */
    public class OwnerTransaction extends Transaction
    {
        private final String mTransactionOwner;
        private final SharedPreferences mOwnerPrefs;

        OwnerTransaction(String owner)
        {
            mTransactionOwner = owner;
            // Reads go through load on the owner's own file, falling back to the global file and
            // defaults, never through the current owner's cache.
            mOwnerPrefs = prefsOf(mContext, owner);
        }

        @Override
        public synchronized AbstractSettingValue<?> getSettingValue(ESetting code)
        {
            AbstractSettingValue value = mUpdates.get(code);
            return value != null ? value : load(mOwnerPrefs, code);
        }

        /** Stores the values for the owner, then makes the owner current. */
        public void commitUpdatesAndSetOwner()
        {
            Map<ESetting, AbstractSettingValue> updates;
            synchronized (this)
            {
                updates = new EnumMap<>(mUpdates);
                mUpdates.clear();
            }
            // When the owner is already current this is an ordinary commit with notification.
            if (mTransactionOwner.equals(getOwner()))
            {
                commit(updates);
                return;
            }
            SharedPreferences.Editor editor = mOwnerPrefs.edit();
            for (Map.Entry<ESetting, AbstractSettingValue> entry : updates.entrySet())
            {
                // Writes every collected value, even ones equal to the stored value, unlike
                // commit.
                editor.putString(entry.getKey().name(), entry.getValue().serialize());
            }
            // commit writes synchronously, so the values are in the owner's file before setOwner
            // reads it to find the changed settings.
            editor.commit();
            // setOwner then reports the owner change and every setting that differs from the
            // previous owner's.
            setOwner(mContext, mTransactionOwner);
        }
    }
}
