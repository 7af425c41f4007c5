/*
 * GET variant of the HTTP task. doInBackground takes its first argument as the URL, builds an
 * HttpGet and delegates to execute, and the body of a 200 is read back as a UTF-8 string.
 */
package com.selrilin.sdk.utils.asyncTask;

import com.selrilin.sdk.utils.MyLogger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpGetTask extends HttpBaseTask {

    private static final String TAG = "HttpGetTask";
    private static final MyLogger sLogger = MyLogger.getLogger("HttpGetTask");

    @Override
    protected String doInBackground(String... strings) {

        sLogger.d("HttpTask<GET>: " + mTaskName + " start!");

        sLogger.d("HttpGetTask = " + strings[0]);
        // Only strings[0] is used, so the task must be started with at least one argument.
        mHttpRequest = new HttpGet(strings[0]);
        return execute(true);
    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    protected String onHandleResponse(HttpEntity responseEntity) {

        String result = null;
        // A read or parse failure is logged and yields null, so callers see no result even though
        // the code is 200.
        try {
            result = EntityUtils.toString(responseEntity, "UTF-8");
            sLogger.d("onHandleResponse=" + result);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
