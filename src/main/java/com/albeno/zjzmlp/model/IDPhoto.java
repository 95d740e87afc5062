/*
 * Describes one photo variant with title, color, index and two URLs, parcelled field by field and
 * printed as Gson JSON.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class IDPhoto implements Parcelable {

    public String title;
    public String color;
    public int index;
    public String url;
    public String url_print;

    public IDPhoto() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * The read order must mirror writeToParcel exactly (title, color, index, url, url_print),
     * because a Parcel carries no field names and a mismatch misreads every later field.
     */
    protected IDPhoto(Parcel in) {
        title = in.readString();
        color = in.readString();
        index = in.readInt();
        url = in.readString();
        url_print = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(color);
        dest.writeInt(index);
        dest.writeString(url);
        dest.writeString(url_print);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to unparcel IDPhoto instances and arrays.
     */
    public static final Creator<IDPhoto> CREATOR = new Creator<IDPhoto>() {
        @Override
        public IDPhoto createFromParcel(Parcel in) {
            return new IDPhoto(in);
        }

        @Override
        public IDPhoto[] newArray(int size) {
            return new IDPhoto[size];
        }
    };
}
