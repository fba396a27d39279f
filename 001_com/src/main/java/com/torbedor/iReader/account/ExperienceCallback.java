/*
 * Receives result codes and loaded or updated reading-experience data.
 */
package com.torbedor.iReader.account;

public interface ExperienceCallback {
    
    public void onResultCode(int resultCode);

    public void onExperienceLoaded(AccountExperienceResp resp);
    
    public void onExperienceUpdated(ExperienceUploadCache result);

}
