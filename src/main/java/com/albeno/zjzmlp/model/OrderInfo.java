/*
 * Represents an order record with status, product, print and delivery details, prices, quantity
 * and a nested UserAddress. It moves between Android components as a Parcelable, with the
 * constructor and writeToParcel keeping the same field order, and toString gives Gson JSON.
 * isPayed compares the status string against the STATUS constants, isDownloadOrder looks at
 * product_id and spec_id, and isPrint looks at is_print.
 */
package com.albeno.zjzmlp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class OrderInfo implements Parcelable {
    /**
     * These values are matched against the status field with case-sensitive equals calls.
     */
    public static final String STATUS_WAIT_PAY = "wait_pay";
    public static final String STATUS_WAIT_HANDLE = "wait_handle";
    public static final String STATUS_SUCC = "success";
    public static final String STATUS_CLOSED = "close";


    public String preview;
    public String order_id;
    public String created_at;
    public String status;
    public String status_msg;
    public String updated_at;
    public String product_id;
    /**
     * product_type, is_print and is_post are ints; isPrint treats any nonzero is_print as true.
     */
    public int product_type;
    public int is_print;
    public int is_post;
    public String spec_id;
    public String spec_name;
    public String express_name;
    public String express_code;
    public int quantity;
    public double pay_price;
    public double express_price;
    public UserAddress address;

    public OrderInfo() {
    }

    protected OrderInfo(Parcel in) {
        preview = in.readString();
        order_id = in.readString();
        created_at = in.readString();
        status = in.readString();
        status_msg = in.readString();
        updated_at = in.readString();
        product_id = in.readString();
        product_type = in.readInt();
        is_print = in.readInt();
        is_post = in.readInt();
        spec_id = in.readString();
        spec_name = in.readString();
        express_name = in.readString();
        express_code = in.readString();
        quantity = in.readInt();
        pay_price = in.readDouble();
        express_price = in.readDouble();
        // The nested address is read with UserAddress's class loader so its CREATOR can be found.
        address = in.readParcelable(UserAddress.class.getClassLoader());
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(preview);
        dest.writeString(order_id);
        dest.writeString(created_at);
        dest.writeString(status);
        dest.writeString(status_msg);
        dest.writeString(updated_at);
        dest.writeString(product_id);
        dest.writeInt(product_type);
        dest.writeInt(is_print);
        dest.writeInt(is_post);
        dest.writeString(spec_id);
        dest.writeString(spec_name);
        dest.writeString(express_name);
        dest.writeString(express_code);
        dest.writeInt(quantity);
        dest.writeDouble(pay_price);
        dest.writeDouble(express_price);
        // Passes flags on to the nested address, which is written last to match where the
        // constructor reads it.
        dest.writeParcelable(address, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Counts both success and wait_handle as paid; wait_pay, close, null or any other status
     * returns false.
     */
    public boolean isPayed() {
        return STATUS_SUCC.equals(status) || STATUS_WAIT_HANDLE.equals(status);
    }

    public boolean isDownloadOrder() {
        // 有下载高清图标示的是 就认为是一个下载订单
        return "download".equals(product_id) && !TextUtils.isEmpty(spec_id);
    }

    public boolean isPrint() {
        return is_print != 0;
    }
}
