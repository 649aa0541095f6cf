/*
 * Shows a Gmail inbox as a swipe-in launcher screen: account setup, a label picker, a paged mail
 * list with pull-to-refresh, sponsored ads, and a link to a background polling service. When the
 * view is attached, initializeInbox checks in turn for Play Services, a chosen account, account
 * permission and network before it asks the inbox presenter for labels. A labels result selects
 * currentLabel and reloads mail from offset 0. The first mail result then triggers one ad request.
 * Results from launched activities come back through handleActivityResult and reach the account
 * presenter, which calls back into onAccountPicked, onAccountAuthorized or
 * onPlayServicesAvailable; each of these re-runs initializeInbox. The ad manager and the last
 * shown ad live in the companion, so every instance shares them.
 */
package com.veldaren.rocketl.customcontent.email

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.myhomescreen.theme.R
import com.paginate.Paginate
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.AdmobInterstitialManager
import com.veldaren.rocketl.ads.AdpAdManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.customcontent.RightSwipeContentView
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract
import com.veldaren.rocketl.customcontent.email.base.InboxContract
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity
import com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity
import com.veldaren.rocketl.customcontent.email.inbox.DaggerInboxComponent
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl
import com.veldaren.rocketl.customcontent.email.inbox.InboxComponent
import com.veldaren.rocketl.di.AdModule
import com.veldaren.rocketl.util.Utils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class InboxCustomContentView(context: Context) : RightSwipeContentView(context), SwipeRefreshLayout.OnRefreshListener, Paginate.Callbacks, AdManager.AdCallback, InboxPollingService.Callbacks, GMailAccountContract.GMailAccountView, InboxContract.InboxView {

  companion object {
    private val TAG = InboxCustomContentView::class.java.simpleName

    /**
     * Holds the last ad delivered to onAdFetched; only this class can set it, and the adapter is
     * refreshed after every change.
     */
    var adUnitDisplayed: AdUnit? = null
        private set

    var adManager: AdpAdManager? = null
        private set

    init {
      // Runs once per process when the companion is first used, so a single AdpAdManager serves
      // every instance of this view.
      adManager = AdpAdManager(LauncherApp.application, Placement.UNIQUE_CONTENT)
    }

    /**
     * Builds a fresh launcher intent on each access; the action and the "event" extra let the
     * launcher tell an inbox-notification tap apart from a normal start.
     */
    private val startIntent: Intent
      get() = Intent(LauncherApp.application, MainLauncher::class.java)
          .putExtra("event", "inbox_notification_tapped")
          .setAction("com.myhomescreen.theme.action.VIEW_INBOX")

    /**
     * Request code 114 with FLAG_UPDATE_CURRENT means repeated accesses return the same
     * PendingIntent, with its extras replaced by the latest startIntent.
     */
    val pendingIntent: PendingIntent
      get() = PendingIntent.getActivity(LauncherApp.application, 114, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)
  }


  var recyclerView: RecyclerView? = null
  var notStartedView: FrameLayout? = null
  var noContentView: FrameLayout? = null
  var labelsSpinner: Spinner? = null
  var labelsAdapter: ArrayAdapter<Any>? = null

  internal var adapter: MailAdapter? = null
  internal var mProgress: View? = null

  internal var isFirstImpression: Boolean = false

  private lateinit var admobInterstitialManager: AdmobInterstitialManager

  // refreshLayout is the pull down to refresh feature
  private var refreshLayout: SwipeRefreshLayout? = null

  // toolbar with user's email address
  private var userToolbar: Toolbar? = null

  // presenters for our mvp
  var mInboxPresenter: InboxContract.InboxPresenter? = null
  internal var mGmailAccountPresenter: GMailAccountContract.GMailAccountPresenter? = null

  // internal flag for the first time emails load
  internal var firstEmailLoad: Boolean = false

  /**
   * Labels from the most recent onFetchLabelsSuccess, in the same order as the spinner entries, so
   * a spinner position indexes straight into this list.
   */
  private var labels: List<RealmLabel> = emptyList()
  /**
   * Id of the label whose mail is shown; starts as "INBOX" and is returned to the presenter
   * through getSelectedLabel.
   */
  private var currentLabel = "INBOX"
  private var pollingService: InboxPollingService? = null

  /**
   * The bind at attach time passes flags 0, so this connection only fires while the polling
   * service is already running; it never creates the service.
   */
  private val pollingConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      // A binder of any other type leaves pollingService null, so no callbacks get registered.
      pollingService = (service as? InboxPollingService.InboxPollingBinder)?.service
      pollingService?.callbacks = this@InboxCustomContentView
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      pollingService = null
    }
  }

  init {
    View.inflate(context, R.layout.layout_inbox_view, this)
    userToolbar = findViewById(R.id.inbox_toolbar)
    userToolbar?.inflateMenu(R.menu.inbox_menu)
    userToolbar?.setOnMenuItemClickListener {
      context.startActivity(EmailComposerActivity.getReplyIntent(null))
      true
    }
    labelsSpinner = findViewById(R.id.inbox_labels_spinner)
    refreshLayout = findViewById(R.id.inbox_refresh_layout)
    recyclerView = findViewById(R.id.inbox_recycler_view)
    notStartedView = findViewById(R.id.inbox_not_started_view)
    noContentView = findViewById(R.id.inbox_no_content_view)
    mProgress = findViewById(R.id.inbox_progress)
    findViewById<View>(R.id.inbox_start_button).setOnClickListener { chooseAccount(false) }

    // Reads the stored account name under the same "accountName" key that onAccountPicked writes.
    mGmailAccountPresenter = GMailAccountPresenterImpl(this, preferences?.getString("accountName", null))
    // This has to run before getAdapter, which throws a NullPointerException if mInboxPresenter is
    // still null.
    getComponent().inject(this)
    recyclerView?.layoutManager = LinearLayoutManager(context)
    recyclerView?.adapter = getAdapter()
    // Paginate calls back into onLoadMore, isLoading and hasLoadedAllItems on this view as the
    // list scrolls toward its end.
    Paginate.with(recyclerView, this).build()
    refreshLayout?.setOnRefreshListener(this)

    labelsAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item)
    labelsAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    labelsSpinner?.adapter = labelsAdapter
    labelsSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val labelId = labels.getOrNull(position)?.`realmGet$id`()
        // Skipping the current id stops the programmatic setSelection in onFetchLabelsSuccess from
        // starting a second reload for the label it just chose.
        if (labelId != null && labelId != currentLabel) {
          currentLabel = labelId
          fetchMailsFromTop()
        }
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    firstEmailLoad = true
    isFirstImpression = true
  }

  override fun getSelectedLabel(): String {
    return currentLabel
  }

  override fun onFetchLabelsSuccess(labels: List<RealmLabel>) {
    this.labels = labels
    labelsAdapter?.clear()
    labelsAdapter?.addAll(labels.map { it.`realmGet$name`() })
    // indexOfFirst returns -1 when the current label is missing, and max clamps that to 0. With
    // labels [INBOX, SENT] and currentLabel "SENT" the index is 1; with currentLabel "DRAFTS" it
    // becomes 0 and the first label takes over.
    val index = Math.max(0, labels.indexOfFirst { it.`realmGet$id`() == currentLabel })
    // On an empty list getOrNull returns null, so currentLabel keeps its old value.
    labels.getOrNull(index)?.let { currentLabel = it.`realmGet$id`() }
    labelsSpinner?.setSelection(index)
    fetchMailsFromTop()
  }

  override fun onFetchMailsSuccess(offset: Int) {
    mProgress?.visibility = View.GONE
    noContentView?.visibility = if (mInboxPresenter?.getMails()?.isEmpty() == true) View.VISIBLE else View.GONE
    adapter?.notifyDataSetChanged()
    // Only the first successful load after construction asks for ads; later ad requests come from
    // pull-to-refresh or onContentShown.
    if (firstEmailLoad) {
      firstEmailLoad = false
      adManager?.getAd(this)
    }
  }

  override fun onFetchError(throwable: Throwable) {
    mProgress?.visibility = View.GONE
    // An auth error the user can resolve opens the consent screen under request code 1001. Its
    // result passes through handleActivityResult to the account presenter. Any other error only
    // hides the progress view.
    if (throwable is UserRecoverableAuthIOException && context is Activity) {
      (context as Activity).startActivityForResult(throwable.intent, 1001)
    }
  }

  private fun startPolling() {
    // Starts the foreground polling service only when the experiment flag is on and the service is
    // not already polling, so repeated initializeInbox calls don't start it twice.
    if (LauncherAppState.getInstance().experimentManager.isInboxPollingEnabled && !InboxPollingService.isPolling(context)) {
      ContextCompat.startForegroundService(context, InboxPollingService.getIntent())
    }
  }

  /**
   * Builds a new Dagger component on every call, wired to the application component and to an ad
   * module for this placement.
   */
  fun getComponent(): InboxComponent {
    return DaggerInboxComponent.builder()
        .appComponent((context.applicationContext as LauncherApp).appComponent)
        .adModule(AdModule(Placement.UNIQUE_CONTENT))
        .build()
  }

  private val isDeviceOnline: Boolean
    get() {
      val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val networkInfo = connMgr.activeNetworkInfo
      // activeNetworkInfo is null when no network is active, which counts as offline.
      return networkInfo != null && networkInfo.isConnected
    }

  /**
   * Check that Google Play services APK is installed and up to date.
   * @return true if Google Play Services is available and up to
   * date on this device; false otherwise.
   */
  private val isGooglePlayServicesAvailable: Boolean
    get() {
      val apiAvailability = GoogleApiAvailability.getInstance()
      val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context)
      return connectionStatusCode == ConnectionResult.SUCCESS
    }


  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (mInboxPresenter != null) {
      mInboxPresenter!!.attachView(this)
    }

    initializeInbox()
    // Binding through the application context matches the unbindService call in
    // onDetachedFromWindow, which must use the same context.
    context.applicationContext.bindService(InboxPollingService.getIntent(), pollingConnection, 0)
    // The interstitial manager only exists from here on; a mail click before the first attach
    // would hit the uninitialized lateinit.
    admobInterstitialManager = AdmobInterstitialManager(context, Placement.UNIQUE_CONTENT)
  }

  override fun onRefresh() {
    Utils.trackEvent("request_ad_set", context, "ptr", false)
    adManager?.getAd(this)
    if (refreshLayout != null) {
      // The pull spinner is cleared at once; loading progress is shown by mProgress in
      // fetchMailsFromTop instead.
      refreshLayout!!.isRefreshing = false
    }
    Timber.d("initializeInbox: onActivityResult:Ptr")
    fetchMailsFromTop()
  }

  override fun onAdFetched(ad: AdUnit) {
    adUnitDisplayed = ad
    adapter?.notifyDataSetChanged()

    // refresh view, put ad on the screen
    // refresh adapter, to show new view..
  }

  override fun onAdError(t: Throwable) {

  }

  override fun onContentShown(fromResume: Boolean): Boolean {
    // request an ad set only when emails are not on their first load
    if (!firstEmailLoad && fromResume) {
      Utils.trackEvent("request_ad_set", context, "content_shown", false)
      adManager?.getAd(this)
    }
    Utils.trackEvent("app_impression", context, "email_widget", false)
    return super.onContentShown(fromResume)
  }

  override fun onContentHidden(): Boolean {
    return super.onContentHidden()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    super.onTouchEvent(event)
    // Returning false leaves the touch unconsumed, so the event can reach other handlers.
    return false
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when(ev.action) {
      MotionEvent.ACTION_UP -> {
        // When a gesture ends, the parent may intercept touches again; this view itself never
        // intercepts, so its children receive every event.
        parent.requestDisallowInterceptTouchEvent(false)
      }
    }
    return false
  }


  override fun getCustomScreenId(): Long {
    return -301
  }

  /**
   * Every invalidate() re-runs the whole inbox setup, which may fetch labels again, and redraws the
   * view. The abstract base hides View.invalidate(), so the whole area is invalidated instead.
   */
  override fun invalidate() {
    Timber.d("initializeInbox: invalidate")
    initializeInbox()
    invalidate(0, 0, width, height)
  }

  override fun getType(): String {
    return "email"
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (mInboxPresenter != null) {
      mInboxPresenter!!.detachView(this)
    }
    // Clearing the callbacks before unbinding keeps the service from calling into a detached view.
    pollingService?.callbacks = null
    context.applicationContext.unbindService(pollingConnection)

    adManager?.destroy()
  }


  private fun getAdapter(): MailAdapter? {
    if (adapter == null) {
      // Created lazily, once, and bound to the inbox presenter, which must already be set.
      adapter = MailAdapter(mInboxPresenter ?: throw NullPointerException())
      adapter?.setSponsoredClickListener(object : MailAdapter.SponsoredClickEvent {

      })
      adapter?.setMailClickListener(object : MailAdapter.MailClickEvent {

        override fun onMailClicked(message: Mail) {
          Utils.trackEvent("email_message_tapped", context)
          admobInterstitialManager.show()
          // Request code 115 brings the result back to handleActivityResult, which reloads the
          // list from the top.
          val intent = EmailDetailActivity.getIntent(context, message)
          (context as MainLauncher).startActivityForResult(intent, 115)
        }
      })
    }
    return adapter
  }

  /**
   * EasyPermissions calls this method again after the GET_ACCOUNTS request with code 1003 (sent by
   * doRequestAccountPermission) is granted.
   */
  @AfterPermissionGranted(1003)
  fun chooseAccount(skipCheck: Boolean) {
    mGmailAccountPresenter?.chooseAccount(skipCheck)
  }

  override fun hasAccountPermissions(): Boolean {
    return EasyPermissions.hasPermissions(
        context, Manifest.permission.GET_ACCOUNTS)
  }

  override fun doShowAccountChooser() {
    if (context is Activity) {
      // The chooser result arrives under request code 1000 and goes to the account presenter,
      // which can read the picked name through getAccountRequestResult.
      val accountChooserIntent = mGmailAccountPresenter?.getCredentials()?.newChooseAccountIntent()
      (context as Activity).startActivityForResult(
          accountChooserIntent, 1000)
    }
  }

  override fun doRequestAccountPermission() {
    ActivityCompat.requestPermissions(context as MainLauncher, arrayOf(Manifest.permission.GET_ACCOUNTS), 1003)
  }


  override fun getCredentials(): GoogleAccountCredential? {
    return mGmailAccountPresenter?.getCredentials()
  }

  private var activityResultIntent: Intent? = null

  override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Every result intent is kept, whatever the request code, because getAccountRequestResult
    // reads the account name from the latest one.
    activityResultIntent = data
    when (requestCode) {
      115 -> {
        fetchMailsFromTop()
        return true
      }
      else -> return mGmailAccountPresenter?.onActivityResult(requestCode, resultCode) ?: false
    }

  }

  override fun getAccountRequestResult(): String? {
    // Null when no result has arrived yet or the intent carries no account name.
    return activityResultIntent?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
  }


  /**
   * Attempt to resolve a missing, out-of-date, invalid or disabled Google
   * Play Services installation via a user dialog, if possible.
   */
  private fun acquireGooglePlayServices() {
    val apiAvailability = GoogleApiAvailability.getInstance()
    val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context?.applicationContext)
    // Errors the user cannot resolve show nothing, so the inbox stays in its current state.
    if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode)
    }
  }

  /**
   * Display an error dialog showing that Google Play Services is missing
   * or out of date.
   * @param connectionStatusCode code describing the presence (or lack of)
   * Google Play Services on this device.
   */
  internal fun showGooglePlayServicesAvailabilityErrorDialog(
      connectionStatusCode: Int) {
    val apiAvailability = GoogleApiAvailability.getInstance()
    // The Play Services dialog needs an Activity; from any other context this does nothing.
    if (context is Activity) {
      val dialog = apiAvailability.getErrorDialog(
          context as Activity?,
          connectionStatusCode,
          1002)
      dialog.show()
    }
  }

  /**
   * Tried in order: Play Services, then a selected account, then network. Without a selected
   * account, missing GET_ACCOUNTS permission shows the start screen, a stored name is restored and
   * loaded, and no stored name opens the chooser. With an account and no network, nothing is
   * fetched.
   */
  private fun initializeInbox() {
    if (!isGooglePlayServicesAvailable) {
      acquireGooglePlayServices()
    } else if (mGmailAccountPresenter?.getCredentials()?.selectedAccountName == null) {
      if (!EasyPermissions.hasPermissions(
              context, Manifest.permission.GET_ACCOUNTS)) {
        notStartedView?.visibility = View.VISIBLE
      } else {
        // check to see if we have already loaded shared pref
        val accountName = preferences?.getString("accountName", null)
        if (accountName == null) {
          chooseAccount(false)
        } else {
          mGmailAccountPresenter?.setAccountName(accountName)
          notStartedView?.visibility = View.GONE
          userToolbar?.title = accountName
          mInboxPresenter?.fetchLabels()
          startPolling()
        }
      }
    } else if (!isDeviceOnline) {
      notStartedView?.visibility = View.GONE
      Timber.d("No network connection available.")
    } else {
      notStartedView?.visibility = View.GONE
      userToolbar?.title = mGmailAccountPresenter?.getCredentials()?.selectedAccountName
      mInboxPresenter?.fetchLabels()
      startPolling()
    }
  }


  private val preferences: SharedPreferences?
    get() = PreferenceManager.getDefaultSharedPreferences(context)

  /**
   * Offset 0 reloads the selected label from its first message.
   */
  private fun fetchMailsFromTop() {
    mInboxPresenter?.fetchMails(0)
    // The progress view shows only while a load is running and no mail is cached, so a refresh
    // over an existing list keeps the list visible.
    mProgress?.visibility = if (isLoading && mInboxPresenter?.getMails().isNullOrEmpty()) View.VISIBLE else View.GONE
  }

  override fun onLoadMore() {
    if (isAttachedToWindow) {
      // The next page starts at the current list size: with 20 mails loaded, this requests offset
      // 20. Calls are ignored while the view is detached.
      mInboxPresenter?.getMails()?.size?.let {
        mInboxPresenter?.fetchMails(it)
      }
    }
  }

  override fun isLoading(): Boolean {
    return mInboxPresenter?.isLoadingMails ?: false
  }

  override fun hasLoadedAllItems(): Boolean {
    // Without a presenter this reports the end as reached, so Paginate does not ask for more.
    return mInboxPresenter?.isInboxEndReached ?: true
  }

  // ---> INBOX POLLING METHODS
  override fun onRefresh(newMessages: Int) {
    // Each poll result re-runs the whole setup, which fetches labels and then mail again.
    initializeInbox()
  }

  // ---> GMAIL SHARED PREF METHODS
  private fun initNotifListenerService() {
    try {
      val experimentManager = LauncherAppState.getInstance().experimentManager
      if (experimentManager.isNotificationListenerEnabled) {
        // If the enabled-listener list cannot be obtained, no prompt is shown.
        val enabledListenerPackages = context?.applicationContext?.let { NotificationManagerCompat.getEnabledListenerPackages(it) }
        if (enabledListenerPackages != null && !enabledListenerPackages.contains(context?.packageName)) {
          Toast.makeText(context?.applicationContext, "Please allow " + context?.getString(R.string.app_name) + " notification access.", Toast.LENGTH_LONG).show()

          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            context?.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

          } else {
            context?.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onAccountPicked(accountName: String) {
    val settings = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application)
    val editor = settings.edit()
    editor.putString("accountName", accountName)
    // apply writes asynchronously; initializeInbox below does not wait for the stored value,
    // because the presenter is expected to hold the picked name by then.
    editor.apply()

    Utils.trackEvent("email_account_changed", LauncherApp.application)

    initializeInbox()
    initNotifListenerService()
  }

  override fun onAccountPermissionGranted() {
    mGmailAccountPresenter?.onAccountPermissionGranted()
  }

  override fun onPlayServicesAvailable() {
    // Called once the Play Services problem is resolved, so the setup chain restarts from its
    // first check.
    initializeInbox()
  }

  override fun onAccountAuthorized() {
    Utils.trackEvent("email_account_added", LauncherApp.application)
    Timber.d("initializeInbox: onActivityResult:RequestAuth")
    initializeInbox()
  }


}
