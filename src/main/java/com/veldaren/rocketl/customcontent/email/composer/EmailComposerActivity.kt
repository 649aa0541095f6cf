/*
 * Hosts a screen for writing and sending a Gmail message, optionally as a reply to a mail whose id
 * comes in the launching intent. The activity is the composer view: an injected presenter reads
 * recipients, subject, body, attachments and credentials from its getters when sending, then
 * reports through the success and error callbacks, which restore the buttons or close the screen.
 * A separate account presenter handles picking and authorizing the Google account. Every activity
 * result except file selection is forwarded to it, after the result intent is stored for
 * getAccountRequestResult. Device contacts fill the three recipient fields once contact permission
 * is granted, and picked files become attachments capped by size.
 */
package com.veldaren.rocketl.customcontent.email.composer

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.gmail.model.Message
import com.google.firebase.perf.metrics.AppStartTrace
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.customcontent.email.Attachment
import com.veldaren.rocketl.customcontent.email.Mail
import com.veldaren.rocketl.customcontent.email.base.ComposerContract
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView
import com.veldaren.rocketl.customcontent.email.composer.contacts.EmailContactsController
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl
import com.veldaren.rocketl.util.FileUtils
import com.veldaren.rocketl.util.PathUtil
import com.veldaren.rocketl.util.Utils

import java.io.File
import java.net.URISyntaxException

