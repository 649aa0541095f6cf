/*
 * Shows one SMS conversation, or a new-conversation screen when the intent carries no thread, and
 * keeps the message list in step with sending. The injected presenter holds the current thread and
 * its message list; the activity's adapter draws that list, and presenter callbacks such as
 * onMessagesLoaded, onThreadFound and onThreadNotFound update the views. When sending, onSendClick
 * supplies the recipients, onSending puts the pending messages at the top of the list, and the
 * sent broadcast reloads the first page. The presenter must be injected and attached before any
 * loading. The service binding and receiver set up in onCreate are released in onDestroy.
 */
package com.veldaren.rocketl.customcontent.sms.thread

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.common.collect.ImmutableList
import com.google.firebase.perf.metrics.AppStartTrace
import com.myhomescreen.theme.R
import com.paginate.Paginate
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient
import com.veldaren.rocketl.customcontent.sms.SMSMessage
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.SMSRecipientFragment
import com.veldaren.rocketl.customcontent.sms.SMSThread
import com.veldaren.rocketl.customcontent.sms.ThreadAdapter
import com.veldaren.rocketl.customcontent.sms.thread.di.DaggerSMSThreadComponent
import kotlinx.android.synthetic.main.activity_sms_thread.*

import java.util.Locale
import javax.inject.Inject

class SMSThreadActivity : AppCompatActivity(), SMSPollingService.Callback, SMSRecipientFragment.OnSMSRecipientListener, SMSReplyFragment.OnSMSReplyFragmentActionListener, SMSThreadContract.View {

    /**
     * Built with the activity because, as an inner class, it reaches the presenter, adapter and
     * views; it is registered in onCreate and unregistered in onDestroy.
     */
    private var sentReceiver: SMSSentReceiver? = SMSSentReceiver()
    private var smsPollingService: SMSPollingService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Holds the last batch passed to onSending; the delayed lookup after a successful first send
     * reads it when it runs, not when it is posted.
     */
    private var sentMessages: List<SMSMessage> ? =  null

    /**
     * Dagger fills this through the setter; it stays nullable, so every call on it uses a safe
     * call and does nothing if injection never ran.
     */
    @set:Inject
    var presenter: SMSThreadContract.Presenter? = null

    var adapter: ThreadAdapter? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Each lifecycle step reports its time to the start trace under this class name.
        AppStartTrace.setLauncherActivityOnCreateTime(this.javaClass.getName())
        super.onCreate(savedInstanceState)

        // Injection has to come before attachView and loadFirstPage; otherwise presenter is null
        // and those calls are skipped without any error.
        DaggerSMSThreadComponent.builder()
                .appComponent((LauncherApp.application as LauncherApp).appComponent)
                .build()
                .inject(this)
        presenter?.attachView(this)

        setContentView(R.layout.activity_sms_thread)


        if (intent == null) {
            finish()
            return
        }

        smsThreadToolbar.setNavigationIcon(R.drawable.ic_navigation_back)
        smsThreadToolbar.setNavigationOnClickListener { finish() }

        // With reverse layout, position 0 is drawn at the bottom, so messages inserted at index 0
        // appear as the newest and scrollToPosition(0) shows them.
        smsThreadRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        adapter = ThreadAdapter(this)
        smsThreadRecyclerView.adapter = adapter

        // A null thread means a new conversation with no recipients yet.
        val thread = intent.getParcelableExtra<SMSThread>("thread")
        presenter?.thread = thread
        presenter?.loadFirstPage()


        // The reply fragment is added but its container is hidden; onRecipientsChanged reveals it
        // once a recipient exists. commitAllowingStateLoss does not throw if the state was already
        // saved.
        if (thread == null) {
            var recipientTrans = supportFragmentManager.beginTransaction()
            recipientTrans.replace(R.id.smsThreadRecipient, SMSRecipientFragment(), "recipient_fragment")
            recipientTrans.commitAllowingStateLoss()

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.smsInputLayout, SMSReplyFragment(), "reply_fragment")
            transaction.commitAllowingStateLoss()

