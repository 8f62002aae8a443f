/*
 * Carries a user id and two name strings across a Binder. writeToParcel and the Parcel constructor
 * agree on the order, a long then two strings, and CREATOR builds instances through that
 * constructor.
 */
package com.zaltatro.datashow.dataviewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user logged in to the data viewer; labels carry the id as a pixel pattern and the name.
 */
public class UserInfo implements Parcelable {
    public long userId;
    public String nickname;
    public String userName;

    public UserInfo(long userId, String nickname, String userName) {
        this.userId = userId;
        this.nickname = nickname;
        this.userName = userName;
    }

    protected UserInfo(Parcel parcel) {
        // The readString calls run left to right, so nickname gets the first string and userName
        // the second; swapping either method's order would swap the names.
        this(parcel.readLong(), parcel.readString(), parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(userId);
        parcel.writeString(nickname);
        parcel.writeString(userName);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel parcel) {
            return new UserInfo(parcel);
        }

        @Override
        public UserInfo[] newArray(int i) {
            return new UserInfo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
