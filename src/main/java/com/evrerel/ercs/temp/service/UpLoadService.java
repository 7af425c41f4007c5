/*
 * Uploads files to a storage server in the background, driven by commands sent through
 * startUploadService. An upload command parses a JSON list of SkyDisk records, keeps them in
 * fileList, and starts one FileUploadAsyncTask per existing file on a two-thread pool. A cancel
 * command looks up the task by file name in taskMap and cancels it. Each task posts a multipart
 * request and writes its progress and status into its own SkyDisk, which is the same object held
 * in fileList, so readers of fileList see the live state.
 */
package com.evrerel.ercs.temp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.main.manager.AccountManager;
import com.selrilin.sdk.entity.ProgressListener;
import com.selrilin.sdk.entity.ProgressOutHttpEntity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class UpLoadService extends Service {
    public static final int COMMAND_UPLOAD = 0x001;
    public static final int COMMAND_CANCEL = 0x002;
    public static final int COMMAND_PAUSE = 0x003;
    public static final int COMMAND_RELOAD = 0x004;

    public static final int FILE_CANCEL = 0x005;
    public static final int FILE_LOADING = 0x006;
    public static final int FILE_WAITING = 0x007;
    /**
     * Filled on upload and emptied only on cancel; a later file with the same name replaces the
     * earlier entry.
     */
    public HashMap<String, FileUploadAsyncTask> taskMap = new HashMap<String, FileUploadAsyncTask>();//key: skyDisk's fileName

    /**
     * Holds every requested record, including records whose file was missing and never started.
     */
    public ArrayList<SkyDisk> fileList = new ArrayList<SkyDisk>();

    public HashMap<String, Future> futureMap = new HashMap<String, Future>();

    /**
     * The json is a SkyDisk array for COMMAND_UPLOAD and a single SkyDisk object for
     * COMMAND_CANCEL.
     */
    public static void startUploadService(Context context, String json, int command) {
        Intent startIntent = new Intent(context, UpLoadService.class);
        startIntent.putExtra("skydisks", json);
        startIntent.putExtra("command", command);
        context.startService(startIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Two threads, so at most two uploads run at once and any further tasks wait in the pool's
     * queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(2);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        int command = bundle.getInt("command");
        // Only COMMAND_UPLOAD and COMMAND_CANCEL are acted on; other command values do nothing.
        if (command == COMMAND_UPLOAD) {
            String json = intent.getStringExtra("skydisks");
            List<SkyDisk> skyDisks = JSON.parseArray(json, SkyDisk.class);
            fileList.addAll(skyDisks);
            for (SkyDisk skyDisk : skyDisks) {
                File file = new File(skyDisk.filePath);
                // Records whose file no longer exists get no task and keep their status.
                if (file.exists()) {
                    FileUploadAsyncTask task = new FileUploadAsyncTask(skyDisk);
                    task.executeOnExecutor(executorService, file);
                    taskMap.put(skyDisk.fileName, task);
                }
            }
        } else if (command == COMMAND_CANCEL) {
            String json = intent.getStringExtra("skydisks");
            SkyDisk skyDisk = JSON.parseObject(json, SkyDisk.class);
            if (taskMap.containsKey(skyDisk.fileName)) {
                // cancel(true) interrupts the running upload; AsyncTask then calls onCancelled,
                // which marks the record failed, instead of onPostExecute.
                taskMap.remove(skyDisk.fileName).cancel(true);
            }
        }
        // The system does not recreate the service if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts running uploads and drops queued ones when the service stops.
        executorService.shutdownNow();
        super.onDestroy();
    }

    private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {
        private long totalSize;
        private SkyDisk skyDisk;
        private String resultJson;

        public FileUploadAsyncTask(SkyDisk skyDisk) {
            this.skyDisk = skyDisk;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(File... params) {
            MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
            entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entitys.setCharset(Charset.forName("UTF-8"));
            File file = params[0];
            entitys.addTextBody("fileName", file.getName());
            entitys.addPart("file", new FileBody(file));
            MyLogger.getLogger().d("文件路径：" + file.getAbsolutePath());
            HttpEntity httpEntity = entitys.build();
            // The full body size is taken before sending so that progress can be scaled against
            // it.
            totalSize = httpEntity.getContentLength();
            ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(httpEntity, new ProgressListener() {
                @Override
                public void transferred(long transferedBytes) {
                    // Scaled to 0..95 so that 100 is reached only after the server replies. For
                    // example, 500,000 of 1,000,000 bytes gives 500000*95/1000000 = 47 after
                    // integer division, and doing the multiplication in long keeps large files
                    // from overflowing.
                    publishProgress((int) (transferedBytes * 95 / totalSize));
                }
            });
            // The upload path is built from the logged-in account's corporation id.
            String url = HttpEqClient.HTTP_APP_SERVER + HttpEqClient.Sky.getUploadUrl(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            MyLogger.getLogger().w("url:" + url);
            // This is set on the worker thread, while progress and the final status are set on the
            // main thread by the AsyncTask callbacks.
            skyDisk.status = SkyDisk.FILE_UPLOADING;
            return uploadFile(url, progressHttpEntity);
        }

        @Override
        protected void onProgressUpdate(Integer... integer) {
            int progress = integer[0];
            skyDisk.progress = progress;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Success fills in the last 5 percent held back by the 95 scaling.
                skyDisk.progress = 100;
                skyDisk.status = SkyDisk.FILE_DONE;
            } else {
                skyDisk.status = SkyDisk.FILE_FAILED;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            skyDisk.status = SkyDisk.FILE_FAILED;
        }

        public Boolean uploadFile(String url, ProgressOutHttpEntity progressHttpEntity) {
            // Each upload gets a new client, which is shut down in finally, so no connection is
            // shared between tasks.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient
                    .getParams()
                    .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpPost httpPost = new HttpPost(url);
            // Sends the account's access token as a bearer token.
            httpPost.addHeader("Authorization", "Bearer " + AccountManager.getInstance().getAccess_token());
            httpPost.setEntity(progressHttpEntity);
            HttpResponse httpResponse;
            try {
                httpResponse = httpClient.execute(httpPost);
                MyLogger.getLogger().w("status code:" + httpResponse.getStatusLine().getStatusCode());
                // Only status 200 with a response body counts as success, and that body is kept in
                // resultJson; any other status or any exception returns false.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity resEntity = httpResponse.getEntity();
                    if (resEntity != null) {
                        resultJson = EntityUtils.toString(resEntity, "utf-8");
                        MyLogger.getLogger().w("返回json值：" + resultJson);
                        return true;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpClient != null) {
                    if (httpClient.getConnectionManager() != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
            return false;
        }
    }

}
