/*
 * Binds work-moment notifications into RecyclerView rows showing who acted, when, what they wrote
 * and a preview of the moment acted on. Each bind takes the acting user from the like record when
 * the notify type is 4 and from the comment record otherwise. It resolves the avatar through the
 * local contact store, then sets text and visibility for the action and the moment preview.
 * Tapping the row, the comment text or the moment text opens the moment detail screen, passing the
 * comment for non-like types; tapping the moment image opens the full-size first image.
 */
package com.evrerel.ercs.discover.workmoments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentDetailActivity;
import com.evrerel.ercs.discover.workmoments.bean.NotifyBean;
import com.evrerel.ercs.discover.workmoments.bean.UserInfo;
import com.evrerel.ercs.discover.workmoments.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 工作圈通知
 */
public class WorkMomentNotifyAdapter extends RecyclerView.Adapter<WorkMomentNotifyAdapter.ViewHolder> {
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private List<NotifyBean> list = null;
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 图片加载配置
     */
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.cor5).showImageForEmptyUri(R.color.cor5).showImageOnFail(R.color.cor5)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    private Context mContext;

    public WorkMomentNotifyAdapter(Context context, List<NotifyBean> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workment_notify_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listeners created below read this row's bean; they are replaced on
        // every bind, so a recycled holder never keeps an older row's item.
        final NotifyBean notifyBean = list.get(position);

        UserInfo userInfo;
        // Type 4 is the only type read from getLike(); every other type reads the comment record,
        // and types other than 1, 3 and 4 also read the reply comment.
        if (notifyBean.getNotify_type() == 4) {
            userInfo = notifyBean.getLike().getUserinfo();
        } else {
            userInfo = notifyBean.getComment().getUserinfo();
        }

        // The key is the id part before the first underscore, or an empty key for an empty id; a
        // stored contact then overrides the server's avatar data.
        String uid = TextUtils.isEmpty(userInfo.getId()) ? "" : userInfo.getId().split("_")[0];
        Contact contact = ContactDaoHelper.getInstance().getDataById(uid);
        if (contact == null) {
            long time = 0l;
            try {
                // Skips the 10 characters of "timestamp=" and parses the rest as a long; any
                // failure, including a missing marker, leaves time at 0.
                time = Long.parseLong(userInfo.getAvatar().substring(userInfo.getAvatar().indexOf("timestamp=") + 10));
            } catch (Exception e) {

            }
            HeadImgCreate.getAvatarBitmap(holder.iv_avatar, uid, time, userInfo.getName());
        } else {
            HeadImgCreate.getAvatarBitmap(holder.iv_avatar, contact.getUid(), contact.getAvatarTime(), contact.getName());
        }
        // Every branch sets both visibilities explicitly, because a recycled holder keeps whatever
        // state the previous row left.
        if (notifyBean.getNotify_type() == 4) {
            holder.tv_name.setText(notifyBean.getLike().getUserinfo().getName());
            holder.tv_comment_time.setText(TimeUtil.getTime(notifyBean.getLike().getCreate_time()));
            holder.tv_content.setVisibility(View.GONE);
            holder.img_content.setVisibility(View.VISIBLE);
        } else {
            holder.tv_name.setText(notifyBean.getComment().getUserinfo().getName());
            holder.tv_comment_time.setText(TimeUtil.getTime(notifyBean.getComment().getCreate_time()));
            holder.tv_content.setVisibility(View.VISIBLE);
            holder.img_content.setVisibility(View.GONE);
            // Types 1 and 3 show the comment text alone; other comment types prefix it with a
            // reply marker and the replied-to comment author's name.
            if (notifyBean.getNotify_type() == 1 || notifyBean.getNotify_type() == 3) {
                holder.tv_content.setText(notifyBean.getComment().getContent());
            } else {
                holder.tv_content.setText("回复" + notifyBean.getReply_comment().getUserinfo().getName() + ":" + notifyBean.getComment().getContent());
            }
        }
        // With no images the moment is previewed as text beside iv_moment_content_dd. Otherwise
        // only the first image's small link is shown, loaded with the shared IMG_LOAD_OPTIONS.
        // These show the cor5 color while loading, for an empty URI and on failure, cache in
        // memory and on disk, and decode as RGB_565.
        if (notifyBean.getMoment().getImageUrls() == null || notifyBean.getMoment().getImageUrls().isEmpty()) {
            holder.tv_moment_content.setVisibility(View.VISIBLE);
            holder.iv_moment_content_dd.setVisibility(View.VISIBLE);
            holder.img_moment_content_img.setVisibility(View.GONE);
            // A link-only moment (hyperlink set, content empty) has its hyperlink parsed as JSON.
            // The preview then falls back from subject to preview to a fixed link placeholder.
            if (!TextUtils.isEmpty(notifyBean.getMoment().getHyperlink()) && TextUtils.isEmpty(notifyBean.getMoment().getContent())) {
                JSONObject urlHttpJSON = JSON.parseObject(notifyBean.getMoment().getHyperlink());
                if (!TextUtils.isEmpty(urlHttpJSON.getString("subject"))) {
                    holder.tv_moment_content.setText(urlHttpJSON.getString("subject"));//添加文本内容
                } else if (!TextUtils.isEmpty(urlHttpJSON.getString("preview"))) {
                    holder.tv_moment_content.setText(urlHttpJSON.getString("preview"));//添加文本内容
                } else {
                    holder.tv_moment_content.setText("[链接]");
                }
            } else {
                // Also reached when both hyperlink and content are empty, which shows empty text.
                holder.tv_moment_content.setText(notifyBean.getMoment().getContent());
            }
        } else {
            holder.tv_moment_content.setVisibility(View.GONE);
            holder.iv_moment_content_dd.setVisibility(View.GONE);
            holder.img_moment_content_img.setVisibility(View.VISIBLE);

            // The list entries are of type ImageBean.
            ImageLoader.getInstance().displayImage(notifyBean.getMoment().getImageUrls().get(0).getSmall_link(),
                    holder.img_moment_content_img, IMG_LOAD_OPTIONS);
        }

        //跳转详情页面
        holder.rl_coment_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler here does nothing unless ViewUtil.canClick() returns true.
                if (ViewUtil.canClick()) {
                    // Likes open the detail for the moment alone; other types also pass the
                    // comment author's name and the comment. Unlike the two text handlers, this
                    // one logs no analytics event.
                    if (notifyBean.getNotify_type() == 4) {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment());
                    } else {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment(),
                                notifyBean.getComment().getUserinfo().getName(), notifyBean.getComment());
                    }
                }
            }
        });
        //查看大图
        holder.img_moment_content_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    // Logs the same Umeng event as the moment-text tap, then shows the first
                    // image's real link rather than the small link used in the row.
                    MobclickAgent.onEvent(mContext, "YiQiCircleNotifyMoment");
                    ImageShowActivity.showActivity(mContext, notifyBean.getMoment().getImageUrls().get(0).getReal_link(), null);
                }
            }
        });

        //跳转详情页面
        holder.tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    // Logs a comment event, then branches on the type exactly as the row handler
                    // does.
                    MobclickAgent.onEvent(mContext, "YiQiCircleNotifyComment");
                    if (notifyBean.getNotify_type() == 4) {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment());
                    } else {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment(),
                                notifyBean.getComment().getUserinfo().getName(), notifyBean.getComment());
                    }
                }
            }
        });

        //跳转详情页面
        holder.tv_moment_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(mContext, "YiQiCircleNotifyMoment");
                    if (notifyBean.getNotify_type() == 4) {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment());
                    } else {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, notifyBean.getMoment(),
                                notifyBean.getComment().getUserinfo().getName(), notifyBean.getComment());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_coment_item;
        ImageView iv_avatar;
        TextView tv_name;//用户名称
        TextView tv_comment_time;//评论时间
        TextView tv_content;//评论内容
        ImageView img_content;//点赞图标
        TextView tv_moment_content;//心情内容
        ImageView img_moment_content_img;//心情图片
        ImageView iv_moment_content_dd;

        public ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per inflated layout and reused across binds;
            // iv_moment_content_dd is toggled together with tv_moment_content.
            rl_coment_item = (RelativeLayout) itemView.findViewById(R.id.rl_coment_item);
            iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_comment_time = (TextView) itemView.findViewById(R.id.tv_comment_time);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            img_content = (ImageView) itemView.findViewById(R.id.img_content);
            tv_moment_content = (TextView) itemView.findViewById(R.id.tv_moment_content);
            img_moment_content_img = (ImageView) itemView.findViewById(R.id.img_moment_content_img);
            iv_moment_content_dd = (ImageView) itemView.findViewById(R.id.iv_moment_content_dd);
        }
    }
}
