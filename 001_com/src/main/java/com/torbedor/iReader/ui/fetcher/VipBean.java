/*
 * Serializable target that fastjson maps a whole book read response into, holding the same four
 * int flags as SVip plus a nested SVip object under the key svip.
 */
package com.torbedor.iReader.ui.fetcher;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class VipBean implements Serializable {
    @JSONField(name = "isVipUser")
    public int isVipUser;

    @JSONField(name = "vBuy")
    public int vBuy;

    @JSONField(name = "svip")
    public SVip svip;

    @JSONField(name = "isVipBook")
    public int isVipBook;

    @JSONField(name = "isComicBook")
    public int isComicBook;
}
