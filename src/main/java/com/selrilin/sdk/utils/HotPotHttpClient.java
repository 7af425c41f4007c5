/*
 * Holds one lazily built, process-wide Apache HttpClient with a fixed user agent, timeouts and a
 * thread-safe pooled connection manager. getHttpClient builds it on the first call.
 * closeHttpConnection shuts down its pool and clears it, so the next getHttpClient builds a fresh
 * one. Both methods are synchronized on the class, so building and closing cannot interleave.
 */
package com.selrilin.sdk.utils;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HotPotHttpClient {
    private static final String TAG = "HotPotHttpClient";
    private static HttpClient sHttpClient;
    private static String ERCS_HTTP_AGENT = "eRcs/Android";
    private static final MyLogger sLogger = MyLogger.getLogger(TAG);

    static {
        // Appends the version once at class load, so the agent string becomes eRcs/Android/1.0.
        StringBuffer sb = new StringBuffer();
        sb.append(ERCS_HTTP_AGENT);
        sb.append("/");
        sb.append("1.0");
        ERCS_HTTP_AGENT = sb.toString();
        sLogger.d("HotPotHttpClient UA = " + ERCS_HTTP_AGENT);
    }

    private HotPotHttpClient() {

    }

    public static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            HttpParams httpParams = new BasicHttpParams();

            HttpProtocolParams.setUserAgent(httpParams, ERCS_HTTP_AGENT);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            // Timeouts are in milliseconds: 5000 to wait for a pooled connection, 10000 to connect
            // and 15000 between reads. The pool allows 50 connections in all and 20 per route.
            ConnManagerParams.setTimeout(httpParams, 5000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            ConnManagerParams.setMaxTotalConnections(httpParams, 50);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // ThreadSafeClientConnManager lets the single shared client serve several threads at
            // once.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams,
                    schemeRegistry);
            sHttpClient = new DefaultHttpClient(conMgr, httpParams);
        }
        return sHttpClient;
    }

    public static synchronized void closeHttpConnection() {

        sLogger.w("closeHttpConnection");
        // There is nothing to close when no client exists, so repeated calls simply return.
        if (sHttpClient == null || sHttpClient.getConnectionManager() == null) {
            return;
        }

        sLogger.w("shutdown");
        sHttpClient.getConnectionManager().shutdown();
        sHttpClient = null;
    }

}
