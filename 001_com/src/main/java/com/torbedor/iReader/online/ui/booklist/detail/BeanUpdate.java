/*
 * Serializable holder for one book list's summary: counts, id, name, description, and two flags
 * kept as the strings "1" or "0", as the field notes say.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class BeanUpdate implements Serializable {


    private static final long serialVersionUID = 8440157263304885216L;

    /**
     * 总报道数
     **/
    public int mTotalRepNum;

    /**
     * 总书籍数
     **/
    public int mTotalBookCount;

    /**
     * 书单id
     **/
    public String mId;

    /**
     * 名称
     **/
    public String mName;

    /**
     * 简介
     **/
    public String mDescription;

    /**
     * 是否公开 [1]:true公开  [0]false非公开
     **/
    public String mIsPublic;

    /**
     * 是否可添加书籍 [1]:true可添加 [0]false不可添加
     **/
    public String mCanAdd;

    /**
     * The only accessor; every other field is read directly.
     */
    public int getTotalBookCount() {
        return mTotalBookCount;
    }
}
