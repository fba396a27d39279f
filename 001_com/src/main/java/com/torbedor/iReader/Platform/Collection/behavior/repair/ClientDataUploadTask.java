/*
 * Uploads device parameters under the name "client" through RealTimeEventUploader. On success it
 * stores the current client-data sign in SPHelperTemp under CLIENT_DATA_SIGN_KEY; upload errors
 * are ignored.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

/**
 * 提交客户端数据
 */
public class ClientDataUploadTask extends RealTimeEventUploader {

    public ClientDataUploadTask() {
        // The parameters are built once, when the task is constructed, not when the upload runs.
        super("client", DeviceInfoHelper.buildClientDataParams());
    }

    @Override
    protected void onUploadSuccess() {
        LOG.d("ClientData Upload success");
        // The sign is recomputed at success time rather than taken from the parameters captured in
        // the constructor.
        String clientDataSign = DeviceInfoHelper.getClientDataSign(BEvent.getAppContext());
        SPHelperTemp.getInstance().setString(RepairConfig.CLIENT_DATA_SIGN_KEY, clientDataSign);
    }

    @Override
    protected void onUploadError() {
    }

}
