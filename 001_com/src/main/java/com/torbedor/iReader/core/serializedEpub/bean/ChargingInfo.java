/*
 * Holds the charging terms for a read: fee type, cache limit, price, order URL and pricing text
 * from capitalised JSON keys, plus res, msg and status. Seven of its eight fields cross a Parcel;
 * discountInfo is not written and comes back null after unparcelling.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ChargingInfo implements Parcelable {
    @JSONField(name = "FeeType")
    public int    feeType;
    /**
     * Starts at -1, so a JSON payload without NextCacheMaxNum leaves -1 rather than 0; the Parcel
     * constructor overwrites it with whatever value was written.
     */
    @JSONField(name = "NextCacheMaxNum")
    public int    nextCacheMaxNum = -1;
    @JSONField(name = "Price")
    public float  price;//价格
    @JSONField(name = "OrderUrl")
    public String orderUrl;
    @JSONField(name = "DiscountInfo")
    public String discountInfo;//定价信息

    /**
     * These three carry no JSONField name, so fastjson matches them by field name.
     */
    public String res;
    public String msg;
    public int    status;

    public ChargingInfo() {
    }

    /**
     * Reads int, int, float, string, string, string, int, which is writeToParcel's order;
     * inserting discountInfo on one side only would shift res, msg and status.
     */
    protected ChargingInfo(Parcel in) {
        feeType = in.readInt();
        nextCacheMaxNum = in.readInt();
        price = in.readFloat();
        orderUrl = in.readString();
        res = in.readString();
        msg = in.readString();
        status = in.readInt();
    }

    public static final Creator<ChargingInfo> CREATOR = new Creator<ChargingInfo>() {
        @Override
        public ChargingInfo createFromParcel(Parcel in) {
            return new ChargingInfo(in);
        }

        @Override
        public ChargingInfo[] newArray(int size) {
            return new ChargingInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.feeType);
        dest.writeInt(this.nextCacheMaxNum);
        dest.writeFloat(this.price);
        dest.writeString(this.orderUrl);
        dest.writeString(this.res);
        dest.writeString(this.msg);
        dest.writeInt(this.status);
    }

    @Override
    public String toString() {
        return "ChargingInfo{" +
                "feeType=" + feeType +
                ", nextCacheMaxNum=" + nextCacheMaxNum +
                ", price=" + price +
                ", orderUrl='" + orderUrl + '\'' +
                ", res='" + res + '\'' +
                ", msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }
}
