/*
 * A FrameLayout that wraps a horizontal RecyclerView listing the files attached to a mail, each
 * shown by name with an icon chosen from its extension. addAttachment appends to one shared list
 * and refreshes the adapter, and tapping an item asks for confirmation before removing it from
 * that same list. getAttachments returns the live list itself, so a caller's reference reflects
 * later adds and removals.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentView extends FrameLayout {
    private RecyclerView rv;

    private AttachmentAdapter adapter;

    /**
     * Backing list for the adapter and for getAttachments; the adapter indexes into it directly,
     * so every change must be followed by notifyDataSetChanged or the shown rows go stale.
     */
    List<Attachment> attachments = new ArrayList<>();

    public AttachmentView(Context context) {
        super(context);
        init(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from each constructor; the list fills the width and wraps its height, and items scroll
     * horizontally without reversal.
     */
    void init(Context context) {
        rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        adapter = new AttachmentAdapter();
        rv.setAdapter(adapter);

        addView(rv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * There is no duplicate check, so the same attachment can be listed twice; the whole list is
     * rebound after each add.
     */
    void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        adapter.notifyDataSetChanged();
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Raw adapter type, so onBindViewHolder casts each holder to AttachmentHolder.
     */
    class AttachmentAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_attachment, parent, false);
            final AttachmentHolder holder = new AttachmentHolder(v);

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The attachment is taken when the item is tapped, because holders are reused
                    // for different items and a second dialog may be confirmed after a refresh.
                    final Attachment attachment = attachments.get(holder.getAdapterPosition());
                    new AlertDialog.Builder(getContext())
                            .setMessage("Are you sure you want to remove this attachment?")
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removing by object rather than by index uses equals and
                                    // drops only the first match, so a position shift between
                                    // opening and confirming the dialog does not remove the wrong
                                    // row.
                                    attachments.remove(attachment);
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AttachmentHolder vh = (AttachmentHolder) holder;

            Attachment attachment = attachments.get(position);
            String ogName = attachment.getOgName();
            File file = attachment.getFile();
            String extension = attachment.getExtension();

            // Falls back to the file's own name when no original name is stored, so for example a
            // null name with a file called report.pdf shows report.pdf.
            String displayName = ogName == null ? file.getName() : ogName;

            vh.textView.setText(displayName);
            // The icon resource is looked up from the extension alone, not from the file contents.
            vh.imageView.setImageResource(FileUtils.getExtensionDrawable(extension));
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        class AttachmentHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView;

            public AttachmentHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(com.veldaren.rocketl.R.id.textView);
                imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
