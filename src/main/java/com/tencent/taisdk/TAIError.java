/*
 * Holds a result code, its text and a request id; the static error factory fills all three, and
 * success is also reported this way, as code 0 with desc null.
 */
package com.tencent.taisdk;

/**
 * 错误信息: code 0 is success, 1 a bad parameter, 2 a local or parse failure, 3 a transport
 * failure and 4 an error returned by the service, with its request id.
 */
public class TAIError {
    public int code;
    public String desc;
    public String requestId;

    public static TAIError error(int code, String desc, String requestId) {
        TAIError err = new TAIError();
        err.code = code;
        err.desc = desc;
        err.requestId = requestId;
        return err;
    }
}
