/*
 * Collects the parameters for a payment request. copy clones it through a Gson round trip,
 * checkValid requires productId and picId, and the Parcelable methods move it between Android
 * components.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PayOrderInfo implements Parcelable {

    public String productId = "";
    public String picId = "";
    public int index = 0;// 照片索引
    public int quantity = 0;
    public String payType = "";
    public String expressId = "";
    /**
     * addressId starts at -1 while strings start empty and counts at zero, so a fresh instance
     * fails checkValid.
     */
    public int addressId = -1;

    public static final String PAY_TYPE_WX = "wx";
    public static final String PAY_TYPE_ALI = "alipay";

    public PayOrderInfo() {
    }

    /**
     * Serializes to JSON and parses it back, giving a new object with the same values; all fields
     * are strings or ints, so no state is shared.
     */
    public static PayOrderInfo copy(PayOrderInfo oldInfo) {
        Gson gson = new Gson();
        String str = gson.toJson(oldInfo);
        return gson.fromJson(str, PayOrderInfo.class);
    }

    public boolean checkValid() {
        // TextUtils.isEmpty treats null and empty alike, so an instance with null ids is also
        // invalid.
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(picId);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    protected PayOrderInfo(Parcel in) {
        productId = in.readString();
        picId = in.readString();
        index = in.readInt();
        quantity = in.readInt();
        payType = in.readString();
        expressId = in.readString();
        addressId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(picId);
        dest.writeInt(index);
        dest.writeInt(quantity);
        dest.writeString(payType);
        dest.writeString(expressId);
        dest.writeInt(addressId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PayOrderInfo> CREATOR = new Creator<PayOrderInfo>() {
        @Override
        public PayOrderInfo createFromParcel(Parcel in) {
            return new PayOrderInfo(in);
        }

        @Override
        public PayOrderInfo[] newArray(int size) {
            return new PayOrderInfo[size];
        }
    };
}
