/*
 * An empty interface that declares no methods, so it only names a type.
 */
package com.mobile.voip.sdk.callback;

public interface VoIpEventCallBack {
}