import javax.inject.Inject

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class EmailComposerActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, ComposerContract.ComposerView,
        GMailAccountContract.GMailAccountView {

    /**
     * Set by the Dagger component built in onCreate through the injected setter, so it stays null
     * until inject(this) returns.
     */
    var mEmailComposerPresenter: ComposerContract.ComposerPresenter? = null
        @Inject set

    private var fromTextView: TextView? = null
    private var subjectEditText: EditText? = null
    private var bodyEditText: EditText? = null
    private var attachmentView: AttachmentView? = null
    private var sendButton: ImageButton? = null
    private var attachButton: ImageButton? = null
    /**
     * Hidden while a send is running and shown again, always together with hiding progressBar,
     * when the send ends or authorization is refused.
     */
    internal var buttonsLayout: View? = null
    private var progressBar: ProgressBar? = null
    /**
     * Intent from the latest onActivityResult, kept so getAccountRequestResult can read the chosen
     * account name from it.
     */
    private var activityResultIntent: Intent? = null
    private var ccBccButton: ImageButton? = null

    /**
     * Created in initializeAccount from the saved account name; it provides the credentials used
     * for sending and gets every non-file activity result.
     */
    private var mAccountDelegate: GMailAccountContract.GMailAccountPresenter? = null

    internal var toContactTextView: ContactsAutoCompleteTextView? = null

    internal var ccContactTextView: ContactsAutoCompleteTextView? = null

    internal var bccContactTextView: ContactsAutoCompleteTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity")
        super.onCreate(savedInstanceState)
        // Injection must come before attachView and fetchReferencedMail below, because both go
        // through the injected presenter.
        DaggerEmailComposerComponent.builder()
                .appComponent((application as LauncherApp).appComponent)
                .build()
                .inject(this)

        mEmailComposerPresenter?.attachView(this)
        // Without a mail id extra, as when getReplyIntent had no mail, getStringExtra gives null
        // and that null is passed on. Any fetched mail is applied later through
        // onFetchReferencedMailSuccess.
        intent?.let {
            val referencedId = it.getStringExtra(EXTRA_MAIL_ID)
            mEmailComposerPresenter?.fetchReferencedMail(referencedId)
        }


        this.setContentView(R.layout.activity_email_composer)


        attachmentView = findViewById(R.id.composer_attachment_view)
        toContactTextView = findViewById(R.id.componser_contact_actv)
        ccContactTextView = findViewById(R.id.componser_cc_contact_actv)
        bccContactTextView = findViewById(R.id.componser_bcc_contact_actv)
        fromTextView = findViewById(R.id.componser_email_from_tv)
        subjectEditText = findViewById(R.id.componser_email_subject_et)
        bodyEditText = findViewById(R.id.componser_email_body_et)
        progressBar = findViewById(R.id.composer_progress_bar)

        val mainToolbar = findViewById<Toolbar>(R.id.composer_toolbar)
        mainToolbar.setNavigationOnClickListener {
            finish()
        }

        // The CC and BCC rows are revealed only by this button, which then hides itself, so they
        // cannot be collapsed again in this screen.
        ccBccButton = findViewById<ImageButton>(R.id.composer_ccbcc_button)?.apply {
            setOnClickListener { view ->
                Utils.trackEvent("inbox_composer_ccbcc_clicked", this@EmailComposerActivity)
                this@EmailComposerActivity.findViewById<View>(R.id.composer_cc_rv).visibility = View.VISIBLE
                this@EmailComposerActivity.findViewById<View>(R.id.composer_bcc_rv).visibility = View.VISIBLE
                view.visibility = View.GONE
            }
        }

        buttonsLayout = findViewById(R.id.toolbar_buttons_ll)
        sendButton = findViewById(R.id.composer_send_button)
        sendButton?.setOnClickListener { view ->
            Utils.trackEvent("inbox_composer_send_clicked", this@EmailComposerActivity)
            // Send stays disabled until onSendMailSuccess, the non-auth branch of onSendMailError
            // or a refused authorization turns it back on, so a second tap can't start another send.
            view.isEnabled = false
            sendMessage()
        }
        attachButton = findViewById(R.id.composer_attach_btn)
        attachButton?.setOnClickListener { showFileChooser() }
        // With the permission already held, the fields are filled now. Otherwise they are filled
        // only when onRequestPermissionsResult reports a grant.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS))
            initializeContacts()
        else
            requestContactPerm()
        initializeAccount()
        Utils.trackEvent("inbox_composer_shown", this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaches again when the window attaches, matching the detach in onDetachedFromWindow, so
        // the presenter holds this view only while it is on screen.
        mEmailComposerPresenter?.attachView(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mEmailComposerPresenter?.detachView()
    }

    /**
     * Swaps the toolbar buttons for the progress bar before asking the presenter to send.
     * onAccountAuthorized also calls this to resend once authorization comes back.
     */
    private fun sendMessage() {
        buttonsLayout?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        mEmailComposerPresenter?.sendMail()
    }

    /**
     * Fills all three recipient fields from one list of contacts, so the suggestions are the same
     * for to, CC and BCC.
     */
    private fun initializeContacts(){

        val contactsController = EmailContactsController(this)
        val context = this
        contactsController.getContacts(object : EmailContactsController.Callback{
            override fun onSuccess(recipients: List<Recipient>) {
                toContactTextView?.initialize(context, recipients)
                ccContactTextView?.initialize(context, recipients)
                bccContactTextView?.initialize(context, recipients)
            }

            // When loading fails, the fields still get an empty list, so they are set up but offer
            // no suggestions.
            override fun onError(t: Throwable) {
                t.printStackTrace()
                val recipients = arrayListOf<Recipient>()
                toContactTextView?.initialize(context, recipients)
                ccContactTextView?.initialize(context, recipients)
                bccContactTextView?.initialize(context, recipients)
            }

        })
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity")
        super.onResume()
    }

    /**
     * Prefills a reply. The recipient is the Reply-To header, or the sender when that header is
     * empty.
     */
    internal fun setReferencedMail(mail: Mail) {
        Utils.trackEvent("inbox_composer_message_referenced", this)
        val email = if (TextUtils.isEmpty(mail.headerReplyTo)) mail.from else mail.headerReplyTo
        // find() accepts a string that only contains an address, such as a display name with the
        // address in angle brackets, and then the whole string becomes the recipient. A string
        // with no address adds nobody.
        if (Patterns.EMAIL_ADDRESS.matcher(email).find())
            toContactTextView?.addRecipient(Recipient(email))

        // The prefix is always added, so a subject "RE: Lunch" becomes "RE: RE: Lunch".
        subjectEditText?.setText(String.format("RE: %s", mail.subject))
        if (!TextUtils.isEmpty(mail.snippet)) {
            // Quote every line of the snippet
            val normalizedSnippet = mail.snippet.replace("(?m)^".toRegex(), "> ")
            val spannableBuilder = SpannableStringBuilder()
            spannableBuilder.append("\n\n")
            spannableBuilder.append(normalizedSnippet)
            // The span starts after the two leading newlines and ends at the end of the quote, so
            // only the quoted text is colored.
            spannableBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#BA55D3")), 2, normalizedSnippet.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            bodyEditText?.setText(spannableBuilder)
            // Puts the cursor before the blank lines, so the reply is typed above the quote.
            bodyEditText?.setSelection(0)
        }
    }

    /**
     * The to, CC and BCC getters return the fields' current selections and are null only when the
     * view was not found in the layout.
     */
    override fun getToRecipients(): List<Recipient>? {
        return toContactTextView?.selected
    }

    override fun getCcRecipients(): List<Recipient>? {
        return ccContactTextView?.selected
    }

    override fun getBccRecipients(): List<Recipient>? {
        return bccContactTextView?.selected
    }

    override fun getSubject(): String {
        return subjectEditText?.text.toString()
    }

    override fun getBody(): String {
        return bodyEditText?.text.toString()
    }

    override fun getAttachments(): List<Attachment>? {
        return attachmentView?.getAttachments()
    }

    /**
     * Null until initializeAccount has created the account delegate.
     */
    override fun getCredentials(): GoogleAccountCredential? {
        return mAccountDelegate?.credentials
    }

    private fun initializeAccount() {
        // A null saved name still creates the delegate and leaves the from field empty until an
        // account is picked.
        val accountName = PreferenceManager.getDefaultSharedPreferences(this).getString("accountName", null)
        mAccountDelegate = GMailAccountPresenterImpl(this, accountName)
        updateFromAccount(accountName)
        // Tapping the sender line opens the account chooser, and the choice comes back through
        // onActivityResult to the delegate.
        fromTextView?.setOnClickListener { doShowAccountChooser() }
    }

    private fun updateFromAccount(accountName: String?){
        mAccountDelegate?.accountName = accountName
        fromTextView?.text = accountName
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Stored before dispatch, so getAccountRequestResult reflects this result during the
        // delegate call below.
        activityResultIntent = data

        if (requestCode == REQUEST_FILE_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                Timber.d("File Uri: " + uri)
                // Data and uri are read only on RESULT_OK, so a cancelled chooser adds nothing.
                addAttachment(uri!!)
            }
        } else {
            mAccountDelegate?.onActivityResult(requestCode, resultCode)
            // Request code 1001 is the one onSendMailError uses for the authorization screen. A
            // refused result there ends the pending send by restoring the buttons, while an
            // accepted one is left to the delegate.
            if (requestCode == 1001 && resultCode != Activity.RESULT_OK) {
                sendButton?.let { it.isEnabled = true }
                buttonsLayout?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
            }
        }


    }

    /**
     * Returns null when no activity result has arrived yet or the stored intent has no account
     * name extra.
     */
    override fun getAccountRequestResult(): String? {
        activityResultIntent?.let {
            return it.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        } ?: return null
    }

    /**
     * Copies the picked content with FileUtils.getControlledCopy and attaches that copy, while the
     * original file name, when a path resolves, is kept as ogName.
     */
    private fun addAttachment(uri: Uri) {
        try {
            val attachment = Attachment()
            attachment.extension = FileUtils.getExtension(this, uri)
            PathUtil.getPath(this, uri)?.let {
                val file = File(it)
                attachment.ogName = file.name
            }
            val publicFile = FileUtils.getControlledCopy(this, uri)
            val fileSizeInBytes = publicFile?.length() ?: 0L
            // Integer division truncates at each step: 6,291,456 bytes gives 6144 KB and 6 MB,
            // which is rejected, while 5,767,168 bytes gives 5632 KB and 5 MB, which is accepted.
            // So any copy under 6 MiB passes.
            val fileSizeInKB = fileSizeInBytes / 1024
            val fileSizeInMB = fileSizeInKB / 1024
            if (fileSizeInMB > 5) {
                Toast.makeText(applicationContext, "MmsAttachment is too large", Toast.LENGTH_SHORT).show()
            } else {
                attachment.file = publicFile
                publicFile?.let {
                    Timber.d(it.absolutePath)

                    attachmentView?.addAttachment(attachment)

                    Utils.trackEvent("inbox_composer_attachment_added", this)
                } ?: Toast.makeText(applicationContext, "Your file couldn't be attached", Toast.LENGTH_SHORT).show()
            }
        } catch (e: URISyntaxException) {
            Toast.makeText(applicationContext, "Your file couldn't be attached", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }

    }

    private fun requestContactPerm() {
        Utils.trackEvent("inbox_composer_contact_perm_requested", this)
        EasyPermissions.requestPermissions(
                this,
                "We need access to your contacts to suggest people from your address book",
                REQ_PERM_CONTACTS,
                Manifest.permission.READ_CONTACTS)
    }

    /**
     * Only the contacts request is handled here. A denial or an empty result leaves the recipient
     * fields uninitialized.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If request is cancelled, the result arrays are empty.
        if (requestCode == REQ_PERM_CONTACTS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.trackEvent("inbox_composer_contact_perm_granted", this)
                initializeContacts()
            }
        }
    }

    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Any MIME type, limited to content that can be opened as a stream, so the result can be
        // copied in addAttachment.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Attach"),
                    REQUEST_FILE_SELECT)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * On success the button state is restored and the local attachment copies are deleted, since
     * they are no longer needed after the send.
     */
    override fun onSendMailSuccess(message: Message) {
        Utils.trackEvent("inbox_composer_message_sent", this)
        sendButton?.let { it.isEnabled = true }
        buttonsLayout?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        attachmentView?.attachments?.let {
            for (attachment in it) {
                attachment.file.delete()
            }
        }
        Toast.makeText(applicationContext, "Message Sent", Toast.LENGTH_SHORT).show()
        toContactTextView?.let {
            // The finish is posted through the to field's view so the toast shows for a second
            // first. If that view is null, the screen stays open.
            it.postDelayed( { finish() }, 1000)
        }
    }

    override fun onSendMailError(t: Throwable) {
        // Only a recoverable auth error starts the authorization screen. Every other error counts
        // as a failed send.
        if(t is UserRecoverableAuthIOException) {
            // Send stays disabled and the progress bar stays visible here. The result comes back
            // through onActivityResult to the delegate, and onAccountAuthorized resends; a refused
            // authorization restores the buttons there.
            startActivityForResult(t.intent, 1001)
        } else {
            // The full stack trace goes into the tracked event, while the user sees only a short
            // toast.
            Utils.trackEvent("inbox_composer_message_error", this, null, hashMapOf("error_message" to Log.getStackTraceString(t)), false)
            Toast.makeText(applicationContext, "Couldn't send your message", Toast.LENGTH_SHORT).show()
            if(LOGD) Timber.d( t.message)

            sendButton?.let { it.isEnabled = true }
            buttonsLayout?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }
    }

    override fun onFetchReferencedMailSuccess(mail: Mail) {
        setReferencedMail(mail)
    }

    override fun onFetchReferencedMailError(t: Throwable) {
    }

    /**
     * Same effect as updateFromAccount: the delegate and the sender line both take the picked
     * name.
     */
    override fun onAccountPicked(accountName: String) {
        mAccountDelegate?.accountName = accountName
        fromTextView?.text = accountName
    }

    override fun onAccountPermissionGranted() {}
    override fun onPlayServicesAvailable() {}
    override fun onAccountAuthorized() {
        sendMessage()
    }

    override fun hasAccountPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)
    }

    override fun doRequestAccountPermission() {
        // Uses request code 1003, which this class does not check in onRequestPermissionsResult,
        // so the outcome is seen only by what the superclass passes on.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.GET_ACCOUNTS), 1003)
    }


    override fun doShowAccountChooser() {
        val intent = mAccountDelegate?.credentials?.newChooseAccountIntent()
        // Request code 1000 is not REQUEST_FILE_SELECT, so the picked account reaches the delegate
        // through onActivityResult.
        startActivityForResult(intent, 1000)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity")
        super.onStart()
    }

    companion object {
        private const val TAG = "EmailComposer"
        private const val LOGD = false
        val EXTRA_MAIL_ID = "extra_mail_reply"
        /**
         * The two local request codes differ from 1000, 1001 and 1003 used above, which keeps the
         * onActivityResult routing apart.
         */
        private var REQ_PERM_CONTACTS = 202
        private var REQUEST_FILE_SELECT = 203

        /**
         * Builds a composer intent on the application context. The mail id extra is added only for
         * a non-null mail with a non-empty id, and otherwise the composer opens blank.
         */
        fun getReplyIntent(inReplyOf: Mail?): Intent {
            val composerIntent = Intent(LauncherApp.application, EmailComposerActivity::class.java)
            if(inReplyOf != null && !TextUtils.isEmpty(inReplyOf.id))
                composerIntent.putExtra(EXTRA_MAIL_ID, inReplyOf.id)
            return composerIntent
        }
    }
}
