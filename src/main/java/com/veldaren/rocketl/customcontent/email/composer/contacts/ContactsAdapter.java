/*
 * Supplies the dropdown rows for the recipient field and narrows them as the user types. The
 * constructor stores one list as both the full set and the shown set. ContactsFilter builds a new
 * shown list from the full set, and publishResults swaps it in. After that, getCount, getItem and
 * getView all read the shown list, so they stay in step. When no stored contact matches, typed
 * text that looks like an email or phone number is offered as a single new recipient.
 */
package com.veldaren.rocketl.customcontent.email.composer.contacts;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.myhomescreen.theme.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends ArrayAdapter<Recipient> implements Filterable {

    private Context context;
    private List<Recipient> contacts;
    /**
     * Protected so the text view's onItemClick can read the shown rows by position directly.
     */
    protected List<Recipient> filtered;
    private Filter filter = new ContactsFilter();

    public ContactsAdapter(Context context, int resource, List<Recipient> objects) {
        super(context, resource, objects);
        this.context = context;
        this.contacts = objects;
        // Both fields start as the same list, so the full set is shown until the first filter
        // result arrives; publishResults then points filtered at a new list or back at contacts.
        this.filtered = objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContactHolder holder;
        if (row == null) {
            // A row is inflated only when no recycled view is passed in, and its child views are
            // cached in a holder on the tag so reused rows skip the lookups.
            row = LayoutInflater.from(context).inflate(R.layout.item_contact_email, null, false);
            holder = new ContactHolder(row);
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }
        bindItem(position, holder);
        return row;
    }

    private void bindItem(int position, ContactHolder holder) {
        // Reads from the shown list, so position must stay below getCount, which returns that same
        // list's size.
        Recipient r = filtered.get(position);
        // Contacts show their name, address and photo, while a plain Recipient, such as one made
        // from typed text, shows its value on both lines with the placeholder icon.
        if (r instanceof Contact) {
            Contact c = (Contact) r;
            holder.nameTv.setText(c.getName());
            holder.emailTv.setText(c.getValue());
            holder.emailTv.setVisibility(View.VISIBLE);
            if (c.getPhotoUri() != null) {
                Glide.with(holder.imageView).asBitmap().load(Uri.parse(c.getPhotoUri())).into(holder.imageView);
            } else {
                // Set explicitly because a recycled row may still show the previous contact's
                // photo.
                holder.imageView.setImageResource(R.drawable.ic_placeholder_email_contact);
            }

        } else {
            holder.nameTv.setText(r.getValue());
            holder.emailTv.setText(r.getValue());
            holder.imageView.setImageResource(R.drawable.ic_placeholder_email_contact);
        }

    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Recipient getItem(int position) {
        return filtered.get(position);
    }

    class ContactHolder {
        TextView nameTv;
        TextView emailTv;
        ImageView imageView;

        public ContactHolder(View v) {
            nameTv = v.findViewById(com.veldaren.rocketl.R.id.item_contact_name_tv);
            emailTv = v.findViewById(com.veldaren.rocketl.R.id.item_contact_email_tv);
            imageView = v.findViewById(com.veldaren.rocketl.R.id.item_contact_icon_iv);
        }
    }

    class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            // A null constraint gives null results, which publishResults takes as a request to
            // show the full list again.
            if (constraint == null) {
                results = null;
            } else {
                results = new FilterResults();
                List<Recipient> filtered = new ArrayList<>();
                // Matching is a case-insensitive substring test on the name or the address, so
                // typing "AB" matches a name containing "ab", "Ab" or "AB".
                String query = constraint.toString().toLowerCase();

                for (int x = 0; x < contacts.size(); x++) {
                    Recipient recipient = contacts.get(x);
                    Contact contact = (Contact) recipient;
                    if ((contact.getName() != null && contact.getName().toLowerCase().contains(query)) || contact.getValue().toLowerCase().contains(query)) {
                        filtered.add(contact);
                    }
                }

                // count is taken before any typed recipient is added below; the results count
                // includes it, so the dropdown offers it.
                int count = filtered.size();
                // An email match is added exactly as typed. A phone match is parsed against the
                // device's default region and reformatted to international form, falling back to
                // the raw text if parsing or formatting throws.
                if (count == 0) {
                    //if we are trying to enter an email address or phone number,
                    //allow it to be added as a recipient
                    if (Patterns.EMAIL_ADDRESS.matcher(constraint).find()) {
                        filtered.add(new Recipient(constraint.toString()));
                    } else if (Patterns.PHONE.matcher(constraint).find()) {
                        try {
                            PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber parsed = instance.parse(constraint.toString(), Locale.getDefault().getCountry());
                            filtered.add(new Recipient(instance.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            filtered.add(new Recipient(constraint.toString()));
                        }
                    }
                }
                results.count = filtered.size();
                results.values = filtered;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches notify the list, so the dropdown redraws from whichever list filtered
            // now holds.
            if (results == null) {
                filtered = contacts;
                notifyDataSetChanged();
            } else {
                filtered = (List<Recipient>) results.values;
                notifyDataSetChanged();
            }
        }
    }


}
