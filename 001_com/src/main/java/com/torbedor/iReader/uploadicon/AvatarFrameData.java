/*
 * Holds one avatar frame: its id, image URL, expiry time and free flag, with a usability check and
 * a reset.
 */
package com.torbedor.iReader.uploadicon;

public class AvatarFrameData {

    public String avatarId;    //头像框Id
    public String avatarIcon;  //头像框图片URL
    public long deadline;      //失效时间(毫秒,就是系统时间)
    public boolean free;       //是否免费
    /**
     * A frame is usable if it is free or its deadline is still in the future. After clear(), it is
     * never usable.
     */
    public boolean isAvailable() {
        return  free || deadline > System.currentTimeMillis();
    }
    public void clear() {
        avatarId = null;
        avatarIcon = "";
        deadline = 0;
        free = false;
    }
}
