/*
 * A multi-token text field that turns chosen recipients into image chips. The selected list is the
 * source of truth: addRecipient appends to it and calls setChips, which rewrites the whole text as
 * each value plus a space, with an image span and a click span over each value. After every edit,
 * checkForRemovedSpan drops any recipient whose value is gone from the text. Pressing Enter or
 * losing focus turns trailing typed text that looks like an email or phone number into a
 * recipient. initialize must run first, since it creates the adapter and attaches the tokenizer,
 * item listener and text watcher.
 */
package com.veldaren.rocketl.customcontent.email.composer.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.myhomescreen.theme.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView implements AdapterView.OnItemClickListener {


    /**
     * Null until initialize runs; onItemClick reads its filtered list.
     */
    ContactsAdapter contactsAdapter;
    OnRecipientsChangeListener onRecipientsChangeListener;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters inserted, so deletions report zero and are
            // ignored; inserting a space replaces the text with chips for the selected recipients
            // only.
            if (count < 1) return;

            if (s.charAt(start) == ' ') setChips();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText calls made by setChips, so recipients
            // and text are re-synced each time.
            checkForRemovedSpan();
            if (TextUtils.isEmpty(getText().toString())) {
                setTextIsSelectable(true);
            } else if (!TextUtils.isEmpty(getText().toString())) {
                // Link movement lets taps reach the chips' ClickableSpans.
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    };
    /**
     * Order matches the chips in the text; setChips and checkForPlainTextEmail both rebuild the
     * same "value + space" string from it.
     */
    List<Recipient> selected = new ArrayList<>();
    private int contactLimit = -1;

    public ContactsAutoCompleteTextView(Context context) {
        super(context);
    }

    public ContactsAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the live list, so the caller sees later additions and removals.
     */
    public List<Recipient> getSelected() {
        return selected;
    }

    public void setOnRecipientsChangeListener(OnRecipientsChangeListener onRecipientsChangeListener) {
        this.onRecipientsChangeListener = onRecipientsChangeListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter key-downs are all consumed, so none gets the default handling; any trailing typed
        // text is tried as a recipient instead.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            checkForPlainTextEmail();
            return true; // Event was handled by our code
        } else
            return super.onKeyDown(keyCode, event);     // Give the event back to the system
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            checkForPlainTextEmail();
        }
    }

    /**
     * Rebuilds the text the chips occupy and treats whatever follows it as typed input; with two
     * values of 10 and 12 characters the prefix is 23 long (each value plus a space), so text from
     * index 23 on is tested.
     */
    private void checkForPlainTextEmail() {
        String entered = getText().toString();
        StringBuilder exist = new StringBuilder();
        for (int x = 0; x < selected.size(); x++) {
            Recipient r = selected.get(x);
            exist.append(r.getValue());
            exist.append(" ");
        }

        String existing = exist.toString();

        // Only lengths are compared, so nothing happens unless the text is longer than the chip
        // prefix.
        if (existing.length() != entered.length()) {
            if (existing.length() < entered.length()) {

                String typed = entered.substring(existing.length(), entered.length());
                // The typed text is stored as-is, without the international reformatting that the
                // adapter's filter applies to phone numbers.
                if (Patterns.EMAIL_ADDRESS.matcher(typed).find() || Patterns.PHONE.matcher(typed).find()) {
                    Recipient r = new Recipient(typed);
                    addRecipient(r);
                }
            }
        }
    }

    public void initialize(Context context, List<Recipient> items) {
        contactsAdapter = new ContactsAdapter(context, R.layout.item_contact_email, items);
        setAdapter(contactsAdapter);
        setTokenizer(new SpaceTokenizer());
        setOnItemClickListener(this);
        addTextChangedListener(textWatcher);

        // Runs alongside onFocusChanged; on regaining focus with text present, it re-enables link
        // movement so chip taps register.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !TextUtils.isEmpty(getText().toString())) {
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });

    }

    /**
     * Duplicates are skipped by List.contains, which uses Recipient's equals; the listener hears
     * about the addition before the chips are redrawn.
     */
    public void addRecipient(Recipient recipient) {
        if (!selected.contains(recipient)) {
            selected.add(recipient);
            if (onRecipientsChangeListener != null) {
                onRecipientsChangeListener.onRecipientAdded(recipient);
            }
            setChips();
        }
    }

    /**
     * Walks backwards so a removal does not shift the entries still to be visited; a recipient
     * counts as removed once its value is no longer a substring of the text, so deleting any
     * character inside a chip drops it.
     */
    void checkForRemovedSpan() {
        for (int x = selected.size() - 1; x >= 0; x--) {
            Recipient recipient = selected.get(x);
            if (!getText().toString().contains(recipient.getValue())) {
                selected.remove(recipient);
                if (onRecipientsChangeListener != null) {
                    onRecipientsChangeListener.onRecipientRemoved(recipient);
                }
            }
        }
    }


    public void setChips() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < selected.size(); x++) {
            Recipient recipient = selected.get(x);
            sb.append(recipient.getValue());
            sb.append(" ");
        }
        if (sb.length() == 0) { //skip
        } else {
            SpannableStringBuilder ss = new SpannableStringBuilder(sb.toString());

            // spanStart is where each value begins in the built string and moves past the value
            // and its trailing space; values of 5 and 8 characters get spans [0,5) and [6,14).
            int spanStart = 0;
            for (int x = 0; x < selected.size(); x++) {
                final Recipient recipient = selected.get(x);
                // Each chip view is inflated fresh and turned into a bitmap, which the ImageSpan
                // draws in place of the value's characters.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_email_contact_span, null, false);
                bindSpan(recipient, v);
                Bitmap bitmap = getBitmapFromView(v);
                ImageSpan image = new ImageSpan(getContext(), bitmap);
                // Tapping a chip removes that recipient and rebuilds the chips from the rest, or
                // empties the text when it was the last.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        selected.remove(recipient);
                        if (onRecipientsChangeListener != null) {
                            onRecipientsChangeListener.onRecipientRemoved(recipient);
                        }
                        if (selected.isEmpty()) setText("");
                        setChips();
                    }
                };
                String email = recipient.getValue();
                // Exclusive at both ends, so text typed at a chip's edge does not join its span.
                ss.setSpan(image, spanStart, email.length() + spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(clickableSpan, spanStart, email.length() + spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStart += email.length() + 1;
            }

            // Replacing the text triggers the watcher again; the cursor is then moved to the end
            // so typing continues after the last chip.
            setText(ss);
            setSelection(getText().length());
        }
    }

    /**
     * An unmeasured view (height 0 or less) is measured, laid out at its measured size and drawn.
     * An already measured view is drawn at its current size over its background, or over white
     * when it has none.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap;
        if (view.getMeasuredHeight() <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
        } else {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

        }
        return bitmap;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Uses the same filtered list the dropdown was showing, so position maps to the clicked
        // row.
        Recipient recipient = contactsAdapter.filtered.get(position);
        addRecipient(recipient);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        Recipient r = (Recipient) selectedItem;
        return r.getValue();
    }

    /**
     * Fills the chip layout; contacts show their name and, when a photo uri exists, the photo,
     * while plain recipients show their value.
     */
    void bindSpan(Recipient r, View row) {
        ImageView icon = row.findViewById(com.veldaren.rocketl.R.id.email_contact_chip_iv);
        TextView name = row.findViewById(com.veldaren.rocketl.R.id.email_contact_chip_tv);
        if (r instanceof Contact) {
            Contact c = (Contact) r;
            if (c.getPhotoUri() != null) {
                Glide.with(icon).asBitmap().load(Uri.parse(c.getPhotoUri())).into(icon);
            }
            name.setText(c.getName());
        } else {
            name.setText(r.getValue());
            //TODO get another icon here
        }

    }

    public void setContactLimit(int contactLimit) {
        this.contactLimit = contactLimit;
    }

    /**
     * onRecipientAdded is called from addRecipient; onRecipientRemoved is called from
     * checkForRemovedSpan and from chip taps.
     */
    public interface OnRecipientsChangeListener {
        void onRecipientAdded(Recipient recipient);

        void onRecipientRemoved(Recipient recipient);
    }

}
