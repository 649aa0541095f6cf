/*
 * Shows app icons with titles in a RecyclerView and marks sponsored apps with an ad label.
 * setFeedApps must be called before the list is laid out, since getItemCount reads the lateinit
 * searchApps. A tap finds the app by adapter position and logs a sponsored-tap event when the ad
 * label is showing. It then passes the AppInfo through the view's tag to
 * startAppShortcutOrInfoActivity, which tracks browser opens and launches the app's intent through
 * the application context.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.myhomescreen.theme.R
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import timber.log.Timber

class FeedAppsAdapter : RecyclerView.Adapter<FeedAppsAdapter.ViewHolder>() {

  private val mLayoutInflater: LayoutInflater = LayoutInflater.from(LauncherApp.application)

  private lateinit var searchApps: List<AppInfo>

  /**
   * Keeps a reference to the caller's list without copying it and redraws every item; later edits
   * to that list appear only after another notify.
   */
  fun setFeedApps(searchApps: List<AppInfo>) {
    this.searchApps = searchApps
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val v = mLayoutInflater.inflate(R.layout.search_apps_icon, parent, false)

    val holder = ViewHolder(v)
    holder.itemView.setOnClickListener {
      // A tap while the list is refreshed or the item removed has no position, and is dropped.
      if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
      val appInfo = searchApps[holder.adapterPosition]
      // The ad label's visibility, set in onBindViewHolder from appInfo.sponsored, decides whether
      // the tap counts as sponsored.
      if (holder.adTv.visibility == View.VISIBLE) {
        val map = hashMapOf(
          "suggested_app" to appInfo.title.toString()
        )
        Utils.trackEvent("app_sponsored_tapped",
          LauncherApp.application,
          "app_list",
          map,
          false)
      }
      // The tag carries the AppInfo to startAppShortcutOrInfoActivity, which reads it back from
      // the view.
      it.tag = appInfo
      startAppShortcutOrInfoActivity(it)
    }
    return holder
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val appInfo = searchApps[position]

    // Sponsored apps load their icon from a URL, while other apps use the bitmap already held.
    if (appInfo.sponsored) {
      Glide.with(LauncherApp.application).load(appInfo.iconUrl).into(holder.iv)
    } else {
      // A load still pending from a sponsored app this holder showed before is cancelled first.
      Glide.with(LauncherApp.application).clear(holder.iv)
      holder.iv.setImageBitmap(appInfo.iconBitmap)
    }

    holder.tv.text = appInfo.title
    holder.adTv.visibility = if (appInfo.sponsored) View.VISIBLE else View.GONE
  }

  override fun getItemCount(): Int = searchApps.size

  @SuppressLint("HardwareIds")
  private fun startAppShortcutOrInfoActivity(v: View) {
    val item = v.tag as AppInfo
    // An AppInfo without an intent throws here, before the guarded start below.
    val intent = item.intent ?: throw IllegalArgumentException("Input must have a valid intent")
    val context = LauncherApp.application
    // Prefers the explicit component's package, then the intent's package, and falls back to an
    // empty string.
    val packageName = intent.component?.packageName ?: intent.`package` ?: ""

    // Sets the intent's data from its own string; with no data this becomes an empty Uri, and
    // setData also drops any type set on the intent.
    val trackingUrl = intent.dataString ?: ""
    intent.data = Uri.parse(trackingUrl)

    Timber.d("Opening Shortcut or InfoActivity: ${intent.dataString}")

    if (LauncherUtils.isPackageABrowser(packageName)) {
      val map = hashMapOf<String, String>()
      val browserName = LauncherUtils.getBrowserName(packageName)
      map.put("browser", browserName)
      Utils.trackEvent("browser_opened",
        LauncherApp.application,
        LauncherUtils.getClickSource(item),
        map,
        true)
    }

    if (packageName == "com.myhomescreen.theme"
      && "com.myhomescreen.theme.action.BROWSER" == intent.action) {
      Utils.trackEvent("generic_browser_opened",
        LauncherApp.application,
        "globe_homepage",
        true)
    }

    try {
      // FLAG_ACTIVITY_NEW_TASK is required because the start uses the application context, not an
      // Activity; a failure such as no matching activity is logged, not thrown.
      LauncherApp.application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
      Timber.e(object : Throwable() {
        override fun printStackTrace() {
          e.printStackTrace()
        }
      })
    }

  }

  inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val iv: ImageView = v.findViewById(R.id.search_app_iv)
    val tv: TextView = v.findViewById(R.id.search_app_tv)
    val adTv: TextView = v.findViewById(R.id.search_app_ad_tv)
  }
}
