/*
 * Stand-in for the pass SDK's UserInfo bean: one saved token. Two entries are equal when they
 * belong to the same app and account.
 */
package cm.pass.sdk.bean;

public class UserInfo {
    private String accessToken;
    private String uid;
    private String appId;
    private long saveTime;
    private int expiresIn;
    private String account;
    private String uniqueId;
    private String passId;
    private String loginType;

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public long getSaveTime() { return saveTime; }
    public void setSaveTime(long saveTime) { this.saveTime = saveTime; }
    public int getExpiresIn() { return expiresIn; }
    public void setExpiresIn(int expiresIn) { this.expiresIn = expiresIn; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getPassId() { return passId; }
    public void setPassId(String passId) { this.passId = passId; }
    public String getLoginType() { return loginType; }
    public void setLoginType(String loginType) { this.loginType = loginType; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        return eq(appId, other.appId) && eq(account, other.account);
    }

    @Override
    public int hashCode() {
        return (appId == null ? 0 : appId.hashCode()) * 31 + (account == null ? 0 : account.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
