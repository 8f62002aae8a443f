/*
 * Holds the key of one CollectedData record plus the live views used to find it on screen, and
 * parcels only the key.
 */
package com.zaltatro.datashow.dataviewer;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * path, parent_path, row, content 相当于底层传来的CollectedData的key</br>
 */
public class QueryPara implements Parcelable {
    public long path;
    public long parentPath;
    public long row;
    public long content;

    // info for search
    public View view;
    public boolean inList = false;
    public ViewGroup adapterView;
    public View dirChild;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the four long keys are written, in path, parentPath, row, content order, which
        // differs from CollectedData's order; view, inList, adapterView and dirChild are not
        // parceled, so a rebuilt copy has them null or false.
        parcel.writeLong(path);
        parcel.writeLong(parentPath);
        parcel.writeLong(row);
        parcel.writeLong(content);
    }

    /**
     * Reads the keys back in the same order writeToParcel wrote them.
     */
    protected QueryPara(Parcel parcel) {
        this.path = parcel.readLong();
        this.parentPath = parcel.readLong();
        this.row = parcel.readLong();
        this.content = parcel.readLong();
    }

    public QueryPara(){}

    public static final Creator<QueryPara> CREATOR = new Creator<QueryPara>() {
        @Override
        public QueryPara createFromParcel(Parcel parcel) {
            return new QueryPara(parcel);
        }

        @Override
        public QueryPara[] newArray(int i) {
            return new QueryPara[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints the view fields through their own toString, so they show as null for an instance
        // rebuilt from a Parcel.
        return "QueryPara{" +
                "path=" + path +
                ", parent_path=" + parentPath +
                ", row=" + row +
                ", content=" + content +
                ", view=" + view +
                ", inList=" + inList +
                ", adapterView=" + adapterView +
                ", dirChild=" + dirChild +
                '}';
    }
}
