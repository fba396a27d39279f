/*
 * Holds the three values a QQ sign-in yields in ThirdAuthorManager; saveToken turns expiresIn,
 * given in seconds, into an absolute expiry time.
 */
package com.torbedor.iReader.thirdAuthor;

/**
 * A sign-in on an outside platform: the user's id there, the access token and its lifetime in
 * seconds.
 */
public class ThirdAuthToken {
    public String uid;
    public String accessToken;
    public long expiresIn;

    public ThirdAuthToken(String uid, String accessToken, long expiresIn) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }
}
