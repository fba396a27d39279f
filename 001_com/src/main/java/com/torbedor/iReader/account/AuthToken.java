/*
 * Parcelable result of an authorization request, carrying the app uid, access token, expiry and an
 * error number across the AccountProvider binder interface. The fields are written in the fixed
 * order uid, token, expire, errorno. The Parcel constructor and readFromParcel must read them in
 * that same order to match writeToParcel. A token counts as valid only when both uid and token are
 * non-empty; expire and errorno play no part in that test.
 */
package com.torbedor.iReader.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AuthToken implements Parcelable {

    /**
     * All error numbers are negative; a fresh token has errorno 0.
     */
    public static final int ERR_CODE_NET_IO = -1;

    /**
     * 不支持AIDL通信的错误
     */
    public static final int ERR_CODE_AIDL_SECURITY = -102;

    /**
     * 非法AIDL通信的错误
     */
    public static final int ERR_CODE_AIDL_FAIL = -103;

    /**
     * 无效app
     */
    public static final int ERR_CODE_APP_INVAILD = -104;

    /**
     * App包过旧导致的错误
     */
    public static final int ERR_CODE_PACKAGE_OLD = -101;

    /**
     * 没有找到指定包的错误
     */
    public static final int ERR_CODE_NO_PACKAGE = -100;

    /**
     * 用户未进行授权登陆的错误
     */
    public static final int ERR_CODE_USER_CANCEL = -10;

    /**
     * 在没有登陆的情况下要求授权导致的错误
     */
    public static final int ERR_CODE_NO_ACCOUNT = -11;

    /**
     * 登陆失败导致的错误
     */
    public static final int ERR_CODE_LOGIN_FAIL = -12;

    /**
     * 未知的错误
     */
    public static final int ERR_CODE_UNKNOW = -500;


    private String uid;// 应用的用户id
    private String token;// 应用用于换取用户开放信息的access_token
    /**
     * Holds a count of seconds, as passed to setExpire, not an absolute timestamp.
     */
    private long expire;// accesstoken失效时间
    private int errorno;// 获取失败后的错误信息

    public AuthToken() {
    }

    public AuthToken(Parcel in) {
        uid = in.readString();
        token = in.readString();
        expire = in.readLong();
        errorno = in.readInt();
    }

    /**
     * A token that has a uid but empty token text, for example one that only received an error
     * number, is invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpire() {
        return expire;
    }

    /**
     * @param expirein token过期时间..单位-秒(s)
     */
    public void setExpire(long expirein) {
        this.expire = expirein;
    }

    public int getErrorno() {
        return errorno;
    }

    public void setErrorno(int errorno) {
        this.errorno = errorno;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(token);
        dest.writeLong(expire);
        dest.writeInt(errorno);
    }

    /**
     * The static CREATOR field is what the Parcelable mechanism looks up to rebuild instances from
     * a Parcel.
     */
    public static final Creator<AuthToken> CREATOR = new TokenCreator();

    static class TokenCreator implements Parcelable.Creator<AuthToken> {

        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    }

    /**
     * Refills an existing instance in place, as AIDL-generated code does for out and inout
     * parameters. The read order must match writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        uid = in.readString();
        token = in.readString();
        expire = in.readLong();
        errorno = in.readInt();
    }
}
