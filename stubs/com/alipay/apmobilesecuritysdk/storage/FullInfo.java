/*
 * Stand-in for the Alipay security SDK's FullInfo: BasicInfo plus the token's salt and version.
 */
package com.alipay.apmobilesecuritysdk.storage;

public class FullInfo extends BasicInfo {
    private final String tokenSalt;
    private final String tokenVersion;

    public FullInfo(String apdid, String apdidToken, String clientKey, String tokenSalt, String tokenVersion) {
        super(apdid, apdidToken, clientKey);
        this.tokenSalt = tokenSalt;
        this.tokenVersion = tokenVersion;
    }

    public String getTokenSalt() {
        return tokenSalt;
    }

    public String getTokenVersion() {
        return tokenVersion;
    }
}
