package com.torbedor.iReader.module;

/**
 * 模块加载监听者
 */
abstract public interface IModuleListener<T> {
    /**
     * 当加载成功后回调binder
     */
    void onBinded(T binder);

    /**
     * 当异步加载失败后回调
     *
     * @param errorCode 错误码
     * @param des       错误描述
     */
    void onUnbinded(int errorCode, String des);
}
