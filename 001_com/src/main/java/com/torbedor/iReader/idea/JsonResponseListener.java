package com.torbedor.iReader.idea;

import com.torbedor.net.HttpEventListener;

/**
 * 数据请求结果监听
 *
 * @param <T>
 */
public interface JsonResponseListener<T> extends HttpEventListener {

    /**
     * 将结果进行转换
     *
     * @param repsonse
     * @return
     */
    JsonResponse<T> transformResult(JsonResponse<T> repsonse);

    /**
     * 请求失败
     *
     * @param code
     * @param msg
     */
    void onError(int code, String msg);

    /**
     * 请求数据成功，这里回传的是请求到的T对象
     *
     * @param result
     */
    void onSuccess(JsonResponse<T> result);
}
