/*
 * Parcelable value object for one SMS: id, address, body, contact name and photo URI, thread id,
 * time, folder name and read and sent flags. writeToParcel and the Parcel constructor must read
 * and write the fields in the same order. The sent flag is not parcelled, so a copy rebuilt from a
 * Parcel always reports true. A null photo URI travels as an empty string and comes back as null.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SMSMessage implements Parcelable {
    private String _id;
    private String _address;
    private String _msg;
    private String _contactName;
    private String _contactPhotoUri;
    private String threadId;
    /**
     * Boxed, but writeToParcel unboxes it with writeLong, so it must be set before the message is
     * parcelled.
     */
    private Long _time;
    private String _folderName;
    public static final Creator<SMSMessage> CREATOR = new Creator<SMSMessage>() {
        @Override
        public SMSMessage createFromParcel(Parcel in) {
            return new SMSMessage(in);
        }

        @Override
        public SMSMessage[] newArray(int size) {
            return new SMSMessage[size];
        }
    };
    private boolean _readState; // true if read
    /**
     * Not parcelled; an unparcelled copy is back to true even if it was set to false before.
     */
    private boolean sentState = true;

    public SMSMessage() {
        _readState = false;
    }

    /**
     * Reads in write order: id, address, body, read flag as int, time, folder, contact name,
     * thread id, photo URI.
     */
    protected SMSMessage(Parcel in) {
        _id = in.readString();
        _address = in.readString();
        _msg = in.readString();
        _readState = in.readInt() == 1;
        _time = in.readLong();
        _folderName = in.readString();
        _contactName = in.readString();
        threadId = in.readString();
        String contactPhotoUri = in.readString();
        // Converts the empty-string placeholder back to null, so an empty URI set before
        // parcelling also returns as null.
        if (TextUtils.isEmpty(contactPhotoUri)) contactPhotoUri = null;
        _contactPhotoUri = contactPhotoUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_address);
        dest.writeString(_msg);
        dest.writeInt(_readState ? 1 : 0);
        dest.writeLong(_time);
        dest.writeString(_folderName);
        dest.writeString(_contactName);
        dest.writeString(threadId);
        // Writes null as "" to pair with the empty-to-null conversion on read.
        dest.writeString(_contactPhotoUri != null ? _contactPhotoUri : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return _id;
    }

    public boolean getReadState() {
        return _readState;
    }

    public String getAddress() {
        return _address;
    }

    public String getMsg() {
        return _msg;
    }

    public Long getTime() {
        return _time;
    }

    public String getFolderName() {
        return _folderName;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public void setMsg(String msg) {
        _msg = msg;
    }

    public void setReadState(boolean readState) {
        _readState = readState;
    }

    public void setTime(Long time) {
        _time = time;
    }

    public void setFolderName(String folderName) {
        _folderName = folderName;
    }

    public void setContactName(String contactName) {
        this._contactName = contactName;
    }

    public String getContactName() {
        return _contactName;
    }

    public String getContactPhotoUri() {
        return _contactPhotoUri;
    }

    public void setContactPhotoUri(String contactPhotoUri) {
        this._contactPhotoUri = contactPhotoUri;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isSentState() {
        return sentState;
    }

    public void setSentState(boolean sentState) {
        this.sentState = sentState;
    }
}
