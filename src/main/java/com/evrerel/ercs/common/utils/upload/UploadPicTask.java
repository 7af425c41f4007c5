package com.evrerel.ercs.common.utils.upload;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;

import java.io.File;

/**
 * Uploads the given pictures one after another to the file host and hands back a JSON array of
 * the upload replies (real_link, small_link, ...) with img_width / img_height added, or null when
 * an upload fails or nothing was uploaded.
 */
public class UploadPicTask extends AsyncTask<String, Void, String> {

    public interface UploadPicListener {
        void onFinish(String imgArray);
    }

    private final UploadPicListener listener;

    public UploadPicTask(UploadPicListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... paths) {
        JSONArray imgArray = new JSONArray();
        for (String path : paths) {
            File sendFile = new File(path);
            if (!sendFile.exists()) {
                continue;
            }
            String compressed = BitmapUtil.getCompressFile(sendFile.getAbsolutePath());
            if (compressed != null) {
                sendFile = new File(compressed);
            }
            UploadFileAsync.ResponseHandler response = UploadFileAsync.post(UploadFileAsync.IMAGE_UPLOAD, sendFile, null);
            MyLogger.getLogger().d("UploadPicTask [" + response.statusCode + "]" + response.responseString);
            if (response.statusCode != 200) {
                return null;
            }
            try {
                JSONObject img = JSONObject.parseObject(response.responseString);
                int[] rect = BitmapUtil.imageCompressBack(sendFile.getAbsolutePath());
                if (!img.containsKey("img_width")) img.put("img_width", String.valueOf(rect[0]));
                if (!img.containsKey("img_height")) img.put("img_height", String.valueOf(rect[1]));
                imgArray.add(img);
            } catch (Exception e) {
                MyLogger.getLogger().e("UploadPicTask, reply is not JSON", e);
                return null;
            }
        }
        return imgArray.isEmpty() ? null : imgArray.toJSONString();
    }

    @Override
    protected void onPostExecute(String imgArray) {
        if (listener != null) {
            listener.onFinish(imgArray);
        }
    }
}
