/*
 * Describes one photo size option (id, title, size string, icon and a kb limit) that moves between
 * Android components as a Parcelable and prints as Gson JSON.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class IDPhotoItem implements Parcelable {
    public String id;// 如1寸，2寸等，用做比较和显示
    public String title;// 标题
    public String size;// 单位厘米，比如 X,Y
    public String icon;// ICON地址
    public int limit_size;// 照片大小，单位kb

    public IDPhotoItem() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Reads the four strings and then limit_size in the same order writeToParcel writes them, so
     * both methods must change together.
     */
    protected IDPhotoItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        size = in.readString();
        icon = in.readString();
        limit_size = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(icon);
        dest.writeInt(limit_size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this CREATOR to rebuild items and arrays of items from a Parcel.
     */
    public static final Creator<IDPhotoItem> CREATOR = new Creator<IDPhotoItem>() {
        @Override
        public IDPhotoItem createFromParcel(Parcel in) {
            return new IDPhotoItem(in);
        }

        @Override
        public IDPhotoItem[] newArray(int size) {
            return new IDPhotoItem[size];
        }
    };
}
