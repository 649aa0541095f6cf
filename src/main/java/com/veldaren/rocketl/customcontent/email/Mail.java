/*
 * Holds one email message as plain public fields and can be passed through Android Parcels.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order, and
 * their null handling differs by field, so a change to one side must be mirrored on the other.
 * InboxPollingService fills instances from Gmail replies, and RealmMail.toMail fills them from
 * storage.
 */
package com.veldaren.rocketl.customcontent.email;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Mail implements Parcelable {
    public static final Creator<Mail> CREATOR = new Creator<Mail>() {
        @Override
        public Mail createFromParcel(Parcel in) {
            return new Mail(in);
        }

        @Override
        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };
    public String id;
    public String threadId;
    public String headerMessageID;
    public String headerReplyTo;
    public String headerInReplyTo;
    public String to;
    public String subject;
    public String from;
    public String accountId;
    public String label;
    public Long timestamp;
    public String snippet;
    /**
     * Left null when no body is known; Parcel round trips keep that, because an empty body read
     * back turns into null.
     */
    public String body;
    /**
     * Flags are written as single bytes, 1 or 0, and any non-zero byte reads back as true.
     */
    public boolean fetched;
    public boolean read;
    public long historyId;

    public Mail() {
    }

    protected Mail(Parcel in) {
        id = in.readString();
        from = in.readString();
        to = in.readString();
        subject = in.readString();
        snippet = in.readString();
        label = in.readString();
        // A leading flag byte tells a null timestamp (0) from a present one (1, followed by the
        // long).
        if (in.readByte() == 0) {
            timestamp = null;
        } else {
            timestamp = in.readLong();
        }
        accountId = in.readString();
        fetched = in.readByte() != 0;
        read = in.readByte() != 0;
        historyId = in.readLong();
        body = in.readString();
        // A null body is written as "" and turned back into null here, so an empty body also comes
        // back as null.
        if (TextUtils.isEmpty(body)) {
            body = null;
        }
        threadId = in.readString();
        headerMessageID = in.readString();
        headerReplyTo = in.readString();
        headerInReplyTo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(subject);
        dest.writeString(snippet);
        dest.writeString(label);
        if (timestamp == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(timestamp);
        }
        dest.writeString(accountId);
        dest.writeByte((byte) (fetched ? 1 : 0));
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeLong(historyId);
        // Null body, headerReplyTo and headerInReplyTo are written as "". Only body is turned back
        // into null when read, so a null headerReplyTo returns as "".
        dest.writeString(body == null ? "" : body);
        dest.writeString(threadId);
        dest.writeString(headerMessageID);
        dest.writeString(headerReplyTo == null ? "" : headerReplyTo);
        dest.writeString(headerInReplyTo == null ? "" : headerInReplyTo);
    }
}
