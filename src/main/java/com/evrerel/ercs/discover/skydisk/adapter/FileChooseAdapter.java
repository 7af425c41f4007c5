/*
 * Adapts a mixed list for a local-file chooser in a RecyclerView. Elements that are File become
 * file rows; any other element becomes a "go back" row. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Each click passes
 * the raw list element to one OnItemClickListener. Selection marks come from a caller-owned map
 * keyed by absolute path, and the list and map are held by reference, so caller changes appear
 * after the adapter is notified.
 */
package com.evrerel.ercs.discover.skydisk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class FileChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caller's list, not copied; each element is either a File or a back-row marker.
     */
    private List<Object> list = null;

    private Context mContext;

    /**
     * Only key presence counts: a path mapped to false still shows as selected. A null map means
     * no row is marked.
     */
    private HashMap<String, Boolean> mfileSelect;

    private static final int ITEM_BACK = 0;
    private static final int ITEM_FILE = 1;

    public FileChooseAdapter(Context context, List<Object> list, HashMap<String, Boolean> fileSelect) {
        this.list = list;
        mContext = context;
        mfileSelect = fileSelect;
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Object object);
    }

    @Override
    public int getItemViewType(int position) {
        final Object object = list.get(position);
        // Any non-File element, including null, falls to ITEM_BACK because instanceof is false for
        // it.
        if (object instanceof File) {
            return ITEM_FILE;
        } else {
            return ITEM_BACK;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ITEM_BACK) {
            View LinkmanView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.skydisk_file_go_back_item, parent, false);
            holder = new GoBackViewItemHolder(LinkmanView1);
        } else {
            View LinkmanView2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_choose_item, parent, false);
            holder = new ViewItemHolder(LinkmanView2);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final Object object = list.get(position);

        // Branching on the holder type is consistent with the element type because that type came
        // from getItemViewType for the same position.
        if (vh instanceof GoBackViewItemHolder) {

            GoBackViewItemHolder holder = (GoBackViewItemHolder) vh;
            holder.mHeadIv.setImageResource(R.drawable.cloud_return_02);
            holder.mNameTv.setText("返回上一级");
            holder.mMainRl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        if (null != mOnItemClickListener) {
                            // The marker element itself is passed, so the listener can tell a back
                            // row from a File by its type.
                            mOnItemClickListener.onItemClick(object);
                        }
                    }
                }
            });
        } else {

            final File file = (File) object;
            final ViewItemHolder holder = (ViewItemHolder) vh;
            holder.mMainRl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        if (null != mOnItemClickListener) {
                            mOnItemClickListener.onItemClick(object);
                        }
                    }
                }
            });

            holder.mNameTv.setText(file.getName());
            // For a directory, File.length() is unspecified in Java, so the size text on folder
            // rows can be arbitrary.
            holder.mSizeTv.setText(BytestoString(file.length()));
            if(file.isDirectory()){
                holder.mHeadIv.setImageResource(R.drawable.cloud_doc);
                // Folders cannot be chosen, so their selection icon is hidden and only the folder
                // icon shows.
                holder.mChooseIv.setVisibility(View.GONE);
            }else{
                String suffix;
                // A suffix is taken only when a dot follows at least one character: "report.pdf"
                // gives "PDF", "archive.tar.gz" gives "GZ", while ".bashrc" (dot at 0) and
                // "README" (no dot) give "".
                if(file.getName().lastIndexOf(".")>0) {
                    suffix = file.getName().substring(file.getName().lastIndexOf(".") + 1).toUpperCase();
                }else{
                    suffix = "";
                }
                holder.mHeadIv.setImageResource(FileSuffix.getDrawableBySuffix(suffix));
                holder.mChooseIv.setVisibility(View.VISIBLE);
                MyLogger.getLogger().d("file.getAbsolutePath():"+file.getAbsolutePath());
                // Matching is by absolute path, so the map must be keyed the same way, e.g.
                // "/sdcard/a.doc" rather than "a.doc".
                if(mfileSelect !=null && mfileSelect.containsKey((file.getAbsolutePath()))){
                    holder.mChooseIv.setImageResource(R.drawable.cloud_select);
                }else{
                    holder.mChooseIv.setImageResource(R.drawable.cloud_unselect);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the child views of a file row so binding does not repeat findViewById.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mMainRl;
        public ImageView mHeadIv;
        public TextView mNameTv;
        public TextView mSizeTv;
        public View mLine;

        public ImageView mChooseIv;

        public ViewItemHolder(View itemView) {
            super(itemView);

            mMainRl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            mHeadIv = (ImageView) itemView.findViewById(R.id.head_iv);
            mNameTv = (TextView) itemView.findViewById(R.id.name_tv);
            mSizeTv = (TextView) itemView.findViewById(R.id.size_tv);
            mLine = itemView.findViewById(R.id.line);

            mChooseIv = (ImageView) itemView.findViewById(R.id.choose_Iv);
        }
    }

    /**
     * Caches the child views of the back row; it has no size or selection views.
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
     * Picks the unit by binary thresholds 1024, 1048576 (1024²) and 1073741824 (1024³), divides by
     * that unit and formats with two decimals. Example: 1536 is below 1048576, so 1536 / 1024 =
     * 1.5, giving "1.50KB"; 500 gives "500.00B".
     */
    public String BytestoString(long b) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0B";
        // Zero is handled apart because the "#.00" pattern would render it as ".00"; it keeps the
        // literal "0B".
        if(b != 0){
            if (b < 1024) {
                fileSizeString = df.format((double) b) + "B";
            } else if (b < 1048576) {
                fileSizeString = df.format((double) b / 1024) + "KB";
            } else if (b < 1073741824) {
                fileSizeString = df.format((double) b / 1048576) + "MB";
            } else {
                fileSizeString = df.format((double) b / 1073741824) + "GB";
            }
        }

        return fileSizeString;
    }
}
