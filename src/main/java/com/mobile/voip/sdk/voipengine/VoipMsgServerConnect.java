/*
 * Plain holder for a server connect message: type, result and failure type.
 */
package com.mobile.voip.sdk.voipengine;

public class VoipMsgServerConnect {
    public String type = "";
    public int result = 0;
    public int failedType = 0;
}
