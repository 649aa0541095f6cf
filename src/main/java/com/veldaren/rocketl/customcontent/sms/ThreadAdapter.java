/*
 * Binds the messages of one SMS conversation to RecyclerView rows, reading both the message list
 * and the optional thread from the presenter of the SMSThreadActivity given to the constructor.
 * Each row shows the message body and then either a timestamp or a progress bar, depending on the
 * message's sent state. The folder name decides whether the row is drawn as an outgoing or an
 * incoming bubble. Incoming rows also get an avatar: a letter tile or a tinted person icon,
 * replaced by the contact photo through Glide when a photo URI exists. Row positions index
 * straight into the presenter's message list on every bind and count.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ThreadAdapter extends RecyclerView.Adapter<ThreadAdapter.SMSHolder> {
    private SMSThreadActivity smsThreadActivity;
    private final SMSThreadContract.Presenter presenter;
    /**
     * Shared by every bind: round tiles with no border, so each incoming avatar without a
     * name-less fallback or photo is a circle holding one letter.
     */
    private final TextDrawable.IBuilder builder;
    /**
     * Older messages show the time, then "on", then the MM/dd/yyyy day. The US locale keeps the
     * AM/PM markers in English whatever the device language is.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("hh:mm aa 'on' MM/dd/yyyy", Locale.US);
    private SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    /**
     * Built on the first bind that has a photo URI, then reused; only its error and fallback
     * drawables are replaced per row.
     */
    private RequestOptions options;
    private CircleCrop transformation;

    public ThreadAdapter(SMSThreadActivity smsThreadActivity) {
        this.smsThreadActivity = smsThreadActivity;
        // Read once here, so the activity must already have created its presenter before this
        // adapter is built.
        this.presenter = smsThreadActivity.getPresenter();

        builder = TextDrawable.builder()
                .beginConfig()
                .withBorder(0)
                .endConfig()
                .round();
    }

    @Override
    public ThreadAdapter.SMSHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(smsThreadActivity)
                .inflate(R.layout.layout_sms_thread_message, parent, false);
        return new SMSHolder(v);
    }

    @Override
    public void onBindViewHolder(ThreadAdapter.SMSHolder holder, int position) {
        String contactName;
        String address;
        String contactPhotoUri;

        // Positions map one to one onto the presenter's message list; there are no extra rows.
        SMSMessage smsMessage = presenter.getMessages()
                .get(position);

        // When the conversation is known, its contact data is used for every row; with no thread,
        // each message's own name, address and photo URI stand in.
        SMSThread thread = presenter.getThread();
        if (thread != null) {
            contactName = thread.getContactName();
            address = thread.getAddress();
            contactPhotoUri = thread.getContactPhotoUri();
        } else {
            contactName = smsMessage.getContactName();
            address = smsMessage.getAddress();
            contactPhotoUri = smsMessage.getContactPhotoUri();
        }

        holder.bodyTv.setText(smsMessage.getMsg());
        // Messages not yet in sent state show a progress bar in place of the timestamp. Both views
        // are set on every bind because holders are recycled between rows.
        if (smsMessage.isSentState()) {
            // One Calendar serves twice: first it gives today's day-of-year and year, then it is
            // moved to the message time so the two can be compared.
            Calendar current = Calendar.getInstance();
            long currentTimeInMillis = current.getTimeInMillis();
            int currentDay = current.get(Calendar.DAY_OF_YEAR);
            int currentYear = current.get(Calendar.YEAR);

            Long timestamp = smsMessage.getTime();
            Date date = new Date(timestamp);
            current.setTime(date);
            int messageDay = current.get(Calendar.DAY_OF_YEAR);
            int messageYear = current.get(Calendar.YEAR);

            // Anything at most 60000 ms old, or stamped in the future, shows the "now" string. For
            // example, 45 s ago gives "now", while 90 s ago earlier today gives just the time.
            if ((currentTimeInMillis - timestamp) <= 60000) {
                holder.tsTv.setText(R.string.now);
            } else if (currentDay == messageDay && currentYear == messageYear) {
                holder.tsTv.setText(timeSdf.format(date));
            } else {
                holder.tsTv.setText(dateSdf.format(date));
            }

            holder.tsTv.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.tsTv.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        // Only the exact folder name "sent" counts as outgoing; every other folder is drawn as
        // incoming.
        boolean sent = smsMessage.getFolderName().equals("sent");
        if (sent) {
            // Gravity is set on the existing params object and reapplied on every bind, since a
            // recycled holder may still carry the other side's alignment.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            holder.container.setLayoutParams(layoutParams);
            holder.textContainer.setBackgroundResource(R.drawable.sms_msg_sent);
            holder.bodyTv.setTextColor(Color.BLACK);
            holder.tsTv.setTextColor(Color.BLACK);
            holder.avatarIv.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            layoutParams.gravity = Gravity.START;
            holder.container.setLayoutParams(layoutParams);
            holder.textContainer.setBackgroundResource(R.drawable.sms_msg_received);
            holder.bodyTv.setTextColor(Color.WHITE);
            holder.tsTv.setTextColor(Color.WHITE);

            Drawable drawable;
            // Letter tile: the first character of the name, upper-cased, coloured by the whole
            // name, so one contact keeps one colour across rows.
            if (contactName != null) {
                drawable = builder.build(contactName.substring(0, 1).toUpperCase(),
                        colorGenerator.getColor(contactName));
            } else {
                drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_sms_person);
                // mutate() gives this copy its own state, so the tint below does not spread to
                // other users of the same resource drawable.
                drawable = drawable.mutate();
                // MULTIPLY blends the colour into the icon; the address keys the colour here
                // because there is no name.
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
                DrawableCompat.setTint(drawable, colorGenerator.getColor(address));
            }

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
                // Error and fallback are reset on each bind, so a failed or null photo load shows
                // this row's own tile or icon rather than the previous row's.
                options = options.error(drawable)
                        .fallback(drawable);

                Glide.with(holder.avatarIv)
                        .load(Uri.parse(contactPhotoUri))
                        .apply(options)
                        .into(holder.avatarIv);
            }

            // Set visible after either path so rows recycled from outgoing messages get their
            // avatar back.
            holder.avatarIv.setVisibility(View.VISIBLE);
        }


    }


    @Override
    public int getItemCount() {
        return presenter.getMessages().size();
    }

    /**
     * Looks up the row's views once per inflated layout so that binds reuse them.
     */
    class SMSHolder extends RecyclerView.ViewHolder {
        ImageView avatarIv;
        FrameLayout container;
        LinearLayout textContainer;
        TextView bodyTv;
        TextView tsTv;
        ProgressBar progressBar;

        public SMSHolder(View itemView) {
            super(itemView);
            avatarIv = (ImageView) itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_avatar_riv);
            container = (FrameLayout)itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_msg_container_tv);
            textContainer = (LinearLayout)itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_text_container);
            bodyTv = (TextView)itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_msg_body_tv);
            tsTv = (TextView)itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_msg_ts_tv);
            progressBar = (ProgressBar)itemView.findViewById(com.veldaren.rocketl.R.id.sms_thread_progress);
        }

    }
}
