/*
 * Status values of a fee query reply, compared against DrasaLiaBean.mStatus.
 */
package app.drasalia;

public interface FeeStatusCodes {
    /**
     * 待处理
     */
    int STATUS_PENDING = 1;
    /**
     * 处理中
     */
    int STATUS_LOADING = 2;
    /**
     * 完成
     */
    int STATUS_DONE = 3;
    /**
     * 失败
     */
    int STATUS_FAILED = 4;
}
