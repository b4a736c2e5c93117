package cloudapi;

/**
 * Results arrive on a worker thread, not the caller's thread.
 */
public interface HttpCallback {
    /**
     * http请求结果
     * @param retCode 错误码
     * @param errMsg 错误信息
     * @param retryTimes 已重试次数
     * @param jsonInfo 结果json
     */
    void onResult(int retCode, String errMsg, int retryTimes, String jsonInfo);
}
