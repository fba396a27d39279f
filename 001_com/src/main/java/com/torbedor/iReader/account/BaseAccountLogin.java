/*
 * Handles the server's reply to a login, bind or password flow: it parses the JSON, decides
 * whether the returned account may replace the current one, and writes the accepted account into
 * the Account singleton. After writing, checkAccountState registers an account or fetches a
 * missing zyeid. Cancellation uses one class-wide stamp shared by all instances under the class
 * lock: cancel() copies the same uptime into the shared and per-instance fields, and any later
 * stamp makes isCancelled false again. The static helpers add a timestamp and a signature to
 * request parameter maps.
 */
package com.torbedor.iReader.account;

import android.os.SystemClock;

import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseAccountLogin implements TaskController
{
    /**
     * Result codes for resultCode; parseLoginResponse itself sets -2 when a non-login flow returns
     * a different account.
     */
    public static final int ERROR_FAILED = -1;
    public static final int ERROR_ACCOUNT_CONFLICT = -2;
    public static final int ERROR_CANCELLED = -10;
    static final String TIMESTAMP_PARAM = "timestamp";
    static final String SIGN_PARAM = "sign";
    /**
     * Shared by every instance and read and written only under the BaseAccountLogin.class lock.
     */
    private static long lastChangeTime;
    protected IAccountChangeCallback accountChangeCallback;
    protected boolean newlyBound;
    protected boolean mergedFlag;
    protected LoginType loginType;
    protected String pcodeSid;
    protected String loginName;
    protected String message;
    protected int resultCode;
    private long localChangeTime;
    private boolean forgetFlag;
    private boolean thirdBindFlag;
    protected String tempUserName;

    public BaseAccountLogin() {
        this.tempUserName = "";
    }

    /**
     * Moving the shared stamp makes isCancelled false for every instance that cancelled earlier,
     * e.g. cancel at 5000 makes both stamps 5000 (cancelled), and updateChangeStamp at 5200 clears
     * it.
     */
    public static void updateChangeStamp() {
        synchronized (BaseAccountLogin.class) {
            BaseAccountLogin.lastChangeTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void cancel() {
        synchronized (BaseAccountLogin.class) {
            BaseAccountLogin.lastChangeTime = (this.localChangeTime = SystemClock.uptimeMillis());
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (BaseAccountLogin.class) {
            return BaseAccountLogin.lastChangeTime == this.localChangeTime;
        }
    }

    public void setAccountChangeCallback(final IAccountChangeCallback accountChangeCallback) {
        this.accountChangeCallback = accountChangeCallback;
    }

    /**
     * Returns true only when code is 0 and the account is accepted; resultCode and message are
     * stored even for failures. A missing code, msg, body, name or reg_type throws, which is
     * caught and yields false.
     */
    protected boolean parseLoginResponse(final String msg) {
        boolean accepted = false;
        try {
            final JSONObject jsonObject = new JSONObject(msg);
            this.resultCode = jsonObject.getInt("code");
            this.message = jsonObject.getString("msg");
            if (this.resultCode != 0) {
                return accepted;
            }
            final JSONObject body = jsonObject.getJSONObject("body");
            final String userName = body.getString("name");
            final String regType = body.getString("reg_type");
            final String token = body.optString("token", "");
            final String nick = body.optString("nick", "");
            final String avatar = body.optString("avatar", "");
            final String zyeid = body.optString("zyeid", "");
            this.pcodeSid = body.optString("pcode_sid", (String)null);
            this.newlyBound = body.optBoolean("is_newly_bind", false);
            this.mergedFlag = body.optBoolean("merged_flag", false);
            final String phone = body.optString("phone", "");
            // Login flows always continue here; change-password and phone-binding flows continue
            // only while the returned name matches the current one.
            if (this.isLoginFlow() || !this.isNameChanged(userName)) {
                if (this.accountChangeCallback != null && this.isLoginFlow()) {
                    // A callback veto leaves Account untouched; a third-party bind is still
                    // accepted when either name is empty or both are equal.
                    if (!this.accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                        if (this.thirdBindFlag) {
                            accepted = (StringUtil.isEmpty(Account.getInstance().getUserName()) || StringUtil.isEmpty(userName) || Account.getInstance().getUserName().equals(userName));
                        }
                        return accepted;
                    }
                }
                // Password-reset flows report success without writing any account data.
                if (this.loginType != LoginType.Forget && !this.forgetFlag) {
                    Account.getInstance().updateUserInfo(avatar, userName, regType, nick, token, phone);
                    Account.getInstance().setZyeid(zyeid);
                    Account.getInstance().setLoginInfo(this.loginName, this.loginType);
                    checkAccountState();
                }
                return true;
            }
            // a non-login flow returned a different account
            this.resultCode = -2;
            return accepted;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return accepted;
        }
    }

    protected boolean isLoginFlow() {
        return this.loginType != LoginType.ChangePwd && this.loginType != LoginType.BundPhone && this.loginType != LoginType.NeedBindPhone;
    }

    protected boolean isNameChanged(final String userName) {
        return !this.currentUserName().equals(userName);
    }

    /**
     * During NeedBindPhone the comparison uses tempUserName, which is empty unless a subclass sets
     * it.
     */
    private String currentUserName() {
        return (this.loginType == LoginType.NeedBindPhone) ? this.tempUserName : Account.getInstance().getUserName();
    }

    /**
     * The timestamp is added before sorting, so it is covered by the signature, while "sign" is
     * put afterwards and is never part of its own input.
     */
    public static void signParams(final Map<String, String> map) {
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("sign", Security.hash(Util.getSortedParamStr(map)));
    }

    /**
     * Same order as signParams, but the sorted string is signed through the current Account
     * instead of Security.hash.
     */
    public static void signParamsWithAccount(final Map<String, String> map) {
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("sign", Account.getInstance().sign(Util.getSortedParamStr(map)));
    }

    /**
     * Registration takes priority; a zyeid is fetched only for an existing account, and
     * ZyeidFetcher throttles repeated fetches.
     */
    public static void checkAccountState() {
        if (!Account.getInstance().hasAccount()) {
            new AutoRegister().register();
        }
        else if (!Account.getInstance().hasZyeid()) {
            new ZyeidFetcher().fetchZyeid(Account.getInstance().getUserName());
        }
    }

    public void setForgetFlag(final boolean forgetFlag) {
        this.forgetFlag = forgetFlag;
    }

    public void setThirdBindFlag(final boolean thirdBindFlag) {
        this.thirdBindFlag = thirdBindFlag;
    }

    /**
     * Key names matching the literals read in parseLoginResponse.
     */
    class LoginResponseKeys
    {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
        static final String NAME = "name";
        static final String REG_TYPE = "reg_type";
        static final String NICK = "nick";
        static final String AVATAR = "avatar";
        static final String TOKEN = "token";
        static final String NEW_PHONE = "newphone";
        static final String PCODE_SID = "pcode_sid";
        static final String IS_NEWLY_BIND = "is_newly_bind";
        static final String MERGED_FLAG = "merged_flag";
        static final String ZYEID = "zyeid";
        static final String PHONE = "phone";
    }
}
