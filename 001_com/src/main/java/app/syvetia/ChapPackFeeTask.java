/*
 * Sends an order request for a chapter pack and, when it completes, turns the response into a
 * ChapPackFeeInfo for its observers according to the pack action. The pay-dialog and resume
 * actions expect a "chapPackDownload" result whose Data carries a Charging status and a
 * DownLoadInfo object, which is parsed into a new info. The batch action reads code and body
 * fields into the info given to the constructor. Success notifies observers with true and the
 * info; any other outcome, including a parse error, only reports progress.
 */
package app.syvetia;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONObject;

final class ChapPackFeeTask extends FeeTask {
    private int packAction;
    private ChapPackFeeInfo feeInfo;

    public ChapPackFeeTask(String orderUrl, int packAction, ChapPackFeeInfo chapPackFeeInfo) {
        super(orderUrl);
        this.packAction = packAction;
        this.feeInfo = chapPackFeeInfo;
    }

    @Override
    public final String getTaskKey() {
        // The prefix keeps this task's key apart from the FeeTask key it extends.
        return "ChapPackFeeTask_" + super.getTaskKey();
    }

    @Override
    protected int getBookId() {
        return super.getBookId();
    }

    @Override
    public void notifyTaskFinished() {
        try {
            if (packAction == ChapPackDownloadTask.ACTION_DOWNLOAD_PAY_DIALOG
                    || packAction == ChapPackDownloadTask.ACTION_DOWNLOAD_RESUME) {
                final JSONObject jsonObject = new JSONObject(resultData);
                final String aciton = jsonObject.optString("Result");
                final String jsonData = jsonObject.optString("Data");
                if (!StringUtil.isEmpty(aciton) && !StringUtil.isEmpty(jsonData)
                        && aciton.equalsIgnoreCase("chapPackDownload")) {
                    final JSONObject jsonDataObject = new JSONObject(jsonData);
                    final JSONObject json = jsonDataObject.optJSONObject("Charging");
                    if (json != null) {
                        int status = json.optInt("status", -1000);
                        // Status 0 and -1 both count as a successful order; a missing status
                        // defaults to -1000 and fails.
                        if (status == 0 || status == -1) {
                            APP.showToast(AppStrings.orderSuccessTip);
                            APP.sendEmptyMessage(601);
                            String downLoadInfoJsonStr = jsonDataObject.optString("DownLoadInfo");
                            if (!StringUtil.isEmpty(downLoadInfoJsonStr)) {
                                ChapPackFeeInfo chapPackInfo = JSON.parseObject(downLoadInfoJsonStr, ChapPackFeeInfo.class);
                                setChanged();
                                notifyObservers(true, chapPackInfo);
                            } else {
                                notifyTaskProgress();
                            }
                        } else {
                            notifyTaskProgress();
                        }
                    } else {
                        notifyTaskProgress();
                    }
                } else {
                    notifyTaskProgress();
                }
                // Returning here keeps the batch branch below from also running.
                return;
            } else if (packAction == ChapPackDownloadTask.ACTION_DOWNLOAD_BATCH) {
                final JSONObject jsonObject = new JSONObject(resultData);
                int code = jsonObject.optInt("code", -1);
                // A missing body makes the optInt calls below throw, and the catch turns that into
                // notifyTaskProgress.
                JSONObject jsonBody = jsonObject.optJSONObject("body");
                int maxChapId = jsonBody.optInt("maxChapId", 0);
                String bookName = jsonBody.optString("fileName", "");
                int type = jsonBody.optInt("type", -1);
                String downloadURL = jsonBody.optString("downUrl");

                // Type 0 fails even when code is 0. On success the caller's own fee info is
                // changed in place; a missing maxChapId gives endIndex 0, which
                // ChapPackDownloadTask later turns into -1.
                if (code == 0 && type != 0) {
                    String assetInfo = jsonBody.optString("assetInfo");
                    feeInfo.bookName = bookName;
                    feeInfo.downloadURL = downloadURL;
                    feeInfo.endIndex = maxChapId;
                    feeInfo.assetInfo = assetInfo;
                    setChanged();
                    notifyObservers(true, feeInfo);
                } else {
                    notifyTaskProgress();
                }
                return;
            }
        } catch (Exception e) {
            // Any JSON or parse error is reported and ends as progress, not as finished.
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
            notifyTaskProgress();
        }
    }
}
