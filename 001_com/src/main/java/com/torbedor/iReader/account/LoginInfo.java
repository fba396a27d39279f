/*
 * Pairs a uid with a LoginType decoded from an int; unmapped codes become Unkonw.
 */
package com.torbedor.iReader.account;

public class LoginInfo{
    public LoginType loginType;
    public String uid;
    
    public LoginInfo(String uid,int type){
        this.uid = uid;
        this.loginType = LoginType.valueOf(type);
    }
}
