/*
 * Serializable holder that fastjson fills from the "assetList" key with a list of integers.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class AssetsAudio implements Serializable {

    @JSONField(name = "assetList")
    public List<Integer> assetList;
}
