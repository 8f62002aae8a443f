/*
 * Carries one collected record (four long identifiers, a text and a type code) between components
 * as a Parcelable; writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.zaltatro.datashow.dataviewer;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectedData implements Parcelable {
    public long row;
    public long content;
    public long path;
    public long parentPath;
    public String text;
    public int type;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order row, content, path, parentPath, text, type must match the Parcel
        // constructor's read order, or each later field is read into the wrong slot.
        parcel.writeLong(row);
        parcel.writeLong(content);
        parcel.writeLong(path);
        parcel.writeLong(parentPath);
        parcel.writeString(text);
        parcel.writeInt(type);
    }

    public CollectedData(){}

    protected CollectedData(Parcel parcel) {
        this.row = parcel.readLong();
        this.content = parcel.readLong();
        this.path = parcel.readLong();
        this.parentPath = parcel.readLong();
        this.text = parcel.readString();
        this.type = parcel.readInt();
    }

    public static final Creator<CollectedData> CREATOR = new Creator<CollectedData>() {
        @Override
        public CollectedData createFromParcel(Parcel parcel) {
            return new CollectedData(parcel);
        }

        @Override
        public CollectedData[] newArray(int i) {
            return new CollectedData[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
