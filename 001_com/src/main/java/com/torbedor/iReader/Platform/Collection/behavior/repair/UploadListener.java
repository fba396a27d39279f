package com.torbedor.iReader.Platform.Collection.behavior.repair;

public interface UploadListener {
    /**
     * 处理上传失败的情况
     *
     * @return true - 已由监听者处理，不再记录失败事件
     * false - 记录为失败事件
     */
    boolean handleUploadFailure();

    /**
     * 上传成功
     */
    boolean onUploadSuccess();
}
