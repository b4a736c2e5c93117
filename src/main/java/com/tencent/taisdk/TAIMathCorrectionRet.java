/*
 * Plain data holder pairing a session id string with a list of items.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIMathCorrectionRet {
    public String sessionId;
    public List<TAIMathCorrectionItem> items;
}
