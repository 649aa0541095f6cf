/*
 * Shows store screenshot URLs as images loaded by Glide, one per row. Tapping a screenshot opens
 * the full-screen gallery with every URL and the tapped index, so the gallery can start at that
 * image and page through the others.
 */
package com.veldaren.rocketl.store.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.myhomescreen.theme.R
import com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity

class StoreScreenshotAdapter(val context: Context, val items: List<String>) : RecyclerView.Adapter<StoreScreenshotAdapter.ScreenshotHolder>() {
    /**
     * Created on the first onCreateViewHolder call and reused afterwards.
     */
    private var layoutInflater: LayoutInflater? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotHolder {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(context)
        }
        val v = layoutInflater!!.inflate(R.layout.item_store_detail_screenshot, parent, false)
        val holder = ScreenshotHolder(v)
        // Attached once per holder; the position is read from the holder at click time, so it
        // still matches the tapped row after the row is rebound.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, FullScreenGalleryActivity::class.java)
                val bundle = Bundle()
                // The whole list is copied to an array on every tap and passed under extra_images,
                // with the tapped index under extra_position.
                val imageUrls = items.toTypedArray()
                bundle.putStringArray("extra_images", imageUrls)
                bundle.putInt("extra_position", holder.adapterPosition)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ScreenshotHolder, position: Int) {
        val url = items[position]
        // Glide loads each URL straight into the recycled ImageView, replacing the image left from
        // the previous bind.
        Glide.with(context).load(url).into(holder.itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.imageView))
    }

    class ScreenshotHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
