/*
 * Shows a scrollable ad feed under a quick search bar, all hosted in one fragment. newInstance
 * stores the placement and category, onCreate reads them back, and onCreateView wires up the
 * search field, the mic button and the list, creating the feed presenter last. The presenter and
 * the adapter are built on the same items list; the presenter reports its changes through the
 * notify methods, which pass the positions on to the adapter. Typed, voice and suggested queries
 * go through processQuery: an input that is wholly a URL opens BrowserActivity directly, and
 * anything else becomes a search URL that is recorded in history and launched. The host must
 * forward activity results and permission results to the two handle methods.
 */
package com.veldaren.rocketl.views.adfeed.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.TrendingKeywordsManager
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.search.HistoryDatabase
import com.veldaren.rocketl.search.HistoryItem
import com.veldaren.rocketl.search.SearchAdapter
import com.veldaren.rocketl.search.SearchUtils
import com.veldaren.rocketl.util.SearchSTT
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener
import com.veldaren.rocketl.views.SlowerRecyclerView
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import com.veldaren.rocketl.views.adfeed.models.AppItem
import com.veldaren.rocketl.views.adfeed.presenters.AdFeedPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.UUID

import timber.log.Timber

class AdFeedFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, AdFeedPresenter.AdFeedPresenterEvent {

    /**
     * Created at the end of initRecyclerView, so onRefresh and load-more must not run before
     * onCreateView.
     */
    lateinit var adFeedPresenter: AdFeedPresenter

    /**
     * Set only from the arguments that newInstance writes, and read by initRecyclerView and the
     * query paths, so the fragment must be built through newInstance.
     */
    private lateinit var openSource: Placement
    private lateinit var category: String
    /**
     * Given to both FeedAdapter and AdFeedPresenter at creation, so both of them start on the same
     * list instance.
     */
    private var items: MutableList<FeedItem> = ArrayList()

    private lateinit var recyclerView: SlowerRecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var endlessRecyclerOnScrollListener: EndlessRecyclerOnScrollListener

    /**
     * Fetched lazily on the history thread the first time it is needed, then reused on later
     * calls.
     */
    private var mHistoryDatabase: HistoryDatabase? = null

    private lateinit var mSearchAdapter: SearchAdapter
    lateinit var editText: AutoCompleteTextView
    private lateinit var button: Button
    private lateinit var micButton: ImageButton
    private lateinit var searchSTT: SearchSTT

    /**
     * The mic button switches between these two listeners. offListener starts listening, and
     * onListener stops it and restores the idle look.
     */
    private lateinit var offListener : View.OnClickListener
    private lateinit var onListener : View.OnClickListener

    private lateinit var fabBackToTop: FloatingActionButton
    private lateinit var recyclerAdapter: FeedAdapter

