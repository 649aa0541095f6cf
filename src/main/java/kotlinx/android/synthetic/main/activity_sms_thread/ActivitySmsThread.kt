/*
 * Gives any Activity typed access to the views of the SMS thread layout. Each getter calls
 * findViewById on every read, so nothing is cached and repeated reads repeat the lookup. The view
 * type comes from the declared property type.
 */
package kotlinx.android.synthetic.main.activity_sms_thread

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veldaren.rocketl.R

/**
 * The views of activity_sms_thread, looked up by id on the activity that shows it.
 */
val Activity.smsThreadToolbar: Toolbar get() = findViewById(R.id.smsThreadToolbar)
val Activity.smsThreadRecyclerView: RecyclerView get() = findViewById(R.id.smsThreadRecyclerView)
/**
 * Declared as a plain View, so callers need a cast to reach anything specific to the layout type.
 */
val Activity.smsInputLayout: View get() = findViewById(R.id.smsInputLayout)
val Activity.smsThreadInfoContainer: View get() = findViewById(R.id.smsThreadInfoContainer)
val Activity.smsThreadNameTv: TextView get() = findViewById(R.id.smsThreadNameTv)
val Activity.smsThreadAddressTv: TextView get() = findViewById(R.id.smsThreadAddressTv)
val Activity.smsThreadNoRecipientsEmptyState: View get() = findViewById(R.id.smsThreadNoRecipientsEmptyState)
val Activity.smsThreadRecipient: View get() = findViewById(R.id.smsThreadRecipient)
val Activity.smsThreadIv: ImageView get() = findViewById(R.id.smsThreadIv)
