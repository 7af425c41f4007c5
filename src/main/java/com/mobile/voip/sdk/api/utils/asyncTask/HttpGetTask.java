/*
 * Base AsyncTask that performs one blocking HTTP GET on a background thread and hands the body to
 * onPostExecute in subclasses. The URL is the first execute argument. The result is the body for
 * status 200 and null for any other status, network error or read error, so subclasses treat null
 * as failure.
 */
package com.mobile.voip.sdk.api.utils.asyncTask;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpGetTask extends AsyncTask<String, Object, String> {
	private final static String TAG = "HttpGetTask";
    protected HttpClient mHttpClient;
    protected HttpUriRequest mHttpRequest;

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // Each run creates a new client with 20-second connect and read timeouts. The client is
        // shut down before returning, so its connections are never reused.
        mHttpClient = new DefaultHttpClient();
        mHttpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
        mHttpClient.getParams()
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

        HttpGet httpGet = new HttpGet(params[0]);
        HttpResponse response = null;
        try {

            response = mHttpClient.execute(httpGet);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                try {
                    // UTF-8 is only the fallback charset, used when the response declares none.
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                 System.out.println(params[0] + ",doInBackground------"
                        + responseCode);
            }
        } else {
             System.out.println(params[0]+ ",doInBackground---------------------->streamerrors");
        }

        mHttpClient.getConnectionManager().shutdown();
        return result;
    }
}
