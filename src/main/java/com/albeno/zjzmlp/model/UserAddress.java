/*
 * Stores a delivery address as strings that all start empty, with helpers that join province, city
 * and area into display text and check completeness. fromJSONString and copy always return an
 * instance, never null, and clear resets every field to empty. The Parcelable methods write and
 * read the seven strings in the same order.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class UserAddress implements Parcelable {

    public String addressId = "";
    public String name = "";
    public String tel = "";
    public String province = "";
    public String city = "";
    public String area = "";
    public String street = "";// 门牌号

    public UserAddress() {
    }

    public String getSimpleAddress() {
        String str = "";
        // When province and city match, city is dropped: province Beijing, city Beijing, area
        // Chaoyang gives "Beijing  Chaoyang" with two spaces.
        if (TextUtils.equals(province,city)){
            str = province + "  " + area;
        }else{
            str = province + " " + city + " " + area;
        }

        // trim removes edge spaces, so with all three parts empty the result is empty and isValid
        // fails.
        return str.trim();
    }

    public String getDetailAddress() {
        // street is appended with no separator.
        return getSimpleAddress() + street;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(addressId)
                && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(tel)
                && !TextUtils.isEmpty(getSimpleAddress())
                && !TextUtils.isEmpty(street);
    }

    public static UserAddress fromJSONString(String jsonStr) {
        Gson gson = new Gson();
        UserAddress addr = null;
        if (TextUtils.isEmpty(jsonStr)) {
            addr = new UserAddress();
        } else {
            // Fields missing from the JSON keep their empty defaults because Gson uses the
            // no-argument constructor; a null result also falls back to an empty address, while
            // malformed JSON throws.
            addr = gson.fromJson(jsonStr, UserAddress.class);
            if (addr == null) {
                addr = new UserAddress();
            }
        }

        return addr;
    }

    public static UserAddress copy(UserAddress oldInfo) {
        UserAddress addr = new UserAddress();
        // A null source yields an empty address rather than null.
        if (oldInfo != null) {
            addr.addressId = oldInfo.addressId;
            addr.name = oldInfo.name;
            addr.tel = oldInfo.tel;
            addr.province = oldInfo.province;
            addr.city = oldInfo.city;
            addr.area = oldInfo.area;
            addr.street = oldInfo.street;
        }

        return addr;
    }

    public void clear() {
        addressId = "";
        name = "";
        tel = "";
        province = "";
        city = "";
        area = "";
        street = "";
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    protected UserAddress(Parcel in) {
        addressId = in.readString();
        name = in.readString();
        tel = in.readString();
        province = in.readString();
        city = in.readString();
        area = in.readString();
        street = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressId);
        dest.writeString(name);
        dest.writeString(tel);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(area);
        dest.writeString(street);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in);
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };
}
