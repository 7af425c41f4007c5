/*
 * Tracks file uploads to a server, keyed by an id the caller supplies. Each upload has one
 * registered listener, one status entry in filelist and, once the request is sent, one HTTP
 * handler. uploadFile builds a multipart POST carrying the account's bearer token, and it starts
 * the request only when the id has no listener yet. The request callback updates the status entry
 * and forwards start, progress, success and failure to whichever listener is registered for the id
 * at that moment. Success and failure both remove the id from all three collections before
 * notifying, and cancelUpload removes it and stops the request.
 */
package com.evrerel.ercs.discover.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.HttpHandler;
import com.evrerel.ercs.common.utils.xutils.http.RequestParams;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.utils.xutils.http.client.HttpRequest;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.main.manager.AccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadManager {
    /**
     * Current listener for each upload id. An id stays here from uploadFile until success, failure
     * or cancelUpload, and its presence is what marks the upload as running.
     */
    Map<String, UploadListener> mListeners = new HashMap<String, UploadListener>();
    /**
     * Handler of the running request for each id, which cancelUpload uses to stop it.
     */
    Map<String,HttpHandler> mHttpHandlers = new HashMap<String,HttpHandler>();

    /**
     * Returns a copy, so a caller iterating it is not affected when callbacks remove entries; the
     * listener objects themselves are shared.
     */
    public Map<String, UploadListener> getListeners() {
        return new HashMap<String, UploadListener>(mListeners);
    }
    List<MyStatusFile> filelist = new ArrayList<MyStatusFile>();

    /**
     * Returns the live list, not a copy, so entries appear and disappear in it as uploads start
     * and end.
     */
    public List<MyStatusFile> getFilelist() {
        return filelist;
    }

    /**
     * Status row for one upload as shown to the UI: the file, its percent progress, its parent
     * path and a status code, which uploadFile sets from SkyDisk's waiting and uploading
     * constants.
     */
    public class MyStatusFile {
        File file;
        int progress;
        String parentPath;
        int status;

        MyStatusFile(File file, int progress, int status, String parentPath) {
            this.file = file;
            this.progress = progress;
            this.status = status;
            this.parentPath = parentPath;

        }

        public File getFile() {
            return file;
        }

        public void setFile(File f) {
            this.file = f;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String p) {
            this.parentPath = p;
        }

        public int getProgress() {
            return progress;
        }

        public int getStatus() {
            return status;
        }

        public void setProgress(int p) {
            this.progress = p;
        }

        public void setStatus(int stat) {
            this.status = stat;
        }
    }

    public static final int FILE_CANCEL = 5;
    public static final int FILE_LOADING = 6;
    public static final int FILE_WAITING = 7;

    // 上传回调接口
    public interface UploadListener {
        public void onSuccess(SkyDisk sd);

        public void onStart();

        public void onProgress(int progress);

        public void onFailure();

        public String getID();
    }

    public static UploadManager instance = null;

    public UploadManager() {
    }

    /**
     * Creates the shared instance lazily; the method is synchronized so two concurrent first calls
     * do not create two instances.
     */
    public static synchronized UploadManager getInstance() {
        if (instance == null)
            instance = new UploadManager();
        return instance;
    }

    /**
     * Drops the listener, removes the first status entry whose file name equals the id, then
     * cancels and forgets the request handler. The status entry is matched by file name, so it is
     * found only when the id is the file's name.
     */
    public void cancelUpload(File f, String id) {
        mListeners.remove(id);
        for (int i = 0; i < filelist.size(); i++) {
            if (filelist.get(i).getFile().getName().equals(id)) {
                filelist.remove(i);
                break;
            }
        }
        // There is no handler to cancel if no upload was started under this id, or if it has
        // already finished.
        HttpHandler mHttpHandler = mHttpHandlers.get(id);
        if (mHttpHandler != null) {
            mHttpHandler.cancel();
        }
        mHttpHandlers.remove(id);
    }

    /**
     * Rebinds an upload that is already running to a new listener. When no listener is registered
     * for the id, nothing is stored, so this never starts tracking a new id.
     */
    public void getloadingInfo(File f, String id, UploadListener listener) {
        if (mListeners.get(id) != null) {
            mListeners.put(id, listener);
        }
    }

    /**
     * True while at least one id has a listener, that is, while some upload has been started and
     * has not yet finished, failed or been cancelled.
     */
    public boolean hasFileUPloading() {
        if (mListeners.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Starts an upload of f to serverPath under id. A second call with an id that is still
     * registered only swaps in the new listener and sends nothing, so one id never has two
     * requests in flight.
     */
    public void uploadFile(String serverPath, final File f, final String id, final String parentPath, String createrId, final UploadListener listener) {
        MyLogger.getLogger().d("UploadManager:url:" + serverPath);
        if (mListeners.get(id) != null) {
            //replace the original one
            mListeners.put(id, listener);
        } else {
            // add a new listener
            mListeners.put(id, listener);
            // The entry starts at 0 percent and waiting. The callbacks below change this same
            // object, and success or failure removes it by identity.
            final MyStatusFile myStatusFile = new MyStatusFile(f, 0, SkyDisk.FILE_WAITING, parentPath);
            filelist.add(myStatusFile);

            RequestParams params = new RequestParams();
            // The access token is read once, here, when the request is built.
            params.addHeader("Authorization", "Bearer " + AccountManager.getInstance().getAccess_token());
            f.getName();
            params.addBodyParameter("file", f);
            // Path and task_id are sent only when non-empty, so a null or "" value leaves them out
            // of the body.
            if (!TextUtils.isEmpty(parentPath)) {
                params.addBodyParameter("path", parentPath);
            }
            if (!TextUtils.isEmpty(createrId)) {
                params.addBodyParameter("task_id", createrId);
            }
            HttpUtils http = new HttpUtils();
            HttpHandler mHttpHandler = http.send(HttpRequest.HttpMethod.POST, serverPath, params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            myStatusFile.setStatus(SkyDisk.FILE_UPLOADING);
                            // The listener is looked up by id on each event rather than captured,
                            // so a listener swapped in through getloadingInfo or a repeat
                            // uploadFile receives the later events.
                            getListeners().get(id).onStart();

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            super.onLoading(total, current, isUploading);
                            // A zero total would divide by zero below, so it is reported as a
                            // failure instead. onFailure here tells the listener, so it is told
                            // only once.
                            if (total == 0) {
                                onFailure(null, null);
                            } else {
                                // The multiplication happens in long before the cast, so large
                                // files do not overflow. For example, 512 bytes sent of a
                                // 2048-byte total gives 100*512/2048 = 25.
                                int progress = (int) (100 * current / total);
                                myStatusFile.setProgress(progress);
                                getListeners().get(id).onProgress(progress);
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            MyLogger.getLogger().d("UploadManager:success" + responseInfo.result);
                            JSONObject ret = null;
                            try {
                                // A body that is not a JSON object is reported as a failure.
                                ret = (JSONObject) JSON.parse(responseInfo.result);
                            } catch (Exception e) {
                                MyLogger.getLogger().e("May hijack by 139!");
                                onFailure(null, null);
                                return;
                            }

                            SkyDisk sf = new SkyDisk();
                            if (ret.containsKey("is_dir")) {
                                sf.is_dir = ret.getBoolean("is_dir");
                            }

                            // fastjson's getLongValue yields 0 when create_time is absent, so no
                            // containsKey check is needed.
                            sf.createTime = ret.getLongValue("create_time");

                            if (ret.containsKey("path")) {
                                sf.filePath = ret.getString("path");
                                // The name is the text after the last slash: "docs/a.txt" gives
                                // "a.txt". A path with no slash gives lastIndexOf -1, so the
                                // substring starts at 0 and the name is the whole path.
                                sf.fileName = sf.filePath.substring(sf.filePath.lastIndexOf("/") + 1);
                            }

                            if (ret.containsKey("bytes")) {
                                sf.bytes = ret.getLongValue("bytes");
                            }

                            if (ret.containsKey("size_string")) {
                                sf.fileSize = ret.getString("size_string");
                            }

                            if (ret.containsKey("id")) {
                                sf.id = ret.getString("id");
                            }

                            if (ret.containsKey("creator_id")) {
                                sf.uploadCreator = ret.getString("creator_id");
                            }

                            if (ret.containsKey("version")) {
                                sf.version = ret.getString("version");
                            }

                            sf.status = SkyDisk.FILE_DONE;

                            // The listener is fetched before the id is removed, because it could
                            // not be found afterwards. State is cleared before the call, so the
                            // listener already sees the upload as finished.
                            UploadListener thisListener = getListeners().get(id);
                            mListeners.remove(id);
                            filelist.remove(myStatusFile);
                            mHttpHandlers.remove(id);
                            thisListener.onSuccess(sf);
                        }

                        @Override
                        public void onFailure(HttpException error, String errorMsg) {
                            MyLogger.getLogger().d("UploadManager:failure [" + (error != null ? error.getExceptionCode() : "") + "]" + errorMsg);
                            UploadListener thisListener = getListeners().get(id);
                            mListeners.remove(id);
                            filelist.remove(myStatusFile);
                            mHttpHandlers.remove(id);
                            thisListener.onFailure();
                        }
                    }
            );
            // The handler is stored only after send returns; from then on cancelUpload can find
            // it.
            mHttpHandlers.put(id, mHttpHandler);
        }
    }
}
