/*
 * Parcelable summary of one SMS conversation: id, address, snippet, contact name and photo URI,
 * time, folder name and read and sent flags. The snippet is read and written through getMsg and
 * setMsg. writeToParcel and the Parcel constructor must keep the same field order, and the sent
 * flag is not parcelled, so it is true after unparcelling.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SMSThread implements Parcelable {
    private String _id;
    private String _address;
    private String _snippet;
    private String _contactName;
    /**
     * A new thread starts with "" here, but after a Parcel round trip an empty URI becomes null,
     * so callers can see either for "no photo".
     */
    private String _contactPhotoUri = "";
    /**
     * Must be set before parcelling, because writeToParcel unboxes it with writeLong.
     */
    private Long _time;
    private String _folderName;
    public static final Creator<SMSThread> CREATOR = new Creator<SMSThread>() {
        @Override
        public SMSThread createFromParcel(Parcel in) {
            return new SMSThread(in);
        }

        @Override
        public SMSThread[] newArray(int size) {
            return new SMSThread[size];
        }
    };
    private boolean _readState; // true if read
    /**
     * Not written to the Parcel, so any false value is lost when the thread is passed between
     * components.
     */
    private boolean sentState = true;

    public SMSThread() {
    }


    /**
     * Same order as writeToParcel: id, address, snippet, read flag as int, time, folder, contact
     * name, photo URI.
     */
    protected SMSThread(Parcel in) {
        _id = in.readString();
        _address = in.readString();
        _snippet = in.readString();
        _readState = in.readInt() == 1;
        _time = in.readLong();
        _folderName = in.readString();
        _contactName = in.readString();
        String contactPhotoUri = in.readString();
        if (TextUtils.isEmpty(contactPhotoUri)) contactPhotoUri = null;
        _contactPhotoUri = contactPhotoUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_address);
        dest.writeString(_snippet);
        dest.writeInt(_readState ? 1 : 0);
        dest.writeLong(_time);
        dest.writeString(_folderName);
        dest.writeString(_contactName);
        // A null URI is written as "", which the Parcel constructor turns back into null.
        dest.writeString(_contactPhotoUri != null ? _contactPhotoUri : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return _id;
    }

    public String getAddress() {
        return _address;
    }

    public String getMsg() {
        return _snippet;
    }

    public boolean getReadState() {
        return _readState;
    }

    public Long getTime() {
        return _time;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public void setMsg(String msg) {
        _snippet = msg;
    }

    public void setReadState(boolean readState) {
        _readState = readState;
    }

    public void setTime(Long time) {
        _time = time;
    }

    public String getFolderName() {
        return _folderName;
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

    public void setContactPhotoUri(String contactPhotoUri) {
        this._contactPhotoUri = contactPhotoUri;
    }

    public String getContactPhotoUri() {
        return _contactPhotoUri;
    }

}
