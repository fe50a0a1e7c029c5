/*
 * Publishes data only through events. Each LOADING event is followed by a LOADED event carrying
 * either the owner list or the setting rows, and a row list reaches the data provider only when it
 * is handed back through setOwnerDataItems. On subscribe only the owners are loaded. Settings are
 * listed when the owner or filter changes or when refresh is called.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log

/**
 * Lists the stored value of every setting of one owner (the global owner "" or the current user),
 * filtered by setting name, for the developer settings viewer.
 */
class SettingsViewerPresenter : AbstractPresenter() {

	/**
	 * OWNERS_LOADED carries a list of owner strings, and SETTINGS_LOADED carries a list of
	 * SettingsViewerListItem.
	 */
	enum class Events : IPresenterEventTypeEnum {
		SETTINGS_LOADING,
		SETTINGS_LOADED,
		OWNERS_LOADING,
		OWNERS_LOADED
	}

	/** One row of the list: the setting's name, type and value as text, and all it is known by. */
	class SettingsViewerListItem(val name: String, val type: String, val value: String, val settingData: SettingData)

	private val settings: Settings
		get() = BriaGraph.settings

	/**
	 * Starts as the settings owner at the time the presenter is built.
	 */
	private var mOwner: String = settings.owner
	private var mItems: List<SettingsViewerListItem> = emptyList()

	/** The rows the screen was last given. */
	inner class DataProvider : ISimpleDataProvider<SettingsViewerListItem> {
		// Reads mItems on every call, so a later setOwnerDataItems shows through the same
		// provider.
		override fun getItemsCount(): Int = mItems.size
		override fun getItemAt(position: Int): SettingsViewerListItem = mItems[position]
		override fun clean() {
			mItems = emptyList()
		}
	}

	private val mDataProvider = DataProvider()

	/** The owner whose settings are listed; "" is the global owner. */
	val owner: String
		get() = mOwner

	/** Setting-name filter; setting it lists the matching settings again. */
	var filter: String = ""
		set(value) {
			// Any assignment reloads, even one to the same value, unlike setOwner.
			field = value
			loadSettings()
		}

	fun getDataProvider(): DataProvider = mDataProvider

	fun setOwnerDataItems(items: List<SettingsViewerListItem>) {
		mItems = items
	}

	fun setOwner(owner: String) {
		// Choosing the owner already shown does not reload.
		if (owner == mOwner) return
		mOwner = owner
		loadSettings()
	}

	override fun onSubscribe() {
		super.onSubscribe()
		loadOwners()
	}

	/** Reads the owners and the settings again. */
	fun refresh() {
		loadOwners()
		loadSettings()
	}

	/** Times one read of every setting of the owner and logs it. */
	fun benchmark() {
		val start = System.nanoTime()
		val count = readValues(mOwner).size
		// Integer division from nanoseconds: 2,500,000 ns is logged as 2500 us.
		val micros = (System.nanoTime() - start) / 1000
		Log.i(TAG, "benchmark - read $count settings of ${ownerStr(mOwner)} in $micros us")
	}

	private fun loadOwners() {
		firePresenterEvent(Events.OWNERS_LOADING)
		// The global owner "" always comes first. The current owner is added only when it is not
		// empty, so with no user the list is just [""].
		val owners: MutableList<String> = mutableListOf("")
		if (settings.owner.isNotEmpty()) owners.add(settings.owner)
		firePresenterEvent(Events.OWNERS_LOADED, owners)
	}

	private fun loadSettings() {
		firePresenterEvent(Events.SETTINGS_LOADING)
		val items = ArrayList<SettingsViewerListItem>()
		for ((setting, value) in readValues(mOwner)) {
			// Case-insensitive substring match: the filter "gain" keeps MicrophoneGain, and the
			// empty filter keeps every setting.
			if (!setting.name.contains(filter, ignoreCase = true)) continue
			val data = value.serialize()
			// Compares serialized text with a fresh default, so a value stored equal to its
			// default is shown as "default".
			val origin = if (data == SettingDefaults.newDefaultValue(setting).serialize()) "default" else "stored"
			// The id is the enum's ordinal, and the scope is "global" exactly when the owner is
			// "".
			val settingData = SettingData(setting.ordinal.toLong(), setting.name, value.type.typeId, mOwner,
					if (mOwner.isEmpty()) "global" else "user", origin, data)
			items.add(SettingsViewerListItem(setting.name, value.type.typeId, data, settingData))
		}
		firePresenterEvent(Events.SETTINGS_LOADED, items)
	}

	private fun readValues(owner: String): List<Pair<ESetting, AbstractSettingValue<*>>> {
		// One owner transaction reads every ESetting in enum order. A value that is not an
		// AbstractSettingValue makes the cast throw.
		val transaction = settings.startOwnerTransaction(context, owner)
		return ESetting.values().map { it to transaction.getSettingValue(it) as AbstractSettingValue<*> }
	}

	private fun ownerStr(owner: String): String = if (owner.isEmpty()) "<global>" else owner

	companion object {
		private const val TAG = "SettingsViewerPresenter"
	}
}
