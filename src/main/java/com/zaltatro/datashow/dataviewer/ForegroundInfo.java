/*
 * Carries three label-style ints across a Binder. writeToParcel writes background colour, text
 * colour and text size in that order. The Parcel constructor reads them back in the same order
 * through the main constructor, so CREATOR rebuilds an equal object on the other side.
 */
package com.zaltatro.datashow.dataviewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Label colours and text size, as the data viewer service sets them.
 */
public class ForegroundInfo implements Parcelable {
    public int backgroundColor;
    public int textColor;
    public int textSize;

    public ForegroundInfo(int backgroundColor, int textColor, int textSize) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    protected ForegroundInfo(Parcel parcel) {
        // Java evaluates the three readInt arguments left to right, which matches the write order;
        // reordering either side would swap the colours.
        this(parcel.readInt(), parcel.readInt(), parcel.readInt());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(backgroundColor);
        parcel.writeInt(textColor);
        parcel.writeInt(textSize);
    }

    public static final Creator<ForegroundInfo> CREATOR = new Creator<ForegroundInfo>() {
        @Override
        public ForegroundInfo createFromParcel(Parcel parcel) {
            return new ForegroundInfo(parcel);
        }

        @Override
        public ForegroundInfo[] newArray(int i) {
            return new ForegroundInfo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
