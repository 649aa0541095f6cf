/*
 * Builds and keeps current a caller-owned list of feed rows, mutating it in place and reporting
 * each insert, change or removal to an optional listener so an adapter can follow. Construction
 * starts the keyword fetch, the sponsored app load, an optional mediated ad slot for the search
 * placement, and the first page of featured content. Each result arrives later through a callback
 * and edits the list. The buzz row goes to index 0, the app row to index 0 or 1, and every
 * featured content page is appended and followed by a mediated ad row.
 */
package com.veldaren.rocketl.views.adfeed.presenters

import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.FeaturedContentManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.TrendingKeywordsManager
import com.veldaren.rocketl.ads.sponsoredapps.SponsoredAppsPresenter
import com.veldaren.rocketl.customcontent.PaginationFeedController
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdMediated
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * The items list is shared with the caller, and every listener call passes that same live list
 * with positions that refer to it after the edit.
 */
class AdFeedPresenter(private val adPlacement: Placement, private val items: MutableList<FeedItem>, private val adFeedPresenterEvent: AdFeedPresenter.AdFeedPresenterEvent?) : TrendingKeywordsManager.OnKeywordsLoadedListener {
    private var trendingKeywordsManager: TrendingKeywordsManager = TrendingKeywordsManager.getInstance()
    private var featuredContentManager: FeaturedContentManager
    /**
     * Collects every sponsored batch emitted; loadApps puts these ahead of the installed apps.
     */
    private val sponsoredAppInfos = ArrayList<AppInfo>()
    private var buzzWordsLoaded = false
    private var featuredContentLoaded = false

    init {
        featuredContentManager = FeaturedContentManager()
        // The listener is registered before configFeed calls fetchKeywords, so a result that comes
        // back quickly still reaches onKeywordsLoaded.
        trendingKeywordsManager.addCompletionListener(this)
        configFeed()
    }

