/*
 * Feeds the SMS inbox list: thread rows come from the presenter's thread list, and once an ad unit
 * is set, sponsored rows are interleaved at the adPos spacing. getItemViewType, getItemCount and
 * getAdAwarePosition all rely on that same spacing to keep adapter positions and thread indices in
 * step, so a change to one must be mirrored in the others. Tapping a thread row tracks an event,
 * shows an interstitial and opens SMSThreadActivity for that thread. Sponsored rows render either
 * the ad unit's HTML in a WebView or its native fields. Thread rows show an avatar, the sender, a
 * snippet and a relative time.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.ads.AdManager;
import com.veldaren.rocketl.ads.AdUnit;
import com.veldaren.rocketl.ads.AdmobInterstitialManager;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.customcontent.sms.SMSThread;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;
import com.veldaren.rocketl.experiments.ExperimentManager;
import com.veldaren.rocketl.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SMSInboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SMSInboxContract.Presenter mInboxPresenter;

    /**
     * MM/dd/yyyy is used for rows from earlier days and hh:mm aa for today; the US locale fixes
     * the AM/PM text.
     */
    private SimpleDateFormat dateSdf;
    private SimpleDateFormat timeSdf;
    private ColorGenerator colorGenerator;
    private TextDrawable.IBuilder builder;
    private LayoutInflater layoutInflater;
    private AdUnit mAdUnit;
    private AdManager mAdManager;

    private RequestOptions options;
    private CircleCrop transformation;

    /**
     * Spacing between sponsored rows: while an ad unit is set, positions 0, adPos, 2×adPos and so
     * on are ads.
     */
    private int adPos;

    private ExperimentManager experimentManager;

    private AdmobInterstitialManager admobInterstitialManager;

    SMSInboxAdapter(Context context, SMSInboxContract.Presenter inboxPresenter) {
        mInboxPresenter = inboxPresenter;
        dateSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        timeSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
        colorGenerator = ColorGenerator.MATERIAL;
        builder = TextDrawable.builder().beginConfig().withBorder(0).endConfig().round();
        experimentManager = LauncherAppState.getInstance().getExperimentManager();
        // Created once per adapter and shown on each thread tap.
        admobInterstitialManager = new AdmobInterstitialManager(context, Placement.UNIQUE_CONTENT);
        // The same ad spacing as the mail inbox.
        adPos = experimentManager.adFrequencyEnabled() ? experimentManager.adIndexPosition() : 6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the first parent seen and is reused for every later row.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        RecyclerView.ViewHolder viewHolder;
        // View type 0 is a thread row; any other value (1 from getItemViewType) is a sponsored
        // row.
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.item_message, parent, false);
            final SMSHolder holder = new SMSHolder(view);

            // Attached once per holder and reads the holder's current position at tap time,
            // because a recycled holder is bound to different threads over its life.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.trackEvent("sms_message_tapped", view.getContext());
                    int adapterPosition = holder.getAdapterPosition();

                    // NO_POSITION (-1) is reported while the row is being removed or before layout
                    // settles; a tap then does nothing.
                    if (adapterPosition > RecyclerView.NO_POSITION) {
                        // Strips the ad rows out of the position before indexing the thread list.
                        int position = getAdAwarePosition(adapterPosition);

                        SMSThread thread = getThreads().get(position);

                        // Show the InterstitialAd
                        admobInterstitialManager.show();

                        // The interstitial is shown before the activity starts, and the tapped
                        // thread travels in the "thread" extra.
                        Intent intent = new Intent(view.getContext(), SMSThreadActivity.class);
                        intent.putExtra("thread", thread);
                        view.getContext().startActivity(intent);
                    }
                }
            });

            viewHolder = holder;

        } else {

            // An experiment flag picks between the two sponsored layouts. The holder null-checks
            // the CTA button and the WebView, since a layout may lack either.
            boolean showCta = experimentManager.shouldShowCustomContentNativeAdUnitCta();
            Integer sponsoredLayout = showCta ? R.layout.item_message_sponsored_cta : R.layout.item_message_sponsored;

            View view = layoutInflater.inflate(sponsoredLayout, parent, false);
            // With both the unit and the manager set, the inflated view goes through the ad unit's
            // wrapView and the returned view becomes the row; with either missing, the plain
            // layout is used.
            if (mAdUnit != null && mAdManager != null) {
                view = mAdUnit.wrapView(view.getContext(), view, mAdManager);
            }
            viewHolder = new SponsoredHolder(view);

            // A view still attached to a parent cannot be added to the RecyclerView, so it is
            // detached first; it ends visible either way.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.setVisibility(View.GONE);
            }

            view.setVisibility(View.VISIBLE);
        }

        return viewHolder;
    }

    private List<SMSThread> getThreads() {
        return mInboxPresenter.getThreads();
    }

    public void setAdUnit(AdUnit adUnit) {
        this.mAdUnit = adUnit;
    }

    public void setAdManager(AdManager adManager) {
        mAdManager = adManager;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof SponsoredHolder) {
            SponsoredHolder holder = (SponsoredHolder) vh;
            // Sponsored rows are filled only while an ad unit is set.
            if (mAdUnit != null) {
                // A non-empty HTML override wins over the native fields: the WebView gets the
                // markup as UTF-8 HTML and every native view is hidden.
                if (!TextUtils.isEmpty(mAdUnit.getHtmlOverride())) {
                    // Webview
                    if (holder.webView != null) {
                        holder.webView.setVisibility(View.VISIBLE);
                        holder.webView.loadData(mAdUnit.getHtmlOverride(),
                                "text/html; charset=utf-8",
                                "UTF-8");
                    }
                    holder.iconIv.setVisibility(View.GONE);
                    holder.senderTv.setVisibility(View.GONE);
                    holder.subjectTv.setVisibility(View.GONE);
                    holder.hotspotTv.setVisibility(View.GONE);
                    holder.labelTv.setVisibility(View.GONE);
                    if (holder.ctaButton != null) {
                        holder.ctaButton.setVisibility(View.GONE);
                    }
                } else {
                    // Native path: every view is made visible again, since a recycled holder may
                    // last have shown the HTML form.
                    if (holder.webView != null) {
                        holder.webView.setVisibility(View.GONE);
                    }
                    holder.iconIv.setVisibility(View.VISIBLE);
                    holder.senderTv.setVisibility(View.VISIBLE);
                    holder.subjectTv.setVisibility(View.VISIBLE);
                    holder.hotspotTv.setVisibility(View.VISIBLE);
                    holder.labelTv.setVisibility(View.VISIBLE);
                    if (holder.ctaButton != null) {
                        holder.ctaButton.setVisibility(View.VISIBLE);
                    }

                    String advertiser = mAdUnit.getAdvertiser();
                    String headline = mAdUnit.getHeadline();

                    String letter;
                    if (!TextUtils.isEmpty(advertiser)) {
                        // The advertiser's or else the headline's first letter. With neither,
                        // "A" is used. The colour is keyed by the letter, so equal letters get
                        // equal colours.
                        letter = advertiser.substring(0, 1).toUpperCase();
                    } else if (!TextUtils.isEmpty(headline)) {
                        letter = headline.substring(0, 1).toUpperCase();
                    } else {
                        letter = "A";
                    }
                    TextDrawable drawable = builder.build(letter, colorGenerator.getColor(letter));

                    holder.iconIv.setImageDrawable(drawable);
                    // The headline fills the sender slot. The subject and hotspot fall back to
                    // empty text when null, and the hotspot is parsed as HTML.
                    holder.senderTv.setText(headline);
                    holder.subjectTv.setText(mAdUnit.getSubject() != null
                            ? mAdUnit.getSubject() : "");
                    holder.hotspotTv.setText(mAdUnit.getHotspot() != null
                            ? Html.fromHtml(mAdUnit.getHotspot()) : "");
                    if (holder.ctaButton != null) {
                        holder.ctaButton.setText(mAdUnit.getCallToAction());
                    }
                    holder.labelTv.setText("Sponsored");
                }
            }
        } else if (vh instanceof SMSHolder) {
            // Thread rows have their position mapped past the ad rows inside bindSMSThread.
            bindSMSThread((SMSHolder) vh, position);
        }
    }

    private void bindSMSThread(SMSHolder holder, int position) {
        // For example, with adPos 6 and an ad unit set, adapter position 7 becomes thread index 5.
        position = getAdAwarePosition(position);
        SMSThread thread = getThreads().get(position);

        String contactName = thread.getContactName();

        // Defaults to empty so that the colour lookup and the number formatting always get a
        // non-null value.
        String address = "";
        if (thread.getAddress() != null) {
            address = thread.getAddress();
        }

        // Every thread starts from the person icon tinted by its address; unlike message rows, no
        // letter tile is built here.
        Drawable drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_sms_person);
        drawable = drawable.mutate();
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTint(drawable, colorGenerator.getColor(address));

        String contactPhotoUri = thread.getContactPhotoUri();

        // if there is photo, update drawable with contact photo
        if (TextUtils.isEmpty(contactPhotoUri)) {
            holder.avatarIv.setImageDrawable(drawable);
        } else {
            if(transformation == null) {
                transformation = new CircleCrop();
            }

            if (options == null) {
                options = new RequestOptions()
                        .centerCrop()
                        .transform(transformation);
            }
            // Reset on each bind so that a failed or missing photo shows this thread's own tinted
            // icon.
            options = options.error(drawable)
                    .fallback(drawable);

            // Here the options become the request manager's defaults before loading, rather than
            // being applied to the single request.
            Glide.with(holder.avatarIv)
                    .setDefaultRequestOptions(options)
                    .load(Uri.parse(contactPhotoUri))
                    .into(holder.avatarIv);
        }

        // Formatted for the device's country. When formatting yields null, getSenderName falls
        // back to the raw address.
        String formattedNumber = PhoneNumberUtils.formatNumber(address, Locale.getDefault().getCountry());

        boolean readState = thread.getReadState();
        String fromDisplay = getSenderName(thread, contactName, formattedNumber);
        // Unread threads get their sender wrapped in <b> so that Html.fromHtml renders it bold.
        if (!readState) {
            fromDisplay = "<b>" + fromDisplay + "</b>";
        }
        holder.senderTv.setText(Html.fromHtml(fromDisplay));

        // Thread rows never show the subject line; it is hidden on every bind.
        holder.subjectTv.setVisibility(View.GONE);
        holder.snippetTv.setText(thread.getMsg() != null ? Html.fromHtml(thread.getMsg()) : "");

        bindDate(holder, thread);

    }

    /**
     * Converts an adapter position to a thread index by subtracting the ads at or before it: one
     * at position 0 plus one per full adPos step. With adPos 6, position 1 gives 0, 5 gives 4, and
     * 7 gives 7 − 1 − 1 = 5. Without an ad unit, positions map directly. Only meaningful for
     * non-ad positions.
     */
    private int getAdAwarePosition(int position) {
        if (mAdUnit != null) {
            return position - (position / adPos) - 1;
        }

        return position;
    }

    /**
     * Tries the contact name first, then the formatted number, then the raw address, or an empty
     * name when there is none.
     */
    private String getSenderName(SMSThread thread, String contactName, String formattedNumber) {
        String fromDisplay;
        if (contactName != null) {
            fromDisplay = contactName;
        } else if (formattedNumber != null) {
            fromDisplay = formattedNumber;
        } else {
            fromDisplay = thread.getAddress() != null ? thread.getAddress() : "";
        }
        return fromDisplay;
    }

    private void bindDate(SMSHolder holder, SMSThread thread) {
        // Same rule as for message rows: within 60000 ms (or in the future) shows "now", the same
        // day and year shows hh:mm aa, and anything older shows MM/dd/yyyy.
        Calendar current = Calendar.getInstance();
        long currentTimeInMillis = current.getTimeInMillis();
        int currentDay = current.get(Calendar.DAY_OF_YEAR);
        int currentYear = current.get(Calendar.YEAR);

        Long timestamp = thread.getTime();
        Date date = new Date(timestamp);
        current.setTime(date);
        int threadDay = current.get(Calendar.DAY_OF_YEAR);
        int threadYear = current.get(Calendar.YEAR);

        if ((currentTimeInMillis - timestamp) <= 60000) {
            holder.timeTv.setText(R.string.now);
        } else if (currentDay == threadDay && currentYear == threadYear) {
            holder.timeTv.setText(timeSdf.format(date));
        } else {
            holder.timeTv.setText(dateSdf.format(date));
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (mAdUnit != null) {
            // Ad rows land where position % adPos == 0, so position 0 is always an ad while a unit
            // is set.
            if (position % adPos == 0) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        List<SMSThread> threads = getThreads();
        // Adds one ad per adPos − 1 threads plus the leading ad. With 10 threads and adPos 6: 10 +
        // 10 / 5 + 1 = 13 rows, with ads at 0, 6 and 12. Relies on adPos being above 1.
        return mAdUnit != null ? threads.size() + ((threads.size() / (adPos - 1)) + 1) : threads.size();
    }

    class SMSHolder extends RecyclerView.ViewHolder {
        ImageView avatarIv;
        TextView subjectTv;
        TextView senderTv;
        TextView snippetTv;
        TextView timeTv;

        public SMSHolder(View itemView) {
            super(itemView);
            avatarIv = (ImageView) itemView.findViewById(com.veldaren.rocketl.R.id.avatar);
            subjectTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.subject);
            senderTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.sender);
            snippetTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.snippet);
            timeTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.time);
        }

    }

    /**
     * Any field stays null when the inflated layout lacks that view; ctaButton is found by tag
     * rather than by id.
     */
    class SponsoredHolder extends RecyclerView.ViewHolder {
        ImageView iconIv;
        TextView subjectTv;
        TextView senderTv;
        TextView hotspotTv;
        TextView labelTv;
        Button ctaButton;
        WebView webView;

        public SponsoredHolder(View itemView) {
            super(itemView);
            iconIv = (ImageView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_iv);
            subjectTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_subject);
            senderTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_sender);
            hotspotTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_hotspot);
            labelTv = (TextView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_ad_label);
            webView = (WebView) itemView.findViewById(com.veldaren.rocketl.R.id.spon_webview);
            ctaButton = (Button) itemView.findViewWithTag("callToActionView");
        }

    }
}
