/*
 * POST variant of the HTTP task. Callers queue headers, form fields, file paths or a JSON string
 * before execute, and doInBackground assembles them into an HttpPost for the URL given as its
 * first argument. All queued headers are added, but the request carries a single entity. Each
 * later kind replaces the earlier one, so a JSON string wins over files and files win over form
 * fields. The body of a 200 is read as a UTF-8 string.
 */
package com.selrilin.sdk.utils.asyncTask;

import android.text.TextUtils;

import com.selrilin.sdk.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends HttpBaseTask {

    private static final String TAG = "HttpPostTask";
    private static final MyLogger sLogger = MyLogger.getLogger(TAG);

    private ArrayList<BasicNameValuePair> mNameValueArray;
    private ArrayList<BasicNameValuePair> mHeaderValueArray;
    private ArrayList<String> mFileArray;
    /**
     * Null by default. An empty string is treated the same way and sends no JSON entity.
     */
    private String mJsonEntity = null;

    public HttpPostTask() {
        mNameValueArray = new ArrayList<BasicNameValuePair>();
        mHeaderValueArray = new ArrayList<BasicNameValuePair>();
        mFileArray = new ArrayList<String>();
    }

    public void addNameValuePair(String name, String value) {
        mNameValueArray.add(new BasicNameValuePair(name, value));
    }

    public void addHeadValuePair(String name, String value) {
        mHeaderValueArray.add(new BasicNameValuePair(name, value));
    }

    /**
     * Takes a local file path. Entries that are empty or start with "http" are skipped when the
     * request is built.
     */
    public void addFileValuePair(String fileName) {
        mFileArray.add(fileName);
    }

    public void addJsonEntity(String jsonString){
        mJsonEntity = jsonString;
    }

    @Override
    protected String doInBackground(String... strings) {

        sLogger.d("HttpTask<POST>: " + mTaskName + " start!");

        sLogger.d("HttpPostTask = " + strings[0]);
        mHttpRequest = new HttpPost(strings[0]);

        // Add additional headers
        for (BasicNameValuePair pair : mHeaderValueArray) {
            mHttpRequest.addHeader(pair.getName(), pair.getValue());
        }

        // Form fields are URL-encoded as UTF-8. If the encoding fails, the request goes out
        // without this entity.
        if (mNameValueArray.size() > 0) {
            // form提交，不能和文件提交混用
            UrlEncodedFormEntity entity = null;
            try {
                entity = new UrlEncodedFormEntity(mNameValueArray, "UTF-8");
                ((HttpPost) mHttpRequest).setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The multipart entity uses this fixed boundary in browser-compatible mode. It is built
        // even when no files were queued but attached only when the file list is non-empty.
        String BOUNDARY = "*****";

        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                BOUNDARY, null);
        // Every existing file is added under the same part name, profileImageUrl, and missing
        // files are skipped without notice. If every path is skipped, the multipart entity is
        // still attached with no parts, replacing any form entity.
        if (mFileArray.size() > 0) {
            // 文件提交, 不能和form提交混用
            for (int i = 0; i < mFileArray.size(); i++) {
                String avatarImgUrl = mFileArray.get(i);
                if (TextUtils.isEmpty(avatarImgUrl) || avatarImgUrl.startsWith("http")) {

                } else {
                    File file = new File(avatarImgUrl);
                    if (file != null && file.exists()) {
                        entity.addPart("profileImageUrl", new FileBody(file));
                    }
                }
            }
            ((HttpPost) mHttpRequest).setEntity(entity);
        }

        // Set last, so it replaces any form or multipart entity already attached.
        if (!TextUtils.isEmpty(mJsonEntity)) {
            // Json数据提交
            try {
                StringEntity se = null;
                se = new StringEntity(mJsonEntity, "UTF-8");
                ((HttpPost) mHttpRequest).setEntity(se);
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }


        sLogger.d("request url:"+mHttpRequest.toString());

        return execute(false);

    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    protected String onHandleResponse(HttpEntity responseEntity) {

        String result = null;

        try {
            result = EntityUtils.toString(responseEntity, "UTF-8");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}
