/*
 * Plain record of one report, which Reporter.report writes to the log as JSON.
 */
package cloudapi;

/**
 * 上报数据
 */
public class ReportData {
    public String appId;
    public int code;
    public String message;
    public int type;
    public long costTime;
    public String sdkVersion;
    public String secretId;
    public String extra;
}
