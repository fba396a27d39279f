/*
 * Callback contract for reporting the outcome of a third-party action, with one of three result
 * codes, a token and a message.
 */
package com.torbedor.iReader.thirdAuthor;

/**
 * 第三方操作结果回调
 */
public interface NoteActionListener {
    int RESULT_OK = 1;
    int RESULT_CANCEL = 2;
    int RESULT_ERROR = 3;

    /**
     * @param payType    操作类型
     * @param resultCode 操作结果
     * @param data       操作返回数据
     * @param des        操作提示信息
     */
    void onPayResult(String payType, int resultCode, ThirdAuthToken data, String des);
}
