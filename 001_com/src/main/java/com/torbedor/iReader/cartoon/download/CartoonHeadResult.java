/*
 * Serializable pair of a cartoon paint head and its header with the fee type, set in the
 * constructor and read through public fields.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.PaintLoader.CartoonHeader;

import java.io.Serializable;

public class CartoonHeadResult implements Serializable {
    public CartoonPaintHead mHead;

    public int mFeeType;

    public CartoonHeader mHeader;

    public CartoonHeadResult(int feeType, CartoonHeader header, CartoonPaintHead head) {
        mFeeType = feeType;
        mHead = head;
        mHeader = header;
    }
}
