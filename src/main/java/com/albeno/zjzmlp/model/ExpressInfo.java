/*
 * Carries one priced entry with id, title and note that moves between Android components as a
 * Parcelable and prints as Gson JSON.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class ExpressInfo implements Parcelable {

    public String id;
    public String title;
    public String note;
    public double price;

    public ExpressInfo() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (three strings, then a double);
     * changing one side without the other shifts every later value.
     */
    protected ExpressInfo(Parcel in) {
        id = in.readString();
        title = in.readString();
        note = in.readString();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(note);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild instances and typed arrays when unparcelling.
     */
    public static final Creator<ExpressInfo> CREATOR = new Creator<ExpressInfo>() {
        @Override
        public ExpressInfo createFromParcel(Parcel in) {
            return new ExpressInfo(in);
        }

        @Override
        public ExpressInfo[] newArray(int size) {
            return new ExpressInfo[size];
        }
    };
}
