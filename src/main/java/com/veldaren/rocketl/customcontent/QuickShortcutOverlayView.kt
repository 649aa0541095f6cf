/*
 * Builds a floating window panel that lists a filtered set of app shortcuts and slides open or
 * shut when its tab is tapped. The companion's showOverlay filters the app list, fills a new view
 * through addApps and hands it to the window alert manager under a fixed key, which removeOverlay
 * later uses to take it down. Inside the view, the tab's tap detector calls toggleDrawer, which
 * shows or hides the list container and moves the hosting window along x. The view and its adapter
 * share one insertion-ordered map, so whatever addApps puts in shows up once the adapter is
 * notified. Drag stick events record the side in currentGravity, which toggleDrawer reads.
 */
package com.veldaren.rocketl.customcontent

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.myhomescreen.theme.R
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.BubbleTextView
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.allapps.AllAppsGridAdapter
import com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity
import com.veldaren.rocketl.customcontent.weather.DummyWeatherIconActivity
import com.veldaren.rocketl.windowalert.WindowAlert
import com.veldaren.rocketl.windowalert.WindowAlertManager
import com.veldaren.rocketl.windowalert.WindowAlertService

import timber.log.Timber

class QuickShortcutOverlayView(context: Context) : FrameLayout(context), WindowAlertService.OnWindowAlertDragListener {

    /**
     * Assigned in initRecyclerView during construction, so it is set before any outside call to
     * addApps.
     */
    lateinit var adapter: ShortcutOverlayAdapter

    private var isOpened: Boolean = false
    /**
     * Keyed by the flattened target component string, so adding the same component twice replaces
     * its entry but keeps its first position; the adapter reads this same map instance.
     */
    var mApps: LinkedHashMap<String, AppInfo> = LinkedHashMap()
    /**
     * Side the window is stuck to, updated by onAlertStuck and read by toggleDrawer to pick the
     * window x.
     */
    var currentGravity: Int = Gravity.END

    /**
     * Runs after the property initializers above, so mApps exists when the adapter is created and
     * isOpened and currentGravity still hold their default values.
     */
    init {
        init(context)
    }

