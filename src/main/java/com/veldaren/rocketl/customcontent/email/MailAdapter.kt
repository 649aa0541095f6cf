/*
 * Feeds an inbox RecyclerView with the presenter's mails. While InboxCustomContentView holds a
 * displayed ad unit, it also places a sponsored row at adapter position 0 and at every multiple of
 * adPos. getItemViewType, getItemCount, onBindViewHolder and the MailHolder click handler share
 * one mapping between adapter positions and mail indices, so ad placement must change in all four
 * together. Sponsored rows show either the ad's HTML in a WebView or its native fields. Mail rows
 * show sender, subject, snippet, a letter avatar and a time label, and the presenter's list is
 * read again on every count, bind and lookup.
 */
package com.veldaren.rocketl.customcontent.email

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.customcontent.email.base.InboxContract
import com.veldaren.rocketl.experiments.ExperimentManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MailAdapter(private val mInboxPresenter: InboxContract.InboxPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mailClickListener: MailClickEvent? = null
    private var sponsoredClickListener: SponsoredClickEvent? = null
    /**
     * Round, borderless letter-avatar builder shared by mail and sponsored rows.
     */
    private val builder = TextDrawable.builder().beginConfig().withBorder(0).endConfig().round()
    private val dateSdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    private val timeSdf = SimpleDateFormat("hh:mm aa", Locale.US)
    private val colorGenerator = ColorGenerator.MATERIAL
    /**
     * Both calendars are shared fields, overwritten on every mail bind instead of being created
     * per row.
     */
    private val mCurrentCalendar = Calendar.getInstance()
    private val mMailCalendar = Calendar.getInstance()
    /**
     * Spacing between ad rows: 6, unless the ad-frequency experiment is on, in which case init
     * replaces it. getItemCount divides by adPos - 1, so the value must stay above 1.
     */
    var adPos = 6
    private val experimentManager: ExperimentManager = LauncherAppState.getInstance().experimentManager

    init {
        if (experimentManager.adFrequencyEnabled()) {
            adPos = experimentManager.adIndexPosition()
        }
    }

    val items: List<Mail>
        get() = mInboxPresenter.getMails()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == TYPE_AD) {
            val experimentManager = LauncherAppState.getInstance().experimentManager
            val viewId =
                    if (experimentManager.shouldShowCustomContentNativeAdUnitCta()) R.layout.item_message_sponsored_cta
                    else R.layout.item_message_sponsored

            var view: View? = LayoutInflater.from(parent.context).inflate(viewId, parent, false)
            // The inflated view is passed to the displayed ad unit's wrapView, and the view it
            // returns is the one the holder uses.
            view = InboxCustomContentView.adUnitDisplayed?.wrapView(parent.context, view!!, InboxCustomContentView.adManager as AdManager)
            val viewHolder = SponsoredHolder(view!!)
            // RecyclerView cannot attach an item view that already has a parent, so a returned
            // view still attached elsewhere is detached first; either way it ends up VISIBLE.
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
                view.visibility = View.GONE
            }

            view.visibility = View.VISIBLE
            viewHolder
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
            MailHolder(view)
        }
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        if (vh is SponsoredHolder) {
            InboxCustomContentView.adUnitDisplayed?.run {
                // A non-empty htmlOverride replaces the native layout, so only the WebView shows,
                // loaded as UTF-8 HTML. Holders are recycled, so each branch sets every view's
                // visibility explicitly.
                if (!TextUtils.isEmpty(htmlOverride)) {
                    vh?.webView?.visibility = View.VISIBLE
                    vh?.webView?.loadData(htmlOverride, "text/html; charset=utf-8", "UTF-8")
                    vh.iconIv.visibility = View.GONE
                    vh.senderTv.visibility = View.GONE
                    vh.subjectTv.visibility = View.GONE
                    vh.hotspotTv.visibility = View.GONE
                    vh.labelTv.visibility = View.GONE
                    vh?.ctaButton?.visibility = View.GONE
                } else {
                    vh?.webView?.visibility = View.GONE
                    vh.iconIv.visibility = View.VISIBLE
                    vh.senderTv.visibility = View.VISIBLE
                    vh.subjectTv.visibility = View.VISIBLE
                    vh.hotspotTv.visibility = View.VISIBLE
                    vh.labelTv.visibility = View.VISIBLE
                    vh?.ctaButton?.visibility = View.VISIBLE

                    // The avatar letter comes from the advertiser, else the headline, else "A";
                    // for example, advertiser "acme" gives "A", colored by the palette entry for
                    // "A".
                    val firstString = advertiser?.firstOrNull()?.toUpperCase()?.toString() ?: headline?.firstOrNull()?.toUpperCase()?.toString() ?: "A"
                    vh.iconIv.setImageDrawable(builder.build(firstString, colorGenerator.getColor(firstString)))
                    vh.senderTv.text = headline ?: ""
                    vh.subjectTv.text = subject ?: ""
                    vh.hotspotTv.text = Html.fromHtml(hotspot ?: "")
                    vh.ctaButton?.text = callToAction
                    vh.labelTv.text = "Sponsored"
                }
            }
        } else {
            val mailHolder = vh as MailHolder
            // With ads shown, adapter position p maps to mail index p - p/adPos - 1. With adPos 6,
            // positions 1–5 give mails 0–4 and positions 7–11 give mails 5–9.
            val mails = mInboxPresenter.getMails()

            try {
                // shift the position back past the ad rows shown before it
                val mail = mails[if (InboxCustomContentView.adUnitDisplayed != null) position - position / adPos - 1 else position]

                // Quotes are stripped from the sender, and unread mail wraps it in <b> so
                // Html.fromHtml renders it bold.
                val sender = mail?.from?.replace("\"", "") ?: ""
                val displaySender = if (mail!!.read) sender else "<b>" + sender + "</b>"
                mailHolder.senderTv.text = Html.fromHtml(displaySender)
                mailHolder.subjectTv.text = mail.subject ?: ""
                mailHolder.snippetTv.text = (mail.snippet?.let { Html.fromHtml(it) }) ?: ""

                mailHolder.avatarIv.setImageDrawable(getTextDrawable(sender))

                // "now" is bind time, so the labels follow the clock while the adapter lives.
                mCurrentCalendar.timeInMillis = System.currentTimeMillis()
                val currentTimeMillis = mCurrentCalendar.timeInMillis
                val currentDay = mCurrentCalendar.get(Calendar.DAY_OF_YEAR)
                val currentYear = mCurrentCalendar.get(Calendar.YEAR)

                // A missing timestamp falls back to the current time, and so shows as now.
                val mailTimestamp = mail.timestamp ?: System.currentTimeMillis()

                val date = Date(mailTimestamp)
                mMailCalendar.time = date
                val mailDay = mMailCalendar.get(Calendar.DAY_OF_YEAR)
                val mailYear = mMailCalendar.get(Calendar.YEAR)

                // Within 60000 ms, or for a timestamp ahead of the clock (negative difference),
                // the label is "now". On the same DAY_OF_YEAR and YEAR it is an hh:mm AM/PM time;
                // otherwise it is a month/day/year date.
                if ((currentTimeMillis - mailTimestamp) <= 60000) {
                    mailHolder.timeTv.setText(R.string.now)
                } else {
                    if (currentDay == mailDay && currentYear == mailYear) {
                        mailHolder.timeTv.text = timeSdf.format(date)
                    } else {
                        mailHolder.timeTv.text = dateSdf.format(date)
                    }
                }
            } catch (e: Exception) {
                println(e)
            }
        }
    }

    /**
     * Builds a round letter avatar from the first character, upper-cased and colored by the
     * palette entry for the whole string. An empty string is first replaced by "M", and null
     * yields no letter.
     */
    private fun getTextDrawable(from: String?): TextDrawable {
        var from = from

        if (from != null && from.isEmpty()) {
            // placeholder initial for an empty sender
            from = "M"
        }

        return builder.build(from?.first()?.toUpperCase()?.toString() ?: "", colorGenerator.getColor(from ?: ""))
    }

    override fun getItemViewType(position: Int): Int {
        // While an ad unit is displayed, position 0 and every multiple of adPos are ads; otherwise
        // every row is mail.
        return if (InboxCustomContentView.adUnitDisplayed != null && position % adPos == 0) {
            TYPE_AD
        } else {
            TYPE_MAIL
        }
    }

    override fun getItemCount(): Int {
        val mails = mInboxPresenter.getMails()

        return if (InboxCustomContentView.adUnitDisplayed != null) {
            // Adds one ad per adPos - 1 mails plus the leading ad. For example, 10 mails with
            // adPos 6 give 10 + 2 + 1 = 13 rows, with ads at 0, 6 and 12.
            mails.size + (mails.size / (adPos - 1)) + 1
        } else {
            mails.size
        }
    }

    /**
     * Looks up by mail index, not adapter position, and returns null outside 0 until size.
     */
    fun getItem(position: Int): Mail? {
        val mails = items
        return if (position in 0..(mails.size-1)) mails[position] else null
    }

    fun setSponsoredClickListener(sponsoredClickListener: SponsoredClickEvent) {
        this.sponsoredClickListener = sponsoredClickListener
    }

    fun setMailClickListener(mailClickListener: MailClickEvent) {
        this.mailClickListener = mailClickListener
    }

    /**
     * Callback that receives the Mail behind a tapped row.
     */
    interface MailClickEvent {
        fun onMailClicked(mail: Mail)
    }

    interface SponsoredClickEvent

    inner class MailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val avatarIv: ImageView = itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.avatar)
        internal val subjectTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.subject)
        internal val senderTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.sender)
        internal val snippetTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.snippet)
        internal val timeTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.time)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Converts the holder's adapter position to a mail index with the same formula
                    // as onBindViewHolder. A position that maps outside the list triggers no
                    // callback.
                    val position = if (InboxCustomContentView.adUnitDisplayed != null) this@MailHolder.adapterPosition - (this@MailHolder.adapterPosition / adPos) - 1 else this@MailHolder.adapterPosition
                    if (mailClickListener != null){
                        getItem(position)?.let{ mailClickListener!!.onMailClicked(it)}
                    }
                }
            })
        }
    }

    private class SponsoredHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val iconIv: ImageView = itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.spon_iv)
        internal val subjectTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.spon_subject)
        internal val senderTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.spon_sender)
        internal val hotspotTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.spon_hotspot)
        internal val labelTv: TextView = itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.spon_ad_label)
        /**
         * The CTA button is found by tag and the WebView by id; both are nullable because the
         * inflated sponsored layout may lack them.
         */
        internal val ctaButton: Button? = itemView.findViewWithTag<Button>("callToActionView")
        internal val webView: WebView? = itemView.findViewById<WebView>(com.veldaren.rocketl.R.id.spon_webview)
    }

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        private val TYPE_AD = 0
        private var TYPE_MAIL = 1
    }
}
