/*
 * Base AsyncTask that POSTs UTF-8 form fields and custom headers to the URL passed first to
 * execute, returning the body for status 200 and null otherwise. doInBackground reads both lists
 * once while building the request, so additions must happen before execute. Unlike the GET task it
 * leaves the client open. Subclasses call closeHttpConnection when finished, as
 * ConferenceEventTask does after its callback.
 */
package com.mobile.voip.sdk.api.utils.asyncTask;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends AsyncTask<String, Object, String> {
	private final static String TAG = "HttpPostTask";
    protected ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();
    protected ArrayList<BasicNameValuePair> mHeaderValueArray = new ArrayList<BasicNameValuePair>();
    protected HttpPost mhttpPost = null;
    protected HttpClient mHttpClient = null;
    protected HttpResponse mHttpResponse = null;

    public void addNameValuePair(String key, String value) {
        mNameValueArray.add(new BasicNameValuePair(key, value));
    }

    /**
     * Headers go through addHeader, so a repeated key is sent as several headers rather than
     * replacing the first.
     */
    public void addHeadValuePair(String key, String value) {
        mHeaderValueArray.add(new BasicNameValuePair(key, value));
    }

    @Override
    protected String doInBackground(String... servlet) {
    	mhttpPost = new HttpPost(servlet[0]);
    	setHttpClient();
        for(BasicNameValuePair header : mHeaderValueArray)
        {
        	mhttpPost.addHeader(header.getName(), header.getValue());
        }
         // With no fields added, the request is sent without a body.
         if (mNameValueArray.size() > 0) {
            try //表单参数按UTF-8编码
            {
            	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mNameValueArray, HTTP.UTF_8);
            	mhttpPost.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
         String result = null;
        try
        {
        	mHttpResponse = mHttpClient.execute(mhttpPost);
        	if(mHttpResponse.getStatusLine().getStatusCode() == 200)
        	{
        		result = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
        	}
        }catch (Exception e) {
              e.printStackTrace();
        }
      return result;
    }

    /**
     * Sets a 30-second connect timeout and a 20-second read timeout on a fresh client for each
     * run.
     */
    private synchronized void setHttpClient() {
    	mHttpClient = new DefaultHttpClient();
        mHttpClient.getParams()
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
        		20000);
    }

    protected synchronized void closeHttpConnection() {
		// Setting the field to null makes any later call do nothing.
		if (mHttpClient!=null&&mHttpClient.getConnectionManager()!=null) {
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient=null;
		}	
		
	}
    
   
}