    fun setOpened(isOpened: Boolean) {
        this.isOpened = isOpened
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.layout_quick_shortcut_overlay, this, true)
        initRecyclerView(context)
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                toggleDrawer(context)
                return true
            }
        }
        val gestureDetector = GestureDetectorCompat(context, gestureListener)
        // The listener consumes every touch so the tab's events go only to the detector, where a
        // single tap toggles the drawer.
        findViewById<FrameLayout>(com.veldaren.rocketl.R.id.shortcutOverlayTab).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                gestureDetector.onTouchEvent(event)
                return true
            }
        })

        // At construction isOpened is still false, so the list container starts hidden.
        if (!isOpened) {
            findViewById<LinearLayout>(com.veldaren.rocketl.R.id.shortcutOverlayContainer).visibility = View.GONE
        }

        // With the default END gravity the arrow icon gets a half turn here; each toggle then adds
        // another half turn in the same direction.
        if (currentGravity == Gravity.END) {
            findViewById<ImageView>(com.veldaren.rocketl.R.id.shortcutOverlayTabIcon).animate()
                    .rotationBy(-180f)
                    .setDuration(250)
                    .start()
        }
    }

    private fun initRecyclerView(context: Context) {
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.shortcutOverlayRecyclerView).layoutManager = LinearLayoutManager(context)
        adapter = ShortcutOverlayAdapter(this, mApps)
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.shortcutOverlayRecyclerView).adapter = adapter
    }

    fun toggleDrawer(context: Context) {
        // Window x position of the overlay: flush left when stuck to the start edge, far right otherwise
        var xPos = 3000
        if (currentGravity == Gravity.START) {
            xPos = 0
        }

        // Visibility is chosen from the state before the flip below: closed (false) gives VISIBLE,
        // and then isOpened becomes true.
        findViewById<LinearLayout>(com.veldaren.rocketl.R.id.shortcutOverlayContainer)
                .visibility = (if (isOpened) View.GONE else View.VISIBLE)

        // Requires the view to be attached to a parent whose layout params are
        // WindowManager.LayoutParams; otherwise these casts throw.
        val parentView = this.parent as View
        val params = parentView.layoutParams as WindowManager.LayoutParams
        params.x = xPos

        // Both the parent's params and the window manager are updated so the new x reaches the
        // window itself, not just the view tree.
        parentView.layoutParams = params
        parentView.requestLayout()

        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.updateViewLayout(parentView, params)

        isOpened = !isOpened

        findViewById<ImageView>(com.veldaren.rocketl.R.id.shortcutOverlayTabIcon).animate()
                .rotationBy(-180f)
                .setDuration(250)
                .start()
    }

    /**
     * Merges the new apps into the shared map and then refreshes the whole list.
     */
    fun addApps(newApps: List<AppInfo>) {
        newApps.forEach {
            val flattenedComponent = it.targetComponent.flattenToString()
            mApps.put(flattenedComponent, it)
        }
        notifyAdapter()
    }

    private fun notifyAdapter() {
        adapter.notifyDataSetChanged()
    }

    /**
     * END mirrors the layout right to left with the tab upright; START uses left to right with the
     * tab turned 180 degrees. Any other gravity leaves the views as they are but is still stored.
     */
    override fun onAlertStuck(alert: WindowAlert?, gravity: Int) {
        if (gravity == Gravity.END) {
            findViewById<FrameLayout>(com.veldaren.rocketl.R.id.shortcutOverlayTab).rotation = 0f
            findViewById<LinearLayout>(com.veldaren.rocketl.R.id.shortcutRoot).layoutDirection = LAYOUT_DIRECTION_RTL
        } else if (gravity == Gravity.START) {
            findViewById<FrameLayout>(com.veldaren.rocketl.R.id.shortcutOverlayTab).rotation = 180f
            findViewById<LinearLayout>(com.veldaren.rocketl.R.id.shortcutRoot).layoutDirection = LAYOUT_DIRECTION_LTR
        }
        currentGravity = gravity
    }

    override fun onAlertDismissed(alert: WindowAlert?) { }

    /**
     * Shows the shared shortcut map as a vertical list of launcher-style icons, with positions
     * following the map's insertion order.
     */
    open class ShortcutOverlayAdapter(val quickShortcutOverlayView: QuickShortcutOverlayView, val shortcuts: LinkedHashMap<String, AppInfo>) : RecyclerView.Adapter<AllAppsGridAdapter.ViewHolder>() {

        private var mLayoutInflater: LayoutInflater? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllAppsGridAdapter.ViewHolder {
            val context = quickShortcutOverlayView.context
            // The inflater is created once from the overlay's context and reused for later rows.
            mLayoutInflater = mLayoutInflater ?: LayoutInflater.from(context)

            val icon = mLayoutInflater!!.inflate(R.layout.all_apps_icon, parent, false) as BubbleTextView
            icon.setTextColor(Color.WHITE)
            // Each row gets the height of a portrait grid cell from the device profile.
            val grid = LauncherAppState.getInstance().invariantDeviceProfile.portraitProfile
            val cellSize = grid.cellSize

            val lp = icon.layoutParams as RecyclerView.LayoutParams
            lp.height = cellSize.y
            icon.layoutParams = lp

            val viewHolder = AllAppsGridAdapter.ViewHolder(icon)
            viewHolder.itemView.setOnClickListener(View.OnClickListener {
                // The position is read at click time so it reflects any changes made since the row
                // was created.
                val position = viewHolder.adapterPosition
                val appInfo = shortcuts.toList()[position].second
                try {
                    // Started from the application context, so NEW_TASK is set;
                    // EXCLUDE_FROM_RECENTS keeps the launched task out of recents. A failed start
                    // is only logged, and the drawer is toggled either way.
                    LauncherApp.application.startActivity(appInfo.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                } catch (e: Exception) {
                    Timber.e(e)
                }
                quickShortcutOverlayView.toggleDrawer(context)
            })
            return viewHolder
        }

        override fun getItemCount(): Int {
            return shortcuts.size
        }

        override fun onBindViewHolder(holder: AllAppsGridAdapter.ViewHolder, position: Int) {
            // toList builds a fresh list of map entries on each bind, so lookup cost grows with
            // the number of shortcuts.
            val info = shortcuts.toList()[position].second
            (holder.mContent as BubbleTextView).applyFromApplicationInfo(info)
        }
    }

    companion object {
        fun showOverlay(context: Context, apps: List<AppInfo>) {
            val customContentShortcuts = ArrayList<AppInfo>()
            for (i in apps.indices) {
                // Matching is by suffix of the short component string against each class's simple
                // name, so the weather and inbox dummy activities are dropped along with the
                // launcher.
                val flattenedComponent = apps[i].componentName.flattenToShortString()
                // Only this app's own activities, except the launcher itself
                val isCustomContent = apps[i].componentName.packageName == "com.myhomescreen.theme" && !flattenedComponent.endsWith(MainLauncher::class.java.simpleName)

                if (!flattenedComponent.endsWith(DummyWeatherIconActivity::class.java.simpleName)
                        && !flattenedComponent.endsWith(DummyInboxIconActivity::class.java.simpleName)
                        && isCustomContent) {
                    customContentShortcuts.add(apps[i])
                }
            }

            // The view is filled before it is wrapped in the alert, so the list is already
            // populated when first shown.
            val view = QuickShortcutOverlayView(context)
            view.addApps(customContentShortcuts)
            // This key must match the one removeOverlay passes, or the overlay cannot be removed.
            val quickShortcuts = WindowAlert.Builder(LauncherApp.application, "quick_shortcut_overlay")
                    .setOptional(false)
                    .setDraggable(true)
                    .setDismissable(false)
                    .setView(view)
                    .setGravity(Gravity.START)
                    .setPosition(1400, context.resources.getDimensionPixelOffset(R.dimen.offset_y_quick_shortcuts))
                    .build()

            val alertManager = WindowAlertManager.getInstance()
            // The alert is added only once the manager reports ready; on error nothing is added
            // and the error is logged.
            alertManager.beginTransaction(object : WindowAlertManager.WindowAlertTransaction {
                override fun onReady() {
                    alertManager.addAlert(quickShortcuts)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                }
            })
        }

        /**
         * Removes the overlay by its fixed key, through the same ready-then-act transaction used
         * to add it.
         */
        fun removeOverlay() {
            val alertManager = WindowAlertManager.getInstance()
            alertManager.beginTransaction(object : WindowAlertManager.WindowAlertTransaction {
                override fun onReady() {
                    alertManager.removeAlert("quick_shortcut_overlay")
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                }
            })
        }
    }
}