            smsInputLayout.visibility = View.GONE
            smsThreadInfoContainer.visibility = View.GONE
            smsThreadToolbar.title = "New Conversation"
            smsThreadToolbar.setTitleTextColor(Color.WHITE)
            smsThreadNameTv.visibility = View.GONE
            smsThreadAddressTv.visibility = View.GONE
            smsThreadNoRecipientsEmptyState.visibility = View.VISIBLE
        } else {
            // An existing thread gets no recipient fragment, so onSendClick falls back to the
            // thread's address.
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = SMSReplyFragment()
            transaction.replace(R.id.smsInputLayout, fragment, "reply_fragment")
            transaction.commitAllowingStateLoss()
            setOpenedMessage()
        }
        bindToService()
        // Once, as onDestroy unregisters it once.
        registerReceiver(sentReceiver, IntentFilter(ACTION_SMS_SENT))
    }

    internal fun bindToService() {
        // Only a SMSPollingBinder yields the service, which then gets this activity as its
        // callback. The empty disconnect handler leaves the old service reference in place.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                if (service is SMSPollingService.SMSPollingBinder) {
                    smsPollingService = service.service
                    smsPollingService?.registerCallback(this@SMSThreadActivity)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {

            }
        }

        val bindIntent = Intent(this, SMSPollingService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // The callback is removed before unbinding so the service stops calling into an activity
        // that is being destroyed.
        smsPollingService?.unregisterCallback(this)
        serviceConnection?.let { unbindService(it) }

        sentReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun setOpenedMessage() {
        // Does nothing when no thread is set; it is called from onCreate and again from
        // onThreadFound.
        val opened = presenter?.thread ?: return
        val address = opened.address ?: ""


        smsInputLayout.visibility = View.VISIBLE
        smsThreadRecipient.visibility = View.GONE

        val contactName: String? = opened.contactName
        // The number is formatted for the device's country; a blank address is kept as it is.
        val formattedNumber = if (!TextUtils.isEmpty(address)) {
            val country = Locale.getDefault().country
            PhoneNumberUtils.formatNumber(address, country)
        } else {
            address
        }
        val displayName = contactName ?: formattedNumber
        smsThreadInfoContainer.visibility = View.VISIBLE
        smsThreadToolbar.title = ""
        smsThreadNameTv.visibility = View.VISIBLE
        smsThreadAddressTv.visibility = View.VISIBLE
        smsThreadNoRecipientsEmptyState.visibility = View.GONE

        smsThreadNameTv.text = displayName
        // The address line is shown only when the name fills the top line, so a bare number is not
        // shown twice.
        if (contactName != null) smsThreadAddressTv.text = formattedNumber
        else smsThreadAddressTv.visibility = View.GONE
        val generator = ColorGenerator.MATERIAL
        // Colour is keyed on the name, or the address if there is no name, so the same contact
        // always gets the same avatar colour. The letter is the upper-cased first character, for
        // example "ann" gives "A".
        val drawableName = contactName ?: address
        val drawable = TextDrawable.builder()
                .beginConfig().withBorder(0).endConfig()
                .round().build(contactName?.substring(0, 1)?.toUpperCase() ?: address.take(1), generator.getColor(drawableName))
        // If the photo URI is null, or the load fails, Glide shows the letter avatar instead; both
        // cases are cropped to a circle.
        Glide
                .with(this)
                .load(opened.contactPhotoUri)
                .apply(RequestOptions()
                        .error(drawable)
                        .fallback(drawable)
                        .centerCrop()
                        .transform(CircleCrop()))
                .into(smsThreadIv)

        // Because the layout is reversed, the list end that triggers loading holds the oldest
        // messages; loadMore fires within five items of it. If presenter is null, isLoading
        // returns true, so no load starts. Each call to setOpenedMessage builds a new paginator on
        // the same list.
        Paginate.with(smsThreadRecyclerView, object : Paginate.Callbacks {
            override fun onLoadMore() {
                presenter?.loadMore()
            }

            override fun isLoading(): Boolean {
                return presenter?.isLoadingMessages() ?: true
            }

            override fun hasLoadedAllItems(): Boolean {
                return presenter?.hasLoadedAllItems() ?: true
            }
        })
                .setLoadingTriggerThreshold(5)
                .addLoadingListItem(true)
                .build()
    }

    /**
     * A non-empty list from the recipient fragment wins. Otherwise an open thread's address
     * becomes the single recipient. With neither, a toast is shown and null is returned.
     */
    override fun onSendClick(): List<Recipient>? {
        var recipients: List<Recipient>? = null

        val fragment = supportFragmentManager.findFragmentByTag("recipient_fragment")
        if (fragment is SMSRecipientFragment) {
            recipients = fragment.recipients
            if (recipients != null && !recipients.isEmpty()) {
                return recipients
            }
        }

        if (presenter?.thread != null) {
            recipients = ImmutableList.of(Recipient(presenter?.thread?.address))
        } else {
            Toast.makeText(applicationContext, "You must enter at least 1 recipient", Toast.LENGTH_SHORT).show()
            recipients = null
        }

        return recipients
    }

    /**
     * Chooses what to do by the result code that the sender set on the SMS_SENT broadcast.
     */
    inner class SMSSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    if (presenter?.thread == null) {
                        // New conversation: look up the thread of the sent message after a short delay
                        val handler = Handler()
                        // Waits 2000 ms before running; the lookup uses only the first pending
                        // message's body and address.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                val messages = sentMessages ?: return
                                if (!messages.isEmpty()) {
                                    val firstMessage = messages.firstOrNull()
                                    presenter?.getThreadFromBody(firstMessage?.msg, firstMessage?.address)
                                }
                            }
                        }, 2000)
                    }
                }
                else -> {
                    Toast.makeText(context, "Your message couldn't be sent", Toast.LENGTH_SHORT).show()
                    // On failure in a new conversation, the pending messages are dropped from both
                    // sentMessages and the presenter's list, and the view scrolls back to the
                    // newest position.
                    if (presenter?.thread == null) {
                        sentMessages = ArrayList()
                        presenter?.messages?.clear()
                        adapter?.notifyDataSetChanged()
                        smsThreadRecyclerView.scrollToPosition(0)
                    }
                }
            }
            // Runs for every result, success or failure, whether or not a thread is open.
            presenter?.loadFirstPage()
        }

    }

    /**
     * The new messages take positions 0 to size-1 at the bottom of the reversed list. For example,
     * three messages take positions 0 to 2 and every older row shifts up by three.
     */
    override fun onSending(sent: List<SMSMessage>) {
        sentMessages = sent
        presenter?.messages?.addAll(0, sent)
        adapter?.notifyItemRangeInserted(0, sent.size)
        smsThreadRecyclerView.scrollToPosition(0)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this.javaClass.getName())
        super.onResume()
        // The view is attached only while in the foreground. onCreate also attaches it, so the
        // first resume attaches a second time before any detach.
        presenter?.attachView(this)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this.javaClass.getName())
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        presenter?.detachView()
    }

    /**
     * The input row is set to INVISIBLE, not GONE, while there are no recipients, so its space is
     * kept. Nothing changes if the reply fragment has not been added.
     */
    override fun onRecipientsChanged(recipients: List<Recipient>?) {
        val hasRecipient = recipients != null && recipients.isNotEmpty()

        val replyFragment = supportFragmentManager.findFragmentByTag("reply_fragment")
        if (replyFragment != null) {
            smsInputLayout.visibility = View.VISIBLE
            smsThreadNoRecipientsEmptyState.visibility = if (hasRecipient) View.GONE else View.VISIBLE
            smsInputLayout.visibility = if (!hasRecipient) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onMessagesLoaded() {
        adapter?.notifyDataSetChanged()
    }

    override fun onMessagesError(e: Throwable) {}

    /**
     * Turns the new-conversation screen into an opened thread, which also sets up paging.
     */
    override fun onThreadFound(thread: SMSThread) {
        presenter?.thread = thread
        setOpenedMessage()
    }

    override fun onThreadNotFound() {
        finish()
    }

    companion object {

        private val TAG = "SMSThreadActivity"
        /**
         * SMSSentReceiver listens for this action; only broadcasts sent with this exact string
         * reach it.
         */
        var ACTION_SMS_SENT = "com.myhomescreen.theme.action.SMS_SENT"
            private set
    }

}
