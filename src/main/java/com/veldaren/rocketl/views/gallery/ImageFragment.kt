/*
 * Displays one image by loading the URL from its arguments as a bitmap through Glide and setting
 * it on the layout's image view. With no URL argument, the view stays empty.
 */
package com.veldaren.rocketl.views.gallery

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.myhomescreen.theme.R

import android.graphics.Bitmap

class ImageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This key matches the one ImagePagerAdapter writes.
        val imageUrl = arguments?.getString("extra_image_url")
        if (imageUrl != null) {
            // onViewCreated runs after onCreateView returns its view, so this.view is already set.
            val imageView = this.view!!.findViewById<ImageView>(com.veldaren.rocketl.R.id.imageView)
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            imageView.setImageBitmap(resource)
                        }
                    })
        }
    }
}