    private fun configFeed() {
        loadBuzzWords()
        val disposables = CompositeDisposable()
        disposables.add(SponsoredAppsPresenter.getAppInfosObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<List<AppInfo>>() {
                    // Both completion and error build the app row, so a failed sponsored load
                    // still shows the installed apps, just without sponsored entries.
                    override fun onComplete() {
                        loadApps()
                    }

                    override fun onError(e: Throwable) {
                        loadApps()
                    }

                    // May run more than once, adding each batch in arrival order.
                    override fun onNext(appInfos: List<AppInfo>) {
                        sponsoredAppInfos.addAll(appInfos)
                    }
                }))
        // Only the search placement gets a mediated ad row before any featured content.
        if (adPlacement.location == Placement.SEARCH.location) {
            addMediatedAdUnit()
        }
        loadFeaturedContent()
    }

    private fun loadBuzzWords() {
        trendingKeywordsManager.fetchKeywords()
    }

    private fun addMediatedAdUnit() {
        val feedAdMediated = FeedAdMediated()
        items.add(feedAdMediated)
        // The new row is the last one, so its position is size minus one.
        adFeedPresenterEvent?.notifyAdapterOfNewItem(items.size - 1, items)
    }

    /**
     * Rebuilds the app row from a fresh copy of the installed apps, sorted by title, with
     * sponsored apps placed in front. An existing app row has its list replaced and is reported as
     * changed; otherwise a new row is inserted.
     */
    fun loadApps() {
        val application = LauncherApp.application as LauncherApp
        val apps = ArrayList(application.appInfoList)
        // Titles are compared as strings, case-sensitive, so "Zoo" sorts before "apple" because
        // 'Z' comes before 'a'.
        apps.sortWith(Comparator { o1, o2 -> o1.title.toString().compareTo(o2.title.toString()) })
        // Sponsored apps go first, in the order received, and are not sorted.
        apps.addAll(0, sponsoredAppInfos)
        val indexOfFeedApps = indexOfFeedApps(items)
        if (indexOfFeedApps > -1) {
            val feedApps = items[indexOfFeedApps] as FeedApps
            feedApps.apps = apps
            adFeedPresenterEvent?.notifyAdapterOfChange(indexOfFeedApps, items)
        } else {
            val feedApps = FeedApps(apps)
            // The apps row goes second when the feed already holds an item
            val position = if (items.size < 1) 0 else 1
            items.add(position, feedApps)
            adFeedPresenterEvent?.notifyAdapterOfNewItem(position, items)
        }
    }

    /**
     * Scans from the front and returns the first buzz row's index, or -1 when there is none.
     */
    private fun indexOfFeedBuzz(items: List<FeedItem>): Int {
        for (i in 0 until items.size) {
            if (items[i] is FeedBuzz) {
                return i
            }
        }
        return -1
    }

    /**
     * Same scan as indexOfFeedBuzz, for the app row.
     */
    private fun indexOfFeedApps(items: List<FeedItem>): Int {
        for (i in 0 until items.size) {
            if (items[i] is FeedApps) {
                return i
            }
        }
        return -1
    }

    /**
     * Appends the next featured page. An empty page adds nothing, not even an ad row.
     */
    fun onLoadMore() {
        featuredContentManager.loadMore(object : PaginationFeedController.OnPaginationListener<FeaturedContent> {
            override fun onMoreLoaded(added: List<FeaturedContent>) {
                if (!added.isEmpty()) {
                    val start = items.size
                    items.addAll(added)
                    // For example, with 5 rows and 3 added, start is 5 and the count is 3.
                    adFeedPresenterEvent?.notifyAdapterOfRangeInserted(start, items.size - start, items)
                    addMediatedAdUnit()
                }
            }
        })
    }

    /**
     * Starts or restarts the featured feed. Unlike onLoadMore, an empty first page still adds a
     * mediated ad row.
     */
    fun loadFeaturedContent() {
        featuredContentManager.startFeed(object : PaginationFeedController.OnPaginationListener<FeaturedContent> {
            override fun onMoreLoaded(added: List<FeaturedContent>) {
                featuredContentLoaded = true
                // A restarted feed replaces the rows of the previous one, from its first item on.
                val first = items.indexOfFirst { it is FeaturedContent }
                // Removes from the end back to the first featured item, so each index stays valid
                // as rows shift. For example, [buzz, apps, fc, fc, ad] gives first = 2, and rows
                // 4, 3 and 2 are removed, including the ad rows.
                if (first > -1) for (i in items.size - 1 downTo first) {
                    items.removeAt(i)
                    adFeedPresenterEvent?.notifyAdapterOfRemovedItem(i, items)
                }
                val start = items.size
                items.addAll(added)
                adFeedPresenterEvent?.notifyAdapterOfRangeInserted(start, items.size - start, items)
                addMediatedAdUnit()
            }
        })
    }

    /**
     * Unregisters first, so only the first keyword result is handled. A non-empty result refreshes
     * or inserts the buzz row at the top. A null or empty result removes any existing buzz row.
     */
    override fun onKeywordsLoaded(buzzWordAds: List<BuzzWordAd>?) {
        trendingKeywordsManager.removeCompletionListener(this)
        val indexOfFeedBuzz = indexOfFeedBuzz(items)
        if (buzzWordAds != null && buzzWordAds.isNotEmpty()) {
            buzzWordsLoaded = true
            if (indexOfFeedBuzz > -1) {
                val feedBuzz = items[indexOfFeedBuzz] as FeedBuzz
                feedBuzz.buzzWords = ArrayList(buzzWordAds)
                items[indexOfFeedBuzz] = feedBuzz
                adFeedPresenterEvent?.notifyAdapterOfChange(indexOfFeedBuzz, items)
            } else {
                val feedBuzz = FeedBuzz(ArrayList(buzzWordAds))
                // Inserting at 0 shifts every other row down one, so an app row at 0 moves to 1.
                items.add(0, feedBuzz)
                adFeedPresenterEvent?.notifyAdapterOfNewItem(0, items)
            }
        } else if (indexOfFeedBuzz > -1) {
            items.removeAt(indexOfFeedBuzz)
            adFeedPresenterEvent?.notifyAdapterOfRemovedItem(indexOfFeedBuzz, items)
        }
    }

    /**
     * Implemented by the view side to keep an adapter in step with the list edits.
     */
    interface AdFeedPresenterEvent {
        fun notifyAdapterOfNewItem(position: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfChange(position: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfRemovedItem(position: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfRangeInserted(start: Int, size: Int, items: MutableList<FeedItem>)
    }
}
