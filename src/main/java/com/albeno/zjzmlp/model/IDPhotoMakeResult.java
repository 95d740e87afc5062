/*
 * Holds the outcome of making a photo: a picture id, a print-version flag and a list of IDPhoto
 * entries, parcelled together and printed as Gson JSON.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class IDPhotoMakeResult implements Parcelable {

    public List<IDPhoto> photoList;
    public String picId;
    public boolean hasPrintVersion;

    public IDPhotoMakeResult() {
    }

    protected IDPhotoMakeResult(Parcel in) {
        picId = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel; any
        // nonzero byte reads as true.
        hasPrintVersion = in.readByte() != 0;
        // The list is created first because readList appends into an existing list instead of
        // returning one; IDPhoto's class loader lets it rebuild the entries.
        photoList = new ArrayList<>();
        in.readList(photoList, IDPhoto.class.getClassLoader());
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(picId);
        dest.writeByte((byte) (hasPrintVersion ? 1 : 0));
        dest.writeList(photoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IDPhotoMakeResult> CREATOR = new Creator<IDPhotoMakeResult>() {
        @Override
        public IDPhotoMakeResult createFromParcel(Parcel in) {
            return new IDPhotoMakeResult(in);
        }

        @Override
        public IDPhotoMakeResult[] newArray(int size) {
            return new IDPhotoMakeResult[size];
        }
    };
}