    companion object {
        /**
         * Packs the placement as a Serializable and the category as a String under the keys that
         * onCreate reads back.
         */
        fun newInstance(openSource: Placement, category: String): AdFeedFragment {
            val fragment = AdFeedFragment()
            val args = Bundle()
            args.putSerializable("open_source", openSource)
            args.putString("category", category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both lateinit fields stay unset, and the first read of openSource
        // throws.
        if (arguments != null) {
            openSource = arguments!!.getSerializable("open_source") as Placement
            category = arguments!!.getString("category")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ad_feed, container, false)

        val qsbLayout = view.findViewById<View>(com.veldaren.rocketl.R.id.layout_qsb_ad_feed_container)
        // The search bar background comes from the experiment manager rather than from the layout.
        qsbLayout.setBackgroundResource(LauncherAppState.getInstance().experimentManager.qsbDrawable)

        fabBackToTop = view.findViewById(com.veldaren.rocketl.R.id.button_feed_top)
        fabBackToTop.setOnClickListener {  recyclerView.smoothScrollToPosition(0) }

        editText = view.findViewById(com.veldaren.rocketl.R.id.editText_qsb_ad_feed)
        button = view.findViewById(com.veldaren.rocketl.R.id.button_qsb_ad_feed)
        micButton = view.findViewById(com.veldaren.rocketl.R.id.imageButton_qsb_ad_feed)
        searchSTT = SearchSTT(activity)
        button.setOnClickListener { processQuery() }
        // Always returns true, so the editor action is consumed even when the field is empty or
        // the action is not search.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (!TextUtils.isEmpty(editText.text.toString()) && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    micButton.visibility = View.VISIBLE
                    processQuery()
                }
                return true
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val length = s.toString().length
                val visible = length > 0
                // For example, "example.com" shows the go label, while "best example.com" is not a
                // whole URL and shows the search label.
                button.setText(if (isUrl(s.toString())) R.string.action_go else R.string.abandoned_search)
                button.visibility = if (visible) View.VISIBLE else View.GONE
                // The mic shows only while the field is empty, the reverse of the submit button,
                // so exactly one of the two is visible.
                micButton.visibility = if (length > 0) View.GONE else View.VISIBLE
            }
        })

        initializeSearchSuggestions(editText)

        // Listening starts here. startSearch then swaps this listener for onListener, so a second
        // tap stops listening.
        offListener = View.OnClickListener {
            startSearch(micButton)
        }

        onListener = View.OnClickListener {
            searchSTT.stop()
            micButton.setOnClickListener(offListener)
            micButton.alpha = 1.0f
            micButton.drawable.setTint(ContextCompat.getColor (activity.applicationContext, R.color.primary))
        }

        micButton.setOnClickListener(offListener)

        searchSTT.setResultListener(object : SearchSTT.OnSTTResultListener {
            override fun onVolumeChanged(scaledVol: Double) {
                // Maps the reported level onto alpha, so a scaled volume of 50 gives 0.5 and 100
                // gives full opacity.
                micButton.alpha = (scaledVol / 100).toFloat()
            }

            // Restores the idle mic state, fills in the recognised text, and searches with
            // location "voice" before stopping the recognizer.
            override fun onSuccess(query: String) {
                micButton.setOnClickListener(offListener)
                micButton.alpha = 1.0f
                micButton.drawable.setTint(ContextCompat.getColor (activity.applicationContext, R.color.primary))
                editText.setText(query)
                processQuery("voice")
                searchSTT.stop()
            }

            override fun onFailure() {
                searchSTT.stop()
                micButton.alpha = 1.0f
                micButton.setOnClickListener(offListener)
                micButton.drawable.setTint(ContextCompat.getColor (activity.applicationContext, R.color.primary))
            }
        })

        // Runs last because it creates the adapter and the presenter, and both depend on
        // openSource from onCreate.
        initRecyclerView(view)

        return view
    }

    /**
     * Asks the presenter to load the featured content again and resets the endless-scroll paging.
     * The spinner is hidden at once and does not wait for the load to finish.
     */
    override fun onRefresh() {
        adFeedPresenter.loadFeaturedContent()
        endlessRecyclerOnScrollListener.reset()
        refreshLayout.isRefreshing = false
    }

    /**
     * Returns true only for request code 122, telling the caller that the result was consumed. Any
     * other code returns false and is left alone.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                val searchResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                // An empty result list returns here, before the mic button is reset below.
                if (searchResults.isEmpty()) {
                    return true
                }

                // Only the first recognition result is used; any other results are ignored.
                val topResult = searchResults[0]
                editText.setText(topResult)

                processQuery("voice")
                searchSTT.stop()
            }

            // Runs for every result with code 122, including cancelled ones, so the mic returns to
            // its idle listener, alpha and tint.
            micButton.setOnClickListener(offListener)
            micButton.alpha = 1.0f
            micButton.drawable.setTint(ContextCompat.getColor(activity, R.color.primary))

            return true
        }
        return false
    }

    fun handleRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only request code 100 is handled. Recognition starts only when the first permission
            // was granted, and a denial changes nothing.
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                searchSTT.start()
            }
        }
    }

    fun addItemToHistory(title: String?, url: String?) {
        // The database write runs on a new thread, off the main thread. The three listed exception
        // types are only logged, so a failed write is dropped without telling the user.
        val historyThread = Thread(Runnable {
            try {
                if (mHistoryDatabase == null) {
                    mHistoryDatabase = HistoryDatabase.getInstance(activity.applicationContext)
                }
                mHistoryDatabase!!.visitHistoryItem(url, title)
            } catch (e: IllegalStateException) {
                Timber.e("IllegalStateException in updateHistory")
            } catch (e: NullPointerException) {
                Timber.e("NullPointerException in updateHistory")
            } catch (e: SQLiteException) {
                Timber.e("SQLiteException in updateHistory")
            }
        })

        // The thread is started only for a non-null url. A null url means no history entry is
        // written at all.
        if (url != null) {
            historyThread.start()
        }
    }

    private fun initRecyclerView(view: View) {
        val linearLayoutManager = LinearLayoutManager(activity.applicationContext)

        recyclerView = view.findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed)
        recyclerView.setHasFixedSize(true)

        refreshLayout = view.findViewById(com.veldaren.rocketl.R.id.swipeRefresh_ad_feed)
        refreshLayout.setOnRefreshListener(this)

        recyclerView.layoutManager = linearLayoutManager
        // Turns off view recycling for view types 3 and 1, so views of those types are never
        // reused from the pool.
        recyclerView.recycledViewPool.setMaxRecycledViews(3, 0)
        recyclerView.recycledViewPool.setMaxRecycledViews(1, 0)
        // Stops any running fling on touch down and touch up. Returning false leaves the gesture
        // with the children and the list itself.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, ev: MotionEvent): Boolean {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> rv.stopScroll()
                    MotionEvent.ACTION_UP -> rv.stopScroll()
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, ev: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        endlessRecyclerOnScrollListener = object : EndlessRecyclerOnScrollListener(linearLayoutManager) {
            // Ignores the page number; the presenter keeps its own paging state.
            override fun onLoadMore(currentPage: Int) {
                adFeedPresenter.onLoadMore()
            }
        }

        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(-1) is true when the list can still scroll up, that is, when
                // it is not at the top. The back-to-top button shows only then, and is checked
                // each time the scroll state changes.
                if (recyclerView!!.canScrollVertically(-1)) {
                    fabBackToTop.show()
                } else {
                    fabBackToTop.hide()
                }
            }
        })

        recyclerAdapter = FeedAdapter(activity, items, openSource)

        recyclerView.adapter = recyclerAdapter

        // The presenter gets the same list as the adapter and this fragment as its event sink, so
        // it can change items and then call the notify methods.
        adFeedPresenter = AdFeedPresenter(openSource, items, this)
    }

    private fun initializeSearchSuggestions(editText: AutoCompleteTextView) {
        // Suggestions appear after the first typed character.
        editText.threshold = 1
        editText.setDropDownAnchor(com.veldaren.rocketl.R.id.layout_qsb_ad_feed_container)
        // These listeners read mSearchAdapter only when they fire, and it is assigned a few lines
        // below, before any user input.
        setTextChangeListener(editText)
        setDropDownItemClickListener(editText)
        editText.setSelectAllOnFocus(true)
        mSearchAdapter = SearchAdapter(activity, editText)
        mSearchAdapter.setOpenSource("qsb_suggestion")
        editText.setAdapter(mSearchAdapter)
    }

    /**
     * matches() accepts the query only when the whole of it is a URL, so words around a domain make
     * it a search.
     */
    private fun isUrl(query: String): Boolean {
        return Patterns.WEB_URL.matcher(query).matches()

    }

    private fun processQuery() {
        processQuery("quick_search_bar")
    }

    /**
     * location records where the query came from: "quick_search_bar" for typed input or "voice"
     * for speech. It is passed along as an extra or as a search parameter.
     */
    private fun processQuery(location: String) {
        val query = editText.text.toString()

        if (isUrl(query)) {
            editText.setText("")
            val browserIntent = Intent(activity.applicationContext, BrowserActivity::class.java)
            browserIntent.action = "com.myhomescreen.theme.action.BROWSER"
            var url = query
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://$url"
            }
            browserIntent.data = Uri.parse(url)
            browserIntent.putExtra("location", location)
            browserIntent.putExtra("source", openSource.location)
            activity.startActivity(browserIntent)
        } else {
            searchQuery(query, openSource.location, location)
        }
    }

    private fun searchQuery(query: String, openSource: String?, location: String?) {
        // SearchUtils builds the search URL for the query and hands it back through the callback.
        SearchUtils.getSearchUrl(activity.applicationContext, query, location, object : SearchUtils.SearchUrlCallback {
            override fun onSearchUrlReady(url: String) {
                // Tracking and URI parsing run on the io scheduler. The history write and the
                // launch happen on the main thread, and errors are only logged.
                Observable.fromCallable {
                    // Only URLs that contain "google.com" are reported to trackSearch.
                    if (url.contains("google.com")) {
                        Utils.trackSearch(query, location, openSource)
                    }

                    Uri.parse(url)
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ uri -> addItemToHistory(query, uri.toString()); search(uri, openSource, location) }, { error -> Timber.e(error) })
            }
        })
    }

    fun search(uri: Uri, openSource: String?, location: String?) {
        Timber.d("SEARCH TRIGGERED")
        val searchIntent = Intent(Intent.ACTION_VIEW)
        searchIntent.data = uri
        if (searchIntent.`package` == null) {
            // Opens BrowserActivity in a new task that replaces any existing one. The source extra
            // is added only when openSource is non-null.
            val intent = Intent(activity, BrowserActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (openSource != null) {
                intent.putExtra("source", openSource)
            }
            intent.putExtra("location", location)
            intent.data = uri
            activity.startActivity(intent)
            // After the launch, the field is cleared and loses focus.
            editText.setText("")
            editText.clearFocus()
        } else {
            activity.startActivity(searchIntent)
            editText.setText("")
            editText.clearFocus()
        }
    }

    private fun setTextChangeListener(autoCompleteTextView: AutoCompleteTextView) {
        autoCompleteTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // When the field becomes empty, the adapter is told to report buzz-word
                // impressions again on the next suggestions.
                if (autoCompleteTextView.text.toString().isEmpty()) {
                    mSearchAdapter.setShouldCallBuzzImpressions(true)
                }
            }
        })
    }

    @SuppressLint("HardwareIds")
    private fun setDropDownItemClickListener(autoCompleteTextView: AutoCompleteTextView) {
        // Each suggestion type is handled in its own way: history entries, buzz-word ads and app
        // items. Any other type does nothing on click.
        autoCompleteTextView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val suggestion = mSearchAdapter.getItem(i)
            if (suggestion is HistoryItem) {
                try {
                    val url = suggestion.getUrl()
                    // A history entry whose URL starts with "Search for" is searched again by its
                    // title. Any other entry is opened directly as its stored URL.
                    if (url.startsWith("Search for")) {
                        val title = suggestion.getTitle()
                        searchQuery(title, "history_item_" + suggestion.getTitle(), openSource.location + "_qsb_suggestion")
                    } else {
                        search(Uri.parse(url), "history_item_url", openSource.location + "_qsb_suggestion")
                    }

                    (activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(autoCompleteTextView.windowToken, 0)
                } catch (e: NullPointerException) {
                    Timber.e("Suggestion Error: NullPointerException on item click")
                }

            } else if (suggestion is BuzzWordAd) {
                // A buzz-word ad without a click URL is ignored. Otherwise the click is reported,
                // the field is cleared and the event is tracked before the URL opens.
                if (!TextUtils.isEmpty(suggestion.clickUrl)) {
                    TrendingKeywordsManager.getInstance().reportClick(suggestion)
                    autoCompleteTextView.setText("")
                    Utils.trackEvent("buzz_word_click", activity.applicationContext, "qsb_suggestion", false)
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    // Adds eventsource=qsb_suggestion to the ad click URL, so "…/c?x=1" opens as
                    // "…/c?x=1&eventsource=qsb_suggestion".
                    browserIntent.data = Uri.parse(suggestion.clickUrl).buildUpon()
                            .appendQueryParameter("eventsource", "qsb_suggestion").build()
                    activity.startActivity(browserIntent)
                }
            } else if (suggestion is AppItem) {

                // The same parameter map, holding the app name, is sent with both the open event
                // and the sponsored event.
                val parameters = hashMapOf("suggested_app" to suggestion.appName)

                Utils.trackEvent("app_suggested_opened", activity, "qsb", parameters, false)

                // Sponsored taps append a new random click id, the advertising id (empty when
                // unavailable) and this package name, joined with "&", on a copy of the stored
                // intent. For example, data "…?a=1" becomes "…?a=1&clickid=<uuid>&aid=<id>&bundle=<package>".
                var intent = suggestion.intent
                if (suggestion.sponsored) {
                    Utils.trackEvent("app_sponsored_tapped", activity, "qsb", parameters, false)
                    val deviceId = LauncherApp.googleAdvertisingId ?: ""
                    val clickId = UUID.randomUUID()
                    val packageName = LauncherApp.application.packageName
                    val url: String = suggestion.intent!!.dataString + "&" + "clickid=" + clickId + "&aid=" + deviceId + "&bundle=" + packageName
                    intent = Intent(intent).setData(Uri.parse(url))
                }

                // A null intent skips the launch, but the field is still cleared.
                if (intent != null) {
                    activity.startActivity(intent)
                }
                editText.setText("")
            }
        }
    }

    private fun startSearch(micButton: ImageButton) {
        // Recognition starts before the listener swap, so the next tap runs onListener. The red
        // tint marks that the mic is listening.
        searchSTT.start()
        micButton.setOnClickListener(onListener)
        micButton.drawable.setTint(Color.RED)
    }

    /**
     * Each notify method keeps the presenter's list and passes only the changed position or range
     * to the adapter.
     */
    override fun notifyAdapterOfChange(position: Int, items: MutableList<FeedItem>) {
        this.items = items
        recyclerAdapter.notifyItemChanged(position)
    }

    override fun notifyAdapterOfNewItem(position: Int, items: MutableList<FeedItem>) {
        this.items = items
        recyclerAdapter.notifyItemInserted(position)
    }

    /**
     * For example, start 10 and size 5 tell the adapter that positions 10 to 14 are new.
     */
    override fun notifyAdapterOfRangeInserted(start: Int, size: Int, items: MutableList<FeedItem>) {
        this.items = items
        recyclerAdapter.notifyItemRangeInserted(start, size)
    }

    override fun notifyAdapterOfRemovedItem(position: Int, items: MutableList<FeedItem>) {
        this.items = items
        recyclerAdapter.notifyItemRemoved(position)
    }

    override fun onDestroyView() {
        // The recognizer is released before the view is torn down, so no more callbacks reach the
        // micButton or editText of this view.
        searchSTT.destroy()
        super.onDestroyView()
    }
}
