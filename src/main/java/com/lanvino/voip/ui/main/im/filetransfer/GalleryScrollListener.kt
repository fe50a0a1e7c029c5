/*
 * Stops Glide from starting image loads during a drag or fling settle by pausing its requests,
 * then resumes them when the list is idle again.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.support.v7.widget.RecyclerView

import com.bumptech.glide.RequestManager

class GalleryScrollListener(private val glide: RequestManager):RecyclerView.OnScrollListener(){
	override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
		super.onScrollStateChanged(recyclerView, newState)
		when(newState){
			RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
			RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
		}
	}

}
