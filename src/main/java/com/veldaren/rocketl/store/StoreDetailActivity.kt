/*
 * Shows one store item passed in through the launching Intent and lets the user open its store
 * page. onCreate reads the item from the extras, then bindViews fills the icon, the optional
 * featured image, the title, description and developer, the screenshots and two price buttons.
 * Both buttons lead to downloadApp, which logs an event and starts a VIEW intent on the item's
 * playStoreUrl. The onCreate, onStart and onResume callbacks record timing points with Firebase
 * Performance before calling through to the superclass.
 */
package com.veldaren.rocketl.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.firebase.perf.metrics.AppStartTrace
import com.myhomescreen.theme.R
import com.veldaren.rocketl.store.model.StoreItem
import com.veldaren.rocketl.store.ui.StoreScreenshotAdapter
import com.veldaren.rocketl.util.Utils

class StoreDetailActivity : AppCompatActivity() {
    /**
     * Set only in onCreate, and null when the extra is missing, in which case bindViews binds
     * nothing.
     */
    var storeItem: StoreItem? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the recorded time comes ahead of the superclass setup
        // and the layout inflation.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.store.StoreDetailActivity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_detail)

        val toolbar = findViewById<Toolbar>(R.id.storeDetailToolbar)
        toolbar.setNavigationOnClickListener { finish() }

        storeItem = intent.extras?.getParcelable("extra_store_item")
        // finish() does not return from onCreate, so bindViews still runs afterwards; its let on
        // storeItem skips all binding when the item is null.
        if (storeItem == null) {
            Toast.makeText(this, R.string.store_generic_error, Toast.LENGTH_SHORT).show()
            finish()
        }

        bindViews()
    }

    private fun bindViews() {
        storeItem?.let { storeItem ->
            Glide.with(this).load(storeItem.iconUrl).into(findViewById(R.id.storeDetailIcon))
            // The featured image container is hidden when there is no URL, and the image is loaded
            // only when one exists.
            findViewById<ConstraintLayout>(R.id.featureImageContainer).visibility =
                    if (storeItem.featuredImageUrl == null) View.GONE else View.VISIBLE
            storeItem.featuredImageUrl?.let {
                Glide.with(this).load(it).into(findViewById(R.id.featureImageImageView))
            }
            findViewById<Toolbar>(R.id.storeDetailToolbar).title = storeItem.title
            findViewById<TextView>(R.id.storeDetailTitle).text = storeItem.title

            findViewById<TextView>(R.id.storeDetailDescription).text =
                    Html.fromHtml(storeItem.description.replace("\n", "<br>"))
            findViewById<TextView>(R.id.storeDetailDeveloper).text = storeItem.developer

            findViewById<Button>(R.id.storeDetailDescriptionMoreButton).setOnClickListener {
                Utils.trackEvent("read_more_click", this, null,
                        mapOf("detailed_package" to storeItem.packageName), false)
                with(this.findViewById<TextView>(R.id.storeDetailDescription)) {
                    // Raising maxLines to 100 reveals the rest of the description, and the button
                    // then hides itself, so the expansion cannot be undone from this screen.
                    maxLines = 100
                }
                it.visibility = View.INVISIBLE
            }

            // screenshots is one comma-separated string, and each piece becomes one entry for
            // StoreScreenshotAdapter in a horizontal list; a null or empty value hides the whole
            // screenshot section instead.
            if (!TextUtils.isEmpty(storeItem.screenshots)) {
                val screenshotAdapter = StoreScreenshotAdapter(this,
                        storeItem.screenshots!!.split(","))
                findViewById<RecyclerView>(R.id.appScreenshotsRecyclerView).layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.appScreenshotsRecyclerView).adapter = screenshotAdapter
            } else {
                findViewById<ConstraintLayout>(R.id.storeDetailScreenshotsContainer).visibility = View.GONE
            }

            with(findViewById<Button>(R.id.storeDetailPricingButton)) {
                // The price is kept in cents as a Double. Exactly 0.0 shows "Free"; otherwise, for
                // example, 199.0 / 100 gives 1.99 and shows "$1.99".
                text = if (storeItem.priceInCents == 0.0) {
                    "Free"
                } else {
                    String.format("$%.2f", storeItem.priceInCents / 100f)
                }
            }
            findViewById<Button>(R.id.storeDetailPricingButton).setOnClickListener { downloadApp() }

            with(findViewById<Button>(R.id.bottomDownloadButton)) {
                text = if (storeItem.priceInCents == 0.0) {
                    "Download"
                } else {
                    // This follows the same rule as the top button, so 250.0 shows "Download for
                    // $2.50".
                    String.format("Download for $%.2f", storeItem.priceInCents / 100)
                }
            }
            findViewById<Button>(R.id.bottomDownloadButton).setOnClickListener { downloadApp() }
        }
    }

    private fun downloadApp() {
        // This is only reachable through buttons bound while storeItem was non-null, which is why
        // the !! holds here.
        Utils.trackEvent("download_click", this, null,
                mapOf("detailed_package" to storeItem!!.packageName), false)
        val playStoreIntent = Intent(Intent.ACTION_VIEW)
        playStoreIntent.data = Uri.parse(storeItem?.playStoreUrl)
        startActivity(playStoreIntent)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.store.StoreDetailActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.store.StoreDetailActivity")
        super.onStart()
    }
}
