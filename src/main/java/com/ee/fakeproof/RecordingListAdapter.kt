/*
 * Binds each Recording to a RecyclerView row that shows its name and size, with a thumbnail filled
 * in off the main thread. A HandlerThread started at construction backs handler, which gets one
 * BackgroundMediaTask per bind carrying the item, this adapter and the holder. Row clicks go to an
 * ItemClickListener built from the adapter and the item.
 */
package com.ee.fakeproof

import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.recording.BackgroundMediaTask
import app.recording.ItemClickListener

import java.io.File

/**
 * [RecyclerView.Adapter] that can display a [RecordingContent.Recording].
 *
 */
class RecordingListAdapter(val items: List<RecordingContent.Recording>, val clickHandler: (item: RecordingContent.Recording) -> Unit)
	: RecyclerView.Adapter<RecordingListAdapter.RecordingViewHolder>() {
	lateinit var view: View
	private val thumbnailThread = HandlerThread("thumbnailThread")

	val handler: Handler

	/**
	 * start() must run before looper is read, so handler is assigned here after it.
	 */
	init {
		thumbnailThread.start()
		handler = Handler(thumbnailThread.looper)
	}


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordingViewHolder {
		view = LayoutInflater.from(parent.context)
			.inflate(R.layout.recording_list_item_fragment, parent, false)
		return RecordingViewHolder(view)
	}

	override fun getItemCount(): Int  = items.size

	override fun onBindViewHolder(holder: RecordingViewHolder, position: Int) {
		val item = items[position]
		// Rebinding a recycled holder posts another task, so several tasks can be queued for one
		// holder.
		handler.post(BackgroundMediaTask(item, this, holder, 1))
		holder.pathView.text = item.name
		// Integer division gives whole mebibytes, so 5,500,000 bytes shows as "5 Mb".
		holder.sizeView.text = (File(item.fullPath).length() / (1024 * 1024)).toString() + " Mb"
		holder.itemView.setOnClickListener(ItemClickListener(this, item))
	}

	inner class RecordingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val thumbnail: ImageView = itemView.findViewById(R.id.recording_thumbnail)
		val pathView: TextView = itemView.findViewById(R.id.recording_path)
		val sizeView: TextView = itemView.findViewById(R.id.recording_size)
	}

}
