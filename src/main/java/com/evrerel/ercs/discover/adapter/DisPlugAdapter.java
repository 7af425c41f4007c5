package com.evrerel.ercs.discover.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.discover.bean.DisPlug;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class DisPlugAdapter extends RecyclerView.Adapter<DisPlugAdapter.ViewHolder> {
    private List<DisPlug> list = null;
    private Context mContext;
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.find_circle)	//设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.find_circle)			//设置图片加载/解码过程中错误时候显示的图片
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();


    public DisPlugAdapter(List<DisPlug> list, Context context) {
        this.list = list;
        this.mContext = context;
    }

    public String getDisPlugId(int position){
        return list.get(position).appId;
    }

    @Override
    public int getItemViewType(int position) {
        return position ==0?0:1;
    }



    @Override
    public DisPlugAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DisPlugAdapter.ViewHolder vh = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.discover_plug_item, parent, false);
            vh = new DisPlugAdapter.ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.discover_plug_item_l, parent, false);
            vh = new DisPlugAdapter.ViewHolder(v);
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(final DisPlugAdapter.ViewHolder viewHolder, int position) {
        final DisPlug disPlug = list.get(position);
        Drawable draw = viewHolder.mCardView.getBackground();
        if(disPlug.appId.equals("empty_id")){
            viewHolder.mCardView.setBackgroundColor(mContext.getResources().getColor(R.color.bgcor1));
            viewHolder.mAppIcon.setVisibility(View.GONE);
            viewHolder.mAppIconNo.setVisibility(View.GONE);
            viewHolder.mAppName.setVisibility(View.GONE);
            viewHolder.mAppNewMsgCount.setVisibility(View.GONE);
        }else {
            viewHolder.mCardView.setBackground(draw);
            viewHolder.mAppIcon.setVisibility(View.VISIBLE);
            viewHolder.mAppIconNo.setVisibility(View.VISIBLE);
            viewHolder.mAppName.setVisibility(View.VISIBLE);
            viewHolder.mAppNewMsgCount.setVisibility(View.VISIBLE);
        }

        viewHolder.mAppName.setText(TextUtils.isEmpty(disPlug.appName)?"":disPlug.appName);
        ImageLoader.getInstance().displayImage(disPlug.appImg, viewHolder.mAppIcon, IMG_LOAD_OPTIONS);


        viewHolder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    DiscoversMgr.getInstance().doAppPlug(mContext, disPlug);
                }
            }
        });

        if(disPlug.appId.equals("yunpan")||disPlug.appId.equals("shenpi")||disPlug.appId.equals("gonggao")||
                disPlug.appId.equals("gongzuoquan")||disPlug.appId.equals("yphy")||disPlug.appId.equals("sphy")||
                disPlug.appId.equals("youjian")||disPlug.appId.equals("empty_id")||disPlug.appId.equals("qunfaduanxin")){
            viewHolder.mAppIconNo.setVisibility(View.GONE);
        }else {
            if(TextUtils.isEmpty(disPlug.appLink)&&!disPlug.needUpdate){
                viewHolder.mAppIconNo.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mAppIconNo.setVisibility(View.GONE);
            }
        }

        int count = disPlug.appUnreadCount;
        if(count<=0)
        {
            viewHolder.mAppNewMsgCount.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.mAppNewMsgCount.setVisibility(View.VISIBLE);
            viewHolder.mAppNewMsgCount.setBackgroundResource(count<10 ? R.drawable.public_list_item_notify : R.drawable.public_list_item_notify_large);
            viewHolder.mAppNewMsgCount.setText(count<100 ? count+"" : "99+");
        }


    }

    public
    @Override
    int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mCardView;
        private ImageView mAppIcon;
        private ImageView mAppIconNo;
        private TextView mAppName;
        private TextView mAppNewMsgCount;

        public ViewHolder(View view) {
            super(view);
            mCardView = (RelativeLayout) view.findViewById(R.id.main_rl);
            mAppIcon = (ImageView) view.findViewById(R.id.icon_iv);
            mAppIconNo = (ImageView) view.findViewById(R.id.icon_no_iv);
            mAppName = (TextView) view.findViewById(R.id.name_tv);
            mAppNewMsgCount = (TextView) view.findViewById(R.id.count_tv);
        }
    }



}
