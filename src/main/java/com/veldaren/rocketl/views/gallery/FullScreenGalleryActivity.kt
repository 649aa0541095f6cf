/*
 * Shows a swipeable full-screen pager of images whose URLs arrive as a string array extra, one
 * fragment per URL, optionally opening at a given index. If that extra is missing, the activity
 * finishes at once without setting up the pager. Each lifecycle callback records its timing for
 * the start trace before calling super.
 */
package com.veldaren.rocketl.views.gallery

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import com.google.firebase.perf.metrics.AppStartTrace
import com.myhomescreen.theme.R

class FullScreenGalleryActivity : AppCompatActivity() {
    /**
     * Set only when the images extra is present; otherwise it stays uninitialized.
     */
    lateinit var images: Array<String>
    lateinit var imageAdapter: ImagePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_gallery)
        val toolbar: Toolbar = findViewById(com.veldaren.rocketl.R.id.toolbar)
        // The toolbar's navigation button closes the gallery.
        toolbar.setNavigationOnClickListener { finish() }
        if (!intent.hasExtra("extra_images")) {
            finish()
        } else {
            images = intent.getStringArrayExtra("extra_images")
            imageAdapter = ImagePagerAdapter(images, supportFragmentManager)
            findViewById<ViewPager>(com.veldaren.rocketl.R.id.viewPager).adapter = imageAdapter
            // Without a position extra the pager opens on the first image.
            if (intent.hasExtra("extra_position")) {
                findViewById<ViewPager>(com.veldaren.rocketl.R.id.viewPager).currentItem = intent.getIntExtra("extra_position", 0)
            }
            imageAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity")
        super.onStart()
    }

    /**
     * Fragments for off-screen pages may be destroyed and rebuilt, so getItem creates a new
     * fragment each time and passes the URL in its arguments, which survive recreation.
     */
    class ImagePagerAdapter(private val images: Array<String>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val url = images[position]
            val imageFragment = ImageFragment()
            val bundle = Bundle()
            bundle.putString("extra_image_url", url)
            imageFragment.arguments = bundle
            return imageFragment
        }

        override fun getCount(): Int {
            return images.size
        }
    }
}
