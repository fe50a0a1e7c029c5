/*
 * Shows a developer screen listing settings supplied by SettingsViewerPresenter, narrowed by a
 * filter text box and scoped by an owner dropdown. The presenter sends events that this screen
 * turns into visibility changes and list or dropdown updates. The screen sends filter text, owner
 * choice, refresh and benchmark requests back to the presenter. The adapter reads rows through the
 * presenter's data provider, so the presenter holds the data and the screen only signals redraws.
 * Tapping a row opens a dialog with that setting's full details, with its value shown as indented
 * JSON.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

@Layout(R.layout.settings_viewer_screen)
@Menu(R.menu.settings_viewer_menu)
class SettingsViewerScreen: AbstractScreen<SettingsViewerPresenter>(){

	@InjectView(R.id.settings_viewer_loading) @ColorView(fore = ESetting.ColorBrandTint) private lateinit var progressBar: ProgressBar
	@InjectView(R.id.settings_viewer_list) private lateinit var list: RecyclerView
	@InjectView(R.id.settings_viewer_filter) private lateinit var filterEditBox: EditText
	@InjectView(R.id.settings_viewer_clear) @Clickable @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack) private lateinit var clearButton: ImageView
	@InjectView(R.id.settings_viewer_dropdown) private lateinit var dropdown: Spinner

	private lateinit var adapter: SettingsViewerAdapter

	@MainThread
	override fun onPresenterEvent(event: PresenterEvent) {
		// Loading events swap the list for the progress bar and back. Owner events hide the
		// dropdown, then refill it.
		when(event.type as SettingsViewerPresenter.Events){
			SettingsViewerPresenter.Events.SETTINGS_LOADED -> {
				// The list goes back to the presenter, and the adapter, wired in onCreate to
				// presenter.getDataProvider(), reads it from there when told to redraw.
				val result = event.data as List<SettingsViewerPresenter.SettingsViewerListItem>
				presenter.setOwnerDataItems(result)
				adapter.notifyDataChanged()

				list.visibility = View.VISIBLE
				progressBar.visibility = View.GONE
			}
			SettingsViewerPresenter.Events.SETTINGS_LOADING -> {
				list.visibility = View.GONE
				progressBar.visibility = View.VISIBLE
			}
			SettingsViewerPresenter.Events.OWNERS_LOADING -> {
				dropdown.visibility = View.GONE
			}
			SettingsViewerPresenter.Events.OWNERS_LOADED -> {
				val owners = event.data as MutableList<String>
				// Selection is found before the empty owner is renamed. If the current owner is
				// "", its index is the same slot that gets renamed, so the dropdown still selects
				// it.
				val selection = owners.indexOf(presenter.owner)
				owners.set(owners.indexOf(""), DEFAULT_USERNAME) // put default name instead of empty string
				// The listener is detached while the adapter and selection are replaced, then
				// attached again.
				dropdown.onItemSelectedListener = null
				dropdown.adapter = ArrayAdapter<String>(activity, R.layout.settings_viewer_dropdown_item, owners)
				dropdown.setSelection(selection)
				dropdown.onItemSelectedListener = dropdownListener
				dropdown.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Holds the filter subscription. It is cleared in onStop so onStart can add a new one, and
	 * disposed for good in onDestroy.
	 */
	private val disposables= CompositeDisposable()

	@SuppressLint("RxSubscribeOnError")
	@MainThread
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		adapter = SettingsViewerAdapter(R.layout.settings_viewer_list_item)
		// The adapter shares the presenter's data provider, so later SETTINGS_LOADED events only
		// need notifyDataChanged().
		adapter.setDataProvider(presenter.getDataProvider())
		list.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
		list.adapter = adapter
		adapter.setOnItemClickListener(object : OnRecyclerItemClickListener {
			override fun onItemClick(v: View?, position: Int) {
				val arg = Bundle()
				// The clicked position is passed in the bundle so createDialog can look up the
				// same row.
				arg.putInt(DIALOG_INDEX_KEY, position)
				showDialog(DIALOG_SETTING_DETAILS, arg)
			}
		})

		filterEditBox.setText(presenter.filter)

		dropdown.onItemSelectedListener = dropdownListener
	}

	@MainThread
	override fun onStart(savedInstanceState: Bundle?) {
		super.onStart(savedInstanceState)
		presenter.subscribe(this)
		// This runs after subscribe so the events the filter produces reach this screen.
		presenter.filter = filterEditBox.text.toString() // invoke filter on screen start

		// Each edit becomes a string, waits 300 ms with no further edits, and repeats are dropped.
		// Typing "abc" quickly gives one update, "abc".
		val disposable: Disposable = RxTextView.afterTextChangeEvents(filterEditBox)
			.map { it.editable().toString() }
			.debounce(300, TimeUnit.MILLISECONDS)
			.distinctUntilChanged()
			.subscribe {
				presenter.filter = it
			}


		disposable.addTo(disposables)
	}

	@MainThread
	override fun onClick(v: View) {
		super.onClick(v)
		when(v.id){
			// Clearing the text also clears the filter, through the debounced text subscription.
			R.id.settings_viewer_clear -> filterEditBox.setText("")
		}
	}

	@MainThread
	override fun onStop(isFinishing: Boolean) {
		super.onStop(isFinishing)
		presenter.unsubscribe()
		// clear() ends the subscription but leaves the container usable. dispose() in onDestroy
		// leaves it unusable.
		disposables.clear()
	}

	@MainThread
	override fun onDestroy(isFinishing: Boolean) {
		super.onDestroy(isFinishing)
		disposables.dispose()
		destroyPresenter()
	}

	@MainThread
	override fun createDialog(dialogID: Int, args: Bundle?): Dialog? {
		when (dialogID) {
			DIALOG_SETTING_DETAILS -> {
				val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
				val dialog: View = View.inflate(activity, R.layout.settings_viewer_dialog, null)
				// The position from the click picks the row in the presenter's current data
				// provider. The bundle default is 0.
				val settingData: SettingData = presenter.getDataProvider().getItemAt(args?.getInt(DIALOG_INDEX_KEY , 0)!!).settingData

				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_name)?.text = settingData.settingStr
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_type)?.text = settingData.dataTypeId
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner_type)?.text = settingData.ownerTypeStr
				// An empty owner means the global owner, so it gets a readable placeholder here.
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_owner)?.text =
					if(settingData.owner.isEmpty()) "<global_owner>" else settingData.owner
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_origin)?.text = settingData.originStr
				// The raw data string is parsed and re-printed with indentation. The scrolling
				// movement method lets a long value scroll inside the view.
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.text = settingData.data.toPrettyJson()
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_value)?.movementMethod = ScrollingMovementMethod()
				dialog.findViewById<TextView>(R.id.settings_viewer_dialog_setting_id)?.text = settingData.id.toString()

				builder.setView(dialog)

				return builder.create()
			}
		}
		// Any other dialog id is left to the base screen.
		return super.createDialog(dialogID, args)
	}

	override fun getPresenterClass(): Class<out SettingsViewerPresenter> = SettingsViewerPresenter::class.java

	override fun getTitle(): String = "Settings Viewer"

	@MainThread
	override fun onMenuItemClick(item: MenuItem?): Boolean {
		// A null item triggers neither action but is still passed on to super.
		if (item != null && item.itemId == R.id.settings_viewer_refresh) {
			presenter.refresh()
		}else if (item != null && item.itemId == R.id.settings_viewer_benchmark){
			presenter.benchmark()
		}
		return super.onMenuItemClick(item)
	}


	/**
	 * Parses this string as JSON and prints it again with Gson pretty printing. For example,
	 * {"a":1} becomes several lines, with the field indented.
	 */
	private fun String.toPrettyJson(): String{
		val json: JsonElement = JsonParser().parse(this)
		return GsonBuilder().setPrettyPrinting().create().toJson(json)
	}


	/** Maps the dropdown's default display name back to the empty (global) owner */
	private val dropdownListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
		override fun onNothingSelected(parent: AdapterView<*>?) {}
		// The dropdown shows DEFAULT_USERNAME in place of the empty owner, so that name is mapped
		// back to "" before it reaches the presenter.
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			val username = dropdown.adapter.getItem(position) as String
			presenter.setOwner(if(username == DEFAULT_USERNAME) "" else username)
		}
	}

	companion object {
		/**
		 * Computed once for the empty owner. The !! fails at class setup if no display string is
		 * returned.
		 */
		val DEFAULT_USERNAME: String = SettingsLog.getOwnerDisplayStr("")!!
		/**
		 * The id passed to showDialog on a row click and matched in createDialog.
		 */
		val DIALOG_SETTING_DETAILS = 0xD001
		val DIALOG_INDEX_KEY = "index_key"
	}

}
