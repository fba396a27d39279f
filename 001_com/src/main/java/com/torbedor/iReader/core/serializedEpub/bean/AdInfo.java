/*
 * Fastjson fills these two public fields from the JSON keys Url and Desc named in the annotations.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

/** The advert an order carries: the link it opens and the text it shows. */
public class AdInfo {
    @JSONField(name = "Url")
    public String mUrl;
    @JSONField(name = "Desc")
    public String mDesc;
}
