/*
 * Serializable holder for four int flags, each bound by fastjson to the JSON key of the same name;
 * VipBean nests one under the key svip.
 */
package com.torbedor.iReader.ui.fetcher;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SVip implements Serializable {

    @JSONField(name = "isVipUser")
    public int isVipUser;

    @JSONField(name = "isVipBook")
    public int isVipBook;

    @JSONField(name = "isComicBook")
    public int isComicBook;

    @JSONField(name = "vBuy")
    public int vBuy;
}
