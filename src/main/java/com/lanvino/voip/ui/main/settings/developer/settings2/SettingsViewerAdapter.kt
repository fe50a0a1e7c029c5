/*
 * Binds settings list items, read from the adapter's data provider, into rows of three text views
 * showing name, type and value. Each holder looks up its views once, and each bind reads the item
 * at the row's current position.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.view.View
import android.widget.TextView

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.voip.R

class SettingsViewerAdapter(layout:Int): AbstractRecyclerAdapter<SettingsViewerPresenter.SettingsViewerListItem, SettingsViewerAdapter.ViewHolder>(layout){
	override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder {
		return ViewHolder(inflatedView)
	}

	override fun onNewViewHolderReady(viewHolder: ViewHolder?, viewType: Int) {
	}

	override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
		// With no data provider or no item at this position, all three views get null text and
		// show empty.
		val item: SettingsViewerPresenter.SettingsViewerListItem? = dataProvider?.getItemAt(position)

		viewHolder.name.text = item?.name
		viewHolder.type.text = item?.type
		viewHolder.value.text = item?.value
	}

	class ViewHolder(itemView: View):AbstractRecyclerAdapter.AbstractViewHolder(itemView){
		/**
		 * The !! makes holder creation fail at once if the row layout lacks any of these ids.
		 */
		val name: TextView = itemView.findViewById<TextView>(R.id.settings_viewer_list_item_name)!!
		val type: TextView = itemView.findViewById<TextView>(R.id.settings_viewer_list_item_type)!!
		val value: TextView = itemView.findViewById<TextView>(R.id.settings_viewer_list_item_value)!!
	}
}
