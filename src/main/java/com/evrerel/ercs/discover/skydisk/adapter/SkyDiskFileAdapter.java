/*
 * Shows a cloud-disk folder listing in a RecyclerView and drives file uploads from the rows it
 * binds. An entry whose version equals "back" gets a go-back row, and every other entry gets a
 * file row. Binding a file row in the waiting state starts an upload through UploadManager, and
 * binding one in the uploading state reattaches to an upload already running. A listener built per
 * bind updates the row and the shared entry, refreshes the list and posts a TaskFileUploadEvent on
 * success or failure. Clicks, delete choices and cancels go out through the two listener
 * interfaces set after construction.
 */
package com.evrerel.ercs.discover.skydisk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.task.TaskFileUploadEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.discover.manager.UploadManager;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.main.manager.AccountManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 网盘文件列表适配器
 */
public class SkyDiskFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
     * row layout.
     */
    private static final int ITEM_BACK = 0;
    private static final int ITEM_FILE = 1;

    private Context mContext;
    private Handler mHandler;
    /**
     * Folder path stack; only its last element is read, as the target folder of a waiting upload,
     * so it must be non-empty whenever a waiting entry is bound.
     */
    private List<String> mpath;
    /**
     * Passed unchanged to UploadManager.uploadFile for each waiting entry.
     */
    private String url;
    private List<SkyDisk> list = null;
    /**
     * Formats createTime of finished files to minute precision, with no seconds shown.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    private OnItemClickListener mOnItemClickListener = null;
    private OnCancelClickListener mOnCancelClickListener = null;

    /**
     * Stays null unless the six-argument constructor is used; it is handed to uploadFile as is.
     */
    private String taskId = null;

    /**
     * Keeps the caller's list reference; the adapter removes entries from it on upload failure and
     * on cancel, so the caller sees those removals.
     */
    public SkyDiskFileAdapter(List<SkyDisk> list, Context context, String url, Handler handler, List<String> path, String taskId) {
        this.list = list;
        this.mContext = context;
        this.mHandler = handler;
        this.mpath = path;
        this.url = url;
        this.taskId = taskId;
    }

    /**
     * Same as the six-argument form, but taskId stays null, so uploads are started with a null
     * task id.
     */
    public SkyDiskFileAdapter(List<SkyDisk> list, Context context, String url, Handler handler, List<String> path) {
        this.list = list;
        this.mContext = context;
        this.mHandler = handler;
        this.mpath = path;
        this.url = url;
    }

    /**
     * Leaves both the handler and taskId null.
     */
    public SkyDiskFileAdapter(List<SkyDisk> list, Context context, String url, List<String> path) {
        this.list = list;
        this.mContext = context;
        this.mpath = path;
        this.url = url;
    }

    /**
     * Optional; every click handler checks for null before calling it, so an unset listener just
     * ignores clicks and delete choices.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Optional; cancelling still removes the row when no listener is set.
     */
    public void setOnCancelClickListener(OnCancelClickListener listener) {
        mOnCancelClickListener = listener;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The version field doubles as a row marker; position must be inside the list or get
        // throws.
        return ("back".equals(list.get(position).version)) ? ITEM_BACK : ITEM_FILE;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than ITEM_BACK falls through to the file row layout.
        RecyclerView.ViewHolder holder = null;
        View view = null;
        if (ITEM_BACK == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.skydisk_file_go_back_item, parent, false);
            holder = new GoBackViewItemHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.skydisk_file_item, parent, false);
            holder = new ViewItemHolder(view);
        }
        
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The same entry object is captured by every callback below, so they act on the entry, not
        // on the position.
        final SkyDisk skyDisk = list.get(position);
        
        // The branch is picked from the holder class, which matches the view type only because
        // onCreateViewHolder maps each type to one holder class.
        if (holder instanceof GoBackViewItemHolder) {
            final GoBackViewItemHolder goBackViewItemHolder = (GoBackViewItemHolder) holder;
            goBackViewItemHolder.mHeadIv.setImageResource(R.drawable.cloud_return_02);
            goBackViewItemHolder.mNameTv.setText("返回上一级");
            goBackViewItemHolder.mMainRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the click only when ViewUtil.canClick() allows it and a listener is
                    // set; the back row passes its own entry.
                    if (ViewUtil.canClick() && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(skyDisk);
                    }
                }
            });
            
        } else {
            final ViewItemHolder viewItemHolder = (ViewItemHolder) holder;
            // A new listener is created on every bind, so each rebind of an uploading row hands a
            // fresh one to getloadingInfo.
            final UploadManager.UploadListener newListener = new UploadManager.UploadListener() {
                @Override
                public void onStart() {
                    // Progress and upload state are shown only when the captured entry exists.
                    // onProgress below writes to the bar only while this holder still shows that entry.
                    MyLogger.getLogger().e("SkyDiskFileAdapter" + getID() + "onstart");
                    if (skyDisk != null) {
                        // Marking the entry as uploading makes a later bind take the
                        // getloadingInfo branch instead of calling uploadFile again.
                        skyDisk.status = SkyDisk.FILE_UPLOADING;
                        viewItemHolder.mContentTv.setVisibility(View.GONE);
                        viewItemHolder.uploadbar.setVisibility(View.VISIBLE);
                        viewItemHolder.uploadbar.setProgress(skyDisk.progress);
                        viewItemHolder.cancel_upload_file.setVisibility(View.VISIBLE);
                        viewItemHolder.cancel_upload_file.setText("取消上传");
                    }
                }

                @Override
                public void onProgress(int progress) {
                    int pos = viewItemHolder.getAdapterPosition();
                    // The holder may have been recycled or the entry removed, so the bar is
                    // updated only if the holder's current position still holds this exact object,
                    // compared by identity.
                    if (pos != RecyclerView.NO_POSITION && pos < list.size() && list.get(pos) == skyDisk) {
                        viewItemHolder.uploadbar.setProgress(progress);
                    }
                }

                @Override
                public void onFailure() {
                    MyLogger.getLogger().d("SkyDiskFileAdapter " + getID() + " failure");
                    if (skyDisk != null) {
                        // Drops the failed entry from the shared list and redraws everything; the
                        // event carries the entry, the failure code and the file-name ID.
                        list.remove(skyDisk);
                        SkyDiskFileAdapter.this.notifyDataSetChanged();
                        //上传失败通知
                        EventBus.getDefault().post(new TaskFileUploadEvent(skyDisk, TaskFileUploadEvent.UPLOAD_FAILURE, getID()));
                    }

                }

                @Override
                public void onSuccess(SkyDisk mSkyDisk) {
                    MyLogger.getLogger().d("SkyDiskFileAdapter " + getID() + " success");
                    if (skyDisk != null) {
                        // Copies the server's fields into the existing object instead of replacing
                        // the list element, so the identity check in onProgress and any other
                        // holders of this reference still match; progress is not copied.
                        skyDisk.fileName = mSkyDisk.fileName;
                        skyDisk.status = mSkyDisk.status;
                        skyDisk.is_dir = mSkyDisk.is_dir;
                        skyDisk.filePath = mSkyDisk.filePath;
                        skyDisk.bytes = mSkyDisk.bytes;
                        skyDisk.fileSize = mSkyDisk.fileSize;
                        skyDisk.id = mSkyDisk.id;
                        skyDisk.uploadCreator = mSkyDisk.uploadCreator;
                        skyDisk.version = mSkyDisk.version;
                        skyDisk.createTime = mSkyDisk.createTime;
                        // On redraw the copied status decides the branch, so a FILE_DONE status
                        // shows the finished layout with time, uploader and size.
                        SkyDiskFileAdapter.this.notifyDataSetChanged();
                        //上传成功通知
                        EventBus.getDefault().post(new TaskFileUploadEvent(skyDisk, TaskFileUploadEvent.UPLOAD_SUCCESS, getID()));
                    }
                }

                @Override
                public String getID() {
                    // The ID used in logs and events is the file name, or empty when there is no
                    // entry.
                    return skyDisk != null ? skyDisk.fileName : "";
                }
            };

            // 点击条目事件
            viewItemHolder.mMainRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick() && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(skyDisk);
                    }
                }
            });

            // 删除逻辑
            viewItemHolder.delete_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires mContext to be an Activity; picking the single "删除" item
                    // reports the entry, and the adapter leaves removal to the listener.
                    DialogFactory.getListDialog((Activity) mContext, new String[]{"删除"}, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onDeleteClick(skyDisk);
                            }
                        }
                    }).show();
                }
            });
            
            viewItemHolder.cancel_upload_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //取消上传并从列表移除
                    if(mOnCancelClickListener != null) {
                        // The listener is told before removal, so it still sees the entry in the
                        // list.
                        mOnCancelClickListener.onCancleClick(skyDisk);
                    }
                    // Uses List.remove(Object), which removes the first element equal to this
                    // entry, then redraws the whole list.
                    list.remove(skyDisk);
                    SkyDiskFileAdapter.this.notifyDataSetChanged();
                }
            });

            viewItemHolder.mNameTv.setText(skyDisk.fileName);
            // 判断是不是文件夹
            if (skyDisk.is_dir) {
                viewItemHolder.mSizeTv.setVisibility(View.GONE);
                viewItemHolder.mHeadIv.setImageResource(R.drawable.cloud_doc);
                viewItemHolder.delete_img.setVisibility(View.GONE);
            } else {
                viewItemHolder.mSizeTv.setVisibility(View.VISIBLE);
                String suffix = "";
                // The suffix is taken only when a dot appears after the first character:
                // "report.pdf" gives "PDF", "a.tar.gz" gives "GZ", and ".bashrc" or "readme" leave
                // it empty for getDrawableBySuffix.
                if (skyDisk.fileName.lastIndexOf(".") > 0) {
                    suffix = skyDisk.fileName.substring(skyDisk.fileName.lastIndexOf(".") + 1).toUpperCase();
                }
                viewItemHolder.mHeadIv.setImageResource(FileSuffix.getDrawableBySuffix(suffix));
            }


            // Holders are recycled, so visibility is reset here before the status branches hide
            // what they don't use.
            viewItemHolder.mTimeTv.setVisibility(View.VISIBLE);
            viewItemHolder.mContentTv.setVisibility(View.VISIBLE);

            if (skyDisk.status == SkyDisk.FILE_DONE) {//已经上传完成的

                viewItemHolder.mTimeTv.setVisibility(View.VISIBLE);
                // createTime is read as milliseconds since the epoch by Date.
                viewItemHolder.mTimeTv.setText(dateFormat.format(new Date(skyDisk.createTime)));
                // The uploader is looked up in the local contact store; when it is not found, the
                // row reads "来自未知".
                Contact contact = ContactDaoHelper.getInstance().getDataById(skyDisk.uploadCreator);
                viewItemHolder.mContentTv.setVisibility(View.VISIBLE);
                String s1 = "来自";
                String s2 = contact != null ? contact.getName() : "未知";
                String content = s1 + s2;
                SpannableStringBuilder builder = new SpannableStringBuilder(content);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor1));
                // The prefix "来自" and the name get separate colours; with a three-character name
                // the spans cover 0–2 and 2–5.
                builder.setSpan(redSpan, 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan blackSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.bgcor3));
                builder.setSpan(blackSpan, s1.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewItemHolder.mContentTv.setText(builder);
                viewItemHolder.mSizeTv.setText(skyDisk.fileSize);
                viewItemHolder.mengban.setVisibility(View.GONE);
                viewItemHolder.uploadbar.setVisibility(View.GONE);
                viewItemHolder.cancel_upload_file.setVisibility(View.GONE);
                // The delete icon appears only on finished files whose uploader is the current
                // account. Folders hide it earlier and are excluded here too, so it stays hidden.
                if (!skyDisk.is_dir && AccountManager.getInstance().getAccount().getUserId().equals(skyDisk.uploadCreator)) {
                    viewItemHolder.delete_img.setVisibility(View.VISIBLE);
                } else {
                    viewItemHolder.delete_img.setVisibility(View.GONE);
                }
            } else {//未上传完成的 (等待的和正在上传的)
                // Unfinished rows hide delete, time and size and show the mengban overlay over the
                // row.
                viewItemHolder.delete_img.setVisibility(View.GONE);
                viewItemHolder.mTimeTv.setVisibility(View.GONE);
                viewItemHolder.mSizeTv.setVisibility(View.GONE);
                viewItemHolder.mengban.setVisibility(View.VISIBLE);

                if (skyDisk.status == SkyDisk.FILE_UPLOADING) {
                    viewItemHolder.mContentTv.setVisibility(View.GONE);
                    viewItemHolder.uploadbar.setVisibility(View.VISIBLE);
                    viewItemHolder.uploadbar.setProgress(skyDisk.progress);
                    viewItemHolder.cancel_upload_file.setVisibility(View.VISIBLE);
                    viewItemHolder.cancel_upload_file.setText("取消上传");
                    // Reattaches this bind's listener to the running upload of this file;
                    // list.get(position) is the same object as skyDisk here.
                    UploadManager.getInstance().getloadingInfo(new File(list.get(position).filePath), list.get(position).fileName, newListener);
                } else if (skyDisk.status == SkyDisk.FILE_WAITING) {
                    viewItemHolder.mContentTv.setVisibility(View.VISIBLE);
                    viewItemHolder.mContentTv.setText("正在等待上传");
                    viewItemHolder.uploadbar.setVisibility(View.GONE);
                    viewItemHolder.cancel_upload_file.setVisibility(View.GONE);
                    // Starts the upload into the folder at the top of the path stack, with url and
                    // taskId from the constructor.
                    UploadManager.getInstance().uploadFile(url, new File(list.get(position).filePath), list.get(position).fileName, mpath.get(mpath.size() - 1), taskId, newListener);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, the back row included.
        return list.size();
    }

    /**
     * Looks up its views once at creation; the adapter resets their visibility on each bind
     * because the holder is reused.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mMainRl;
        public ImageView mHeadIv;
        public TextView mNameTv;
        public TextView mTimeTv;
        public TextView mContentTv;
        public TextView mSizeTv;
        public View mLine;
        public View mengban;
        public TextView cancel_upload_file;
        public ProgressBar uploadbar;
        public ImageView delete_img;

        public ViewItemHolder(View itemView) {
            super(itemView);
            mMainRl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            mHeadIv = (ImageView) itemView.findViewById(R.id.head_iv);
            mNameTv = (TextView) itemView.findViewById(R.id.name_tv);
            mTimeTv = (TextView) itemView.findViewById(R.id.time_tv);
            mContentTv = (TextView) itemView.findViewById(R.id.content_tv);
            mSizeTv = (TextView) itemView.findViewById(R.id.size_tv);
            mLine = itemView.findViewById(R.id.line);
            mengban = itemView.findViewById(R.id.mengban);
            cancel_upload_file = (TextView) itemView.findViewById(R.id.cancel_upload_file);
            uploadbar = (ProgressBar) itemView.findViewById(R.id.uploadbar);
            delete_img = (ImageView) itemView.findViewById(R.id.delete_img);
        }
    }
    
    /**
     * Row for stepping up one folder level; its icon and text are set on bind, not taken from the
     * entry.
     */
    public static class GoBackViewItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mMainRl;
        public ImageView mHeadIv;
        public TextView mNameTv;
        public View mLine;

        public GoBackViewItemHolder(View itemView) {
            super(itemView);
            mMainRl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            mHeadIv = (ImageView) itemView.findViewById(R.id.head_iv);
            mNameTv = (TextView) itemView.findViewById(R.id.name_tv);
            mLine = itemView.findViewById(R.id.line);
        }
    }
    
    /**
     * onItemClick fires for both row types; onDeleteClick fires only after the delete dialog
     * choice on a file row.
     */
    public interface OnItemClickListener {
        public void onItemClick(SkyDisk bu);
        public void onDeleteClick(SkyDisk bu);
    }

    /**
     * Called from the cancel button of an uploading row, just before the adapter removes that
     * entry.
     */
    public interface OnCancelClickListener {
        public void onCancleClick(SkyDisk bu);
    }
}
