/*
 * Describes a product entry with id, title, icon, type, md5 and two prices, parcelled field by
 * field and printed as Gson JSON.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class IDPhotoProduct implements Parcelable {
    public String id;
    public String title;
    /**
     * Prices are strings, not numbers, so any arithmetic needs parsing first; Gson and the parcel
     * both carry them unchanged.
     */
    public String price;
    public String append_price;
    public String type;
    public String icon;
    public String md5;

    public IDPhotoProduct() {
    }

    /**
     * All seven fields are strings read in the order writeToParcel writes them; reordering one
     * side scrambles the values silently, since a Parcel holds no names.
     */
    protected IDPhotoProduct(Parcel in) {
        id = in.readString();
        title = in.readString();
        price = in.readString();
        append_price = in.readString();
        type = in.readString();
        icon = in.readString();
        md5 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(append_price);
        dest.writeString(type);
        dest.writeString(icon);
        dest.writeString(md5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IDPhotoProduct> CREATOR = new Creator<IDPhotoProduct>() {
        @Override
        public IDPhotoProduct createFromParcel(Parcel in) {
            return new IDPhotoProduct(in);
        }

        @Override
        public IDPhotoProduct[] newArray(int size) {
            return new IDPhotoProduct[size];
        }
    };

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
