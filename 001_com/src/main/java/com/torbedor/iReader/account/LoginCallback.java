package com.torbedor.iReader.account;

public interface LoginCallback
{
    /**
     * onStart is called before the request is sent.
     */
    void onStart();
    
    /**
     * 
     * @param netConnected : true, have network; false, no network;
     * @param userName : when success, userName != null, while failed : userName == null;
     * @param resultCode : result code;
     * @param token : token string;
     * @param phone : phone number;
     * @param isNew : of new registered;
     * @param isTemp : of temp account;
     */
    void onResult(boolean netConnected, String userName, int resultCode, String token, String phone, boolean isNew, boolean isTemp);
}
