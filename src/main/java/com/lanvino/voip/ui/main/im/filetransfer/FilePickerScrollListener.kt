/*
 * Pauses Glide image requests while the list is dragged or is settling after a fling, and resumes
 * them once scrolling goes idle; any other state changes nothing.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.support.v7.widget.RecyclerView

import com.bumptech.glide.RequestManager

class FilePickerScrollListener(private val glide: RequestManager):RecyclerView.OnScrollListener(){

	override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
		super.onScrollStateChanged(recyclerView, newState)

		when(newState){
			RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
			RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
		}
	}
}
