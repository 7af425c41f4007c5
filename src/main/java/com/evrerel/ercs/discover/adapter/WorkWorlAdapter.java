/*
 * Binds a list of WorkWorl posts into RecyclerView rows that show the creator's avatar and name,
 * the text, a formatted time, likes, comments and an image grid. Likes, comments and images are
 * JSON array strings on each item and are parsed again on every bind. Tapping the like count adds
 * or removes the current user's id in the item's okSize string and rebinds that row. Images are
 * laid out in a posted task because their size depends on the container's measured width. Row taps
 * go to the optional OnItemClickListener, and avatar and image taps open detail screens.
 */
package com.evrerel.ercs.discover.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.discover.bean.WorkWorl;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class WorkWorlAdapter extends RecyclerView.Adapter<WorkWorlAdapter.ViewItemHolder> {

    /**
     * Held by reference, not copied, so getItemCount and every bind reflect the caller's list as
     * it stands.
     */
    private List<WorkWorl> list = null;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The same placeholder is used while loading, for an empty URI and on failure. RGB_565 uses 2
     * bytes per pixel instead of ARGB_8888's 4, and results are cached in memory and on disk.
     */
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.public_image_default)		//设置图片在下载期间显示的图片
            .showImageForEmptyUri(R.drawable.public_image_default)	//设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.public_image_default)			//设置图片加载/解码过程中错误时候显示的图片
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


    public WorkWorlAdapter(List< WorkWorl > list, Context context) {
        this.list=list;
        this.mContext=context;
    }

    /**
     * Looks up each child view once when the row is created, so that rebinding recycled rows does
     * not search again.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mMainRl;


        public LinearLayout mImgesLL;
        public LinearLayout mMsgInfoLL;
        public RoundImageView mHeadIv;
        public TextView mNameTv;
        public TextView mTalkTv;

        public TextView mOkTv;
        public TextView mTimeTv;
        public TextView mContentTv;

        public View mLine;
        public TextView mOkNameTv;
        public ViewItemHolder(View view) {
            super(view);
            mMainRl = (RelativeLayout) view.findViewById(R.id.main_rl);

            mImgesLL = (LinearLayout)view.findViewById(R.id.image_ll);
            mMsgInfoLL = (LinearLayout)view.findViewById(R.id.msg_info_ll);
            mHeadIv = (RoundImageView)view.findViewById(R.id.head_iv);
            mNameTv = (TextView)view.findViewById(R.id.name_tv);
            mTalkTv = (TextView)view.findViewById(R.id.talk_tv);

            mOkTv = (TextView)view.findViewById(R.id.ok_tv);
            mOkNameTv = (TextView)view.findViewById(R.id.ok_name_tv);
            mTimeTv = (TextView)view.findViewById(R.id.time_tv);
            mContentTv = (TextView)view.findViewById(R.id.content_tv);

            mLine = view.findViewById(R.id.line);
        }
    }


    @Override

    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.workworl_data_item, parent, false);
        return new ViewItemHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewItemHolder holder, final int position) {
        final WorkWorl workWorl = list.get(position);


        holder.mMainRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick()){
                    if(mOnItemClickListener !=null){
                        mOnItemClickListener.onItemClick(workWorl);
                    }
                }
            }
        });
        // If the creator is not found, the avatar gets an empty id, a zero avatar time and an
        // empty name, and the name text is empty.
        final Contact create = ContactDaoHelper.getInstance().getDataById(workWorl.creator);

        HeadImgCreate.getAvatarBitmap(holder.mHeadIv, create!=null?create.getUid():"",create!=null?create.getAvatarTime():0,create!=null?create.getName():"");
        holder.mNameTv.setText(create!=null?create.getName():"");
        holder.mContentTv.setText(workWorl.content);
        holder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(mContext, workWorl.createTime));
        holder.mHeadIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick()){
                    ContactDetailActivity.showDetailActivity(mContext,create);
                }
            }
        });

        // okSize holds user ids. The count shown is the array length, and the names are joined
        // with commas in the same order.
        final JSONArray okArray = JSON.parseArray(workWorl.okSize);
        holder.mOkTv.setText(String.valueOf(okArray.size()));
        if(okArray.size()>0){
            holder.mOkNameTv.setVisibility(View.VISIBLE);
            StringBuffer stringBuffer = new StringBuffer();
            int len = okArray.size();
            boolean meOk = false;
            for (int i = 0; i < len; i++) {
                if(i>0){
                    stringBuffer.append(",");
                }
                // Sets meOk when the logged-in user's id appears, which chooses the highlighted
                // thumb icon.
                if(okArray.getString(i).equals(AccountManager.getInstance().getAccount().getUserId())){
                    meOk = true;
                }
                Contact okContact = ContactDaoHelper.getInstance().getDataById(okArray.getString(i));
                // An id with no stored contact still adds a separator, so ids [a, b] with only b
                // found show ",Bob".
                stringBuffer.append(okContact!=null?okContact.getName():"");
            }
            holder.mOkNameTv.setText(stringBuffer.toString());
            if(meOk){
                holder.mOkTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workworl_thumb_show, 0, 0, 0);
            }else {
                holder.mOkTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workworl_thumb, 0, 0, 0);
            }
        }else {
            holder.mOkNameTv.setVisibility(View.GONE);
            holder.mOkTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workworl_thumb, 0, 0, 0);
        }

        // The array is parsed again from the item, not from okArray above, so that each tap works
        // on the current okSize. Only the first match is removed before the loop breaks. Appending
        // when no match was found makes repeated taps alternate between liked and not liked.
        holder.mOkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray okArray = JSON.parseArray(workWorl.okSize);
                int len = okArray.size();
                boolean meOk = false;
                for (int i = 0; i < len; i++) {
                    if(okArray.getString(i).equals(AccountManager.getInstance().getAccount().getUserId())){
                        meOk = true;
                        okArray.remove(i);
                        break;
                    }
                }
                if(!meOk){
                    okArray.add(AccountManager.getInstance().getAccount().getUserId());
                }
                workWorl.okSize = okArray.toString();
                // Rebinds the row, which redraws the count, names and icon from the updated
                // okSize.
                notifyItemChanged(position);
            }
        });

        JSONArray talkArray = JSON.parseArray(workWorl.talkSize);
        holder.mTalkTv.setText(String.valueOf(talkArray.size()));
        int len = talkArray.size();
        // Recycled holders still carry the previous item's comment views, so they are cleared
        // before adding one TextView per comment.
        holder.mMsgInfoLL.removeAllViews();
        if(len>0) {

            for (int i = 0; i < len; i++) {
                TextView textView = new TextView(mContext);
                textView.setText(talkArray.getString(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextColor(mContext.getResources().getColor(R.color.cor1));

                LinearLayout.LayoutParams viewParm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(viewParm);
                holder.mMsgInfoLL.addView(textView);
            }

        }

        // Posted so that it runs after layout, when getWidth() returns the measured width and not
        // 0 for a fresh row.
        holder.mImgesLL.post(new Runnable() {
            @Override
            public void run() {
                holder.mImgesLL.removeAllViews();
                // Each image side is 0.8 of the width split over three. For example, 900 px gives
                // (int)(900*0.8/3.0) = 240 px square images.
                int width = (int)(holder.mImgesLL.getWidth()*0.8/3.0);
                JSONArray jsonArray = JSON.parseArray(workWorl.images);
                int len = jsonArray.size();
                LinearLayout linearLayout = null;
                for (int i = 0; i < len; i++) {
                    if(linearLayout==null){
                        linearLayout = new LinearLayout(mContext);
                        // -1 is MATCH_PARENT; each row is as tall as one image, with a 20 px
                        // bottom margin.
                        LinearLayout.LayoutParams lLayoutParam = new LinearLayout.LayoutParams(-1, width);
                        lLayoutParam.setMargins(0, 0, 0, 20);
                        linearLayout.setLayoutParams(lLayoutParam);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    ImageView imageView = new ImageView(mContext);
                    imageView.setBackgroundColor(mContext.getResources().getColor(R.color.cor5));
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, width);
                    lParams.setMargins(0,0,20,0);
                    imageView.setLayoutParams(lParams);
                    ImageLoader.getInstance().displayImage(jsonArray.getString(i), imageView, IMG_LOAD_OPTIONS);
                    // The URL is stored as the view's tag so the shared click logic can read which
                    // image was tapped.
                    imageView.setTag(jsonArray.getString(i));

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ViewUtil.canClick()) {
                                ImageShowActivity.showActivity(mContext, (String) v.getTag(), null);
                            }
                        }
                    });

                    linearLayout.addView(imageView);
                    // three images per row
                    if((i+1)%3==0||i==len-1){
                        holder.mImgesLL.addView(linearLayout);
                        linearLayout = null;
                    }

                }
            }
        });

    }

    public interface OnItemClickListener {
        void onItemClick(WorkWorl workWorl);
    }
    /**
     * Until a listener is set, row taps are ignored.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    public
    @Override
    int getItemCount() {
        return list.size();
    }






}
