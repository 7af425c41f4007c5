/*
 * Renders a feed of work moments from a MomentBean list in a RecyclerView, with a "share new
 * things" entry, hyperlink cards and text posts with zero, one or several pictures.
 * getItemViewType sorts each entry into one of these kinds, onCreateViewHolder inflates the
 * matching layout, and bindView fills in the shared header, text, counters and tap handlers before
 * adding the picture or link part. A bind carrying an Integer payload redraws only the like count
 * and icon. Each MomentBean caches its line count once the text has been measured after layout, so
 * later binds can collapse long text without measuring again. The adapter keeps the caller's list
 * itself rather than a copy, so changes the caller makes appear after the adapter is notified.
 */
package com.evrerel.ercs.discover.workmoments.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.bean.PicType;
import com.evrerel.ercs.common.bean.PictureBean;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.compressor.ImageUtil;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.conference.asynctask.CommonUtil;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentDetailActivity;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentPublishActivity;
import com.evrerel.ercs.discover.workmoments.bean.ImageBean;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;
import com.evrerel.ercs.discover.workmoments.util.TimeUtil;
import com.evrerel.ercs.discover.workmoments.widget.MyGridView;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkMomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values getItemViewType returns. A null bean gets -1, which matches none of
     * these constants, so onCreateViewHolder sends it to the default item_moment branch.
     */
    private static final int ONE_PIC = 1;     //有一张图
    private static final int NO_PIC = 0;      //无图
    private static final int PUBLISH_ITEM = 4;   //工作圈内部分享组件
    private static final int PICS = 3;  //有多张图
    private static final int HYPER_LINK = 5;      //Hyper link

    /**
     * These image loader options are shared by every single-picture view. The cor5 color shows
     * while loading, on failure and for an empty URI; the no-picture branch relies on the
     * empty-URI case to clear a recycled view. RGB_565 uses 2 bytes per pixel instead of the 4 of
     * ARGB_8888, and IN_SAMPLE_INT decodes the image scaled down by a whole-number factor.
     */
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.cor5)
            .showImageForEmptyUri(R.color.cor5)
            .showImageOnFail(R.color.cor5)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * This is the caller's list, indexed directly by adapter position in every bind and in the
     * grid's blank-area tap handler.
     */
    List<MomentBean> momentBeanList = null;
    private Context mContext;

    /**
     * This is the fallback picture size in dp when a single image has no stored width or height.
     * dpToPx turns it into pixels, so at density 3 the box is 600 by 600 px.
     */
    private int max_image_height = 200;
    private int max_image_width = 200;
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * This listener is optional. When it is null, a like tap only records the analytics event.
     */
    private OnLikeClickListener onLikeClickListener;

    private int screenWidth;

    /**
     * The context is used to inflate nothing here, but it does start activities and resolve colors
     * and dp sizes, and setPicture casts it to Activity. The screen width is read once, at
     * construction.
     */
    public WorkMomentsAdapter(Context context, List<MomentBean> momentBeanList) {
        this.mContext = context;
        this.momentBeanList = momentBeanList;
        screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public void setOnLikeClickListener(OnLikeClickListener onLikeClickListener) {
        this.onLikeClickListener = onLikeClickListener;
    }



    /**
     * The checks run in a fixed order: null bean, then the publish marker id, then a non-empty
     * hyperlink, then the image count. A moment with a hyperlink and three images is therefore
     * HYPER_LINK (5), not PICS. A non-null bean must have a moment id, because equals is called on
     * it.
     */
    @Override
    public int getItemViewType(int position) {
        MomentBean momentBean = momentBeanList.get(position);
        int viewType ;
        if (momentBean == null) {
            viewType = -1;
        } else if (momentBean.getMoment_id().equals("publish_things_item")) {
            viewType = PUBLISH_ITEM;
        } else if(!TextUtils.isEmpty(momentBean.getHyperlink())){
            viewType = HYPER_LINK;
        }else {
            // A null image list and an empty one both count as 0 pictures, so both give NO_PIC.
            int picNums = (momentBean.getImageUrls() == null || momentBean.getImageUrls().isEmpty()) ? 0 : momentBean.getImageUrls().size();
            if (picNums == 0) {
                viewType = NO_PIC;
            } else if (picNums == 1) {
                viewType = ONE_PIC;
            } else {
                viewType = PICS;
            }
        }
        return viewType;
    }

    /**
     * PICS uses item_moment_pic and every other moment type uses item_moment, but both get a
     * WorkMomentImgViewHolder. The viewType is passed on so the holder looks up either the grid or
     * the single ImageView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == PUBLISH_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workmoment_publish_item, parent, false);
            viewHolder = new PublishViewItemHolder(view);
        } else if (viewType == PICS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_pic, parent, false);
            viewHolder = new WorkMomentImgViewHolder(view, viewType);
        } else if(viewType == HYPER_LINK){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_link, parent, false);
            viewHolder = new WorkMomentLinkViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment, parent, false);
            viewHolder = new WorkMomentImgViewHolder(view, viewType);
        }

        return viewHolder;
    }

    /**
     * A full bind with no payload. RecyclerView calls the payload overload, which falls through to
     * bindView when the payload list is empty.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyLogger.getLogger().i("bind view without payloads!");
        bindView(holder, position);
    }

    /**
     * Binds one row completely, branching on the holder's class rather than on the view type.
     * Every listener is set again on each bind and captures this moment and position, so a
     * recycled holder never keeps the handlers of its previous moment.
     */
    private void bindView(final RecyclerView.ViewHolder holder, final int position) {

        final MomentBean moment = momentBeanList.get(position);
        getItemViewType(position);

        if (holder instanceof PublishViewItemHolder) {
            PublishViewItemHolder publishViewItemHolder = (PublishViewItemHolder) holder;
            // The publish row shows the signed-in account's avatar. Tapping either the row or the
            // avatar opens the publish screen, but only when ViewUtil.canClick() allows it; each
            // tap records its own analytics event.
            Account account = AccountManager.getInstance().getAccount();
            HeadImgCreate.getAvatarBitmap(publishViewItemHolder.iv_avatar, account.getUserId(), account.getAvatarTime(), account.getName());
            publishViewItemHolder.ll_share_new_things.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleShareThings");
                        WorkMomentPublishActivity.showWorkMomentPublishActivity(mContext);
                    }
                }
            });

            publishViewItemHolder.iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleShareThingsAvatar");
                        WorkMomentPublishActivity.showWorkMomentPublishActivity(mContext);
                    }
                }
            });

        } else {
            // Besides PublishViewItemHolder, onCreateViewHolder creates only the image and link
            // holders, and both extend BaseViewHolder, so this cast holds for every other row.
            final BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
            // The team-visible marker appears only when isPublic is exactly 1.
            baseViewHolder.teamVisible.setVisibility(moment.isPublic() == 1 ? View.VISIBLE : View.GONE);

            //name && company
            String name = moment.getUserinfo().getName();
            // The company suffix is " · " plus the first org name, or stays empty when the org
            // list is null or empty.
            String company = "";

            if (moment.getUserinfo().getOrgname() != null && moment.getUserinfo().getOrgname().size() != 0) {
                company = " · " + moment.getUserinfo().getOrgname().get(0);
            }

            String finalName = name + company;
            SpannableStringBuilder ss = new SpannableStringBuilder(finalName);
            // The name is colored cor1 and the company suffix cor5. With a 3-character name and a
            // 7-character suffix, the spans cover 0–3 and 3–10. With no company, the second span
            // is empty, running from the name's length to the same length.
            ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor1)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor5)), name.length(), finalName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            baseViewHolder.tvName.setText(ss);

            //avatar
            String idStr = "";
            // Only the part of the user id before the first underscore is used for the contact
            // lookup, so "123_x" becomes "123". An empty id leaves the lookup key as "".
            if (TextUtils.isEmpty(moment.getUserinfo().getId())) {
            } else {
                idStr = moment.getUserinfo().getId().split("_")[0];
            }

            // A locally stored contact takes priority for the avatar's uid, time and name. Only
            // when there is none does the moment's own user info supply them.
            Contact contact = ContactDaoHelper.getInstance().getDataById(idStr);
            if (contact == null) {
                // Without a contact, the avatar time comes from the digits after "timestamp=" in
                // the avatar URL; the 10 added is the length of "timestamp=". For a URL ending in
                // "timestamp=1700" the time is 1700. Any failure, including a null avatar, leaves
                // the time at 0.
                long time = 0l;
                try {
                    time = Long.parseLong(moment.getUserinfo().getAvatar().substring(moment.getUserinfo().getAvatar().indexOf("timestamp=") + 10));
                } catch (Exception e) {
                }
                HeadImgCreate.getAvatarBitmap(baseViewHolder.ivAvatar, idStr, time, moment.getUserinfo().getName());
            } else {
                HeadImgCreate.getAvatarBitmap(baseViewHolder.ivAvatar, contact.getUid(), contact.getAvatarTime(), contact.getName());
            }

            //time
            baseViewHolder.tvTime.setText(TimeUtil.getTime(moment.getCreate_time()));

            //display content
            if (moment.getLineCount() > 0) {
                doTextShow(moment.getLineCount(), baseViewHolder);
            } else {
                // On first bind the line count is not yet known, so it is measured after layout
                // and cached on the bean. Later binds reuse the cached value and skip the post.
                // The runnable does nothing if the holder has been rebound to another moment by
                // then, so it only caches a count measured from this moment's text.
                baseViewHolder.tvNewContent.setMaxLines(Integer.MAX_VALUE);
                baseViewHolder.tvNewContent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (baseViewHolder.tvNewContent.getTag() != moment) {
                            return;
                        }
                        int lineCount = baseViewHolder.tvNewContent.getLineCount();
                        moment.setLineCount(lineCount);
                        doTextShow(moment.getLineCount(), baseViewHolder);
                    }
                });
            }
            // The tag is set after post() is called, but the runnable only runs after this bind
            // returns, so its identity check sees this moment. When the holder is rebound, the tag
            // changes to the new moment.
            baseViewHolder.tvNewContent.setTag(moment);
            // The empty-content branch runs after the synchronous doTextShow call above, so with a
            // cached count the spacer and the "whole" hint end up hidden for a moment with no
            // text.
            if (TextUtils.isEmpty(moment.getContent())) {
                baseViewHolder.vSpace.setVisibility(View.GONE);
                baseViewHolder.tvNewContent.setVisibility(View.GONE);
                baseViewHolder.tvWhole.setVisibility(View.GONE);
            } else {
                baseViewHolder.tvNewContent.setVisibility(View.VISIBLE);
                baseViewHolder.tvNewContent.setText(moment.getContent());
            }

            //points num
            if (moment.getComment_num() > 0) {
                baseViewHolder.tvComment.setText("" + moment.getComment_num());
            } else {
                baseViewHolder.tvComment.setText("");

            }

            if (moment.getLike_num() > 0) {
                baseViewHolder.tvPraise.setText("" + moment.getLike_num());
            } else {
                baseViewHolder.tvPraise.setText("");
            }

            int resId;
            // Only the string "1" selects the pressed like icon, and every other value selects the
            // normal one. getLiked must not be null, because equals is called on it.
            if (moment.getLiked().equals("1")) {
                resId = R.drawable.like_presd;
            } else {
                resId = R.drawable.like_nm;
            }
            baseViewHolder.imgPraise.setImageResource(resId);

            if (holder instanceof WorkMomentImgViewHolder) {
                final WorkMomentImgViewHolder workMomentImgViewHolder = (WorkMomentImgViewHolder) holder;
                // Here -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 8dp top margin is added
                // only when the moment has no text.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                if (TextUtils.isEmpty(moment.getContent())) {
                    lp.setMargins(0, ThemeUtil.dpToPx(mContext, 8), 0, 0);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                }
                workMomentImgViewHolder.llPics.setLayoutParams(lp);

                if (moment.getImageUrls() != null && !moment.getImageUrls().isEmpty()) {
                    if (moment.getImageUrls().size() == 1) {
                        workMomentImgViewHolder.llPics.setVisibility(View.VISIBLE);
                        // This reads back the params that were just set and overwrites their
                        // margins with 15dp on each side, so for a single picture the top margin
                        // chosen above is dropped.
                        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) workMomentImgViewHolder.llPics.getLayoutParams();
                        linearParams.setMargins(ThemeUtil.dpToPx(mContext, 15), 0, ThemeUtil.dpToPx(mContext, 15), 0);
                        // The stored width and height must both be present, and both must parse as
                        // integers. calculatePicScale then returns the display size and a type,
                        // and any type other than NORMAL shows the long-picture label.
                        if (!TextUtils.isEmpty(moment.getImageUrls().get(0).getImg_height()) && !TextUtils.isEmpty(moment.getImageUrls().get(0).getImg_width())) {
                            PictureBean pb = ImageUtil.calculatePicScale(mContext, Integer.valueOf(moment.getImageUrls().get(0).getImg_width()), Integer.valueOf(moment.getImageUrls().get(0).getImg_height()));
                            linearParams.height = pb.getHeight();
                            linearParams.width = pb.getWidth();
                            if (pb.getType() == PicType.NORMAL) {
                                workMomentImgViewHolder.tvLongPic.setVisibility(View.GONE);
                            } else {
                                workMomentImgViewHolder.tvLongPic.setVisibility(View.VISIBLE);
                            }
                        } else {
                            workMomentImgViewHolder.tvLongPic.setVisibility(View.GONE);
                            linearParams.height = ThemeUtil.dpToPx(mContext, max_image_height);
                            linearParams.width = ThemeUtil.dpToPx(mContext, max_image_width);
                        }
                        workMomentImgViewHolder.llPics.setLayoutParams(linearParams);
                        // The single picture is loaded from real_link, and tapping it opens the
                        // viewer on that same link.
                        ImageLoader.getInstance().displayImage(moment.getImageUrls().get(0).getReal_link(), workMomentImgViewHolder.pic, IMG_LOAD_OPTIONS);
                        workMomentImgViewHolder.pic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ViewUtil.canClick()) {
                                    MobclickAgent.onEvent(mContext, "YiQiCirclePic");
                                    ImageShowActivity.showActivity(mContext, moment.getImageUrls().get(0).getReal_link(), null);
                                }
                            }
                        });
                    } else {
                        // Two or more pictures are shown in the grid through setPicture.
                        setPicture(workMomentImgViewHolder.llPics, workMomentImgViewHolder.gridView, moment.getImageUrls(), position);
                    }
                } else {
                    // With no pictures, the listener is cleared, the area is hidden, and "" is
                    // loaded so the empty-URI placeholder replaces any bitmap left over from a
                    // previous moment in this recycled view.
                    workMomentImgViewHolder.pic.setOnClickListener(null);
                    workMomentImgViewHolder.llPics.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage("", workMomentImgViewHolder.pic, IMG_LOAD_OPTIONS);
                }
            }else if(holder instanceof WorkMomentLinkViewHolder){
                final WorkMomentLinkViewHolder workMomentLinkViewHolder = (WorkMomentLinkViewHolder) holder;
                // The hyperlink string is parsed as JSON and read for "picture", "subject",
                // "preview" and "source". The title line is hidden when subject is empty, and a
                // tap passes subject and source to RcsWebActivity.
                final JSONObject urlHttpJSON = JSON.parseObject(moment.getHyperlink());
                String url = urlHttpJSON.getString("picture");
                ImageLoader.getInstance().displayImage(url,workMomentLinkViewHolder.urlcard_img, DiscoversMgr.getInstance().linkOptions);
                if(!TextUtils.isEmpty(urlHttpJSON.getString("subject"))){
                    workMomentLinkViewHolder.urlcard_title.setVisibility(View.VISIBLE);
                    workMomentLinkViewHolder.urlcard_title.setText(urlHttpJSON.getString("subject"));
                }else{
                    workMomentLinkViewHolder.urlcard_title.setVisibility(View.GONE);
                }
                workMomentLinkViewHolder.urlcard_content.setText(urlHttpJSON.getString("preview"));
                workMomentLinkViewHolder.urlcard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RcsWebActivity.showActivity(mContext,urlHttpJSON.getString("subject"), urlHttpJSON.getString("source"));
                    }
                });
            }
            baseViewHolder.item_moment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, moment);
                    }
                }
            });

            // The analytics event is sent on every like tap. The position passed on is the one
            // captured at this bind.
            baseViewHolder.imgPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "YiQiCirclePraise");
                    if (onLikeClickListener != null) {
                        onLikeClickListener.onLikeClick(moment, position, v);
                    }
                }
            });
            baseViewHolder.tvNewContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleContent");
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, moment);
                    }
                }
            });
            baseViewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleAvatar");
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, moment);
                    }
                }
            });
            baseViewHolder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleName");
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, moment);
                    }
                }
            });
            baseViewHolder.imgComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        MobclickAgent.onEvent(mContext, "YiQiCircleCommentImg");
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, moment);
                    }
                }
            });
        }

    }

    /**
     * If the first payload is an Integer, only the like count and icon of a BaseViewHolder are
     * refreshed from the bean; other payload types change nothing. Unlike a full bind, this path
     * writes a zero like count as "0". An empty payload list does a full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        MyLogger.getLogger().i("bind view with payloads!");
        if (!payloads.isEmpty()) {
            if (payloads.get(0) instanceof Integer) {
                if (holder instanceof BaseViewHolder) {
                    final BaseViewHolder baseholder = (BaseViewHolder) holder;
                    MomentBean moment = momentBeanList.get(position);
                    baseholder.tvPraise.setText("" + moment.getLike_num());
                    int resId;
                    if (moment.getLiked().equals("1")) {
                        resId = R.drawable.like_presd;
                    } else {
                        resId = R.drawable.like_nm;
                    }
                    baseholder.imgPraise.setImageResource(resId);
                }
            }
        } else {
            bindView(holder, position);
        }

    }

    /**
     * Exactly 6 lines still counts as short. For example, 9 lines collapse to 6 with the hint
     * shown and the spacer hidden, while 4 lines show in full with the spacer visible. The spacer
     * is always given the opposite visibility of the hint.
     */
    private void doTextShow(int lineCount, BaseViewHolder workMomentViewHolder) {
        // More than 6 lines collapses the text to 6 and shows the "whole" hint. The else branch
        // lifts the max-lines limit so a recycled holder does not keep 6 from an earlier long
        // moment.
        if (lineCount > 6) {
            workMomentViewHolder.tvWhole.setVisibility(View.VISIBLE);
            workMomentViewHolder.vSpace.setVisibility(View.GONE);
            workMomentViewHolder.tvNewContent.setMaxLines(6);
        } else {
            workMomentViewHolder.tvWhole.setVisibility(View.GONE);
            workMomentViewHolder.vSpace.setVisibility(View.VISIBLE);
            workMomentViewHolder.tvNewContent.setMaxLines(Integer.MAX_VALUE);
        }
    }

    /**
     * Four pictures use 2 columns and any other count uses 3. Right padding shrinks the area to
     * the columns' width, measured as 90dp in pixels plus a raw 15 px per column. On a 1080 px
     * screen at density 3, a 90dp cell is 270 px, so 3 columns leave 1080 - 285*3 = 225 px of
     * padding and 2 columns leave 510.
     */
    private void setPicture(RelativeLayout llPics, MyGridView gridView, final List<ImageBean> list,final int position) {
        // Here the width comes from the application context on every call, not from the
        // screenWidth field.
        DisplayMetrics dm = RCSApp.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        int screen_width = dm.widthPixels;


        if (list != null && !list.isEmpty()) {
            int size = list.size();
            if (size == 4) {
                //when four items, show them in two columns
                gridView.setNumColumns(2);
                int padding = screen_width - (CommonUtil.dip2px(mContext, 90) + 15) * 2;
                llPics.setPadding(0, 0, padding, 0);
            } else {
                int padding = screen_width - (CommonUtil.dip2px(mContext, 90) + 15) * 3;
                llPics.setPadding(0, 0, padding, 0);
                gridView.setNumColumns(3);
            }
            gridView.setSelector(android.R.color.transparent);  //set the selector to be transparent
            // A new MomentShowAdapter is created on every bind. mContext must be an Activity, or
            // this cast throws.
            gridView.setAdapter(new MomentShowAdapter((Activity) mContext, list, 9));
            // A tap on an empty part of the grid opens the detail screen for the moment at the
            // position captured at bind time, and returning true marks the touch as handled.
            gridView.setOnTouchBlankPositionListener(new MyGridView.OnTouchBlankPositionListener() {
                @Override
                public boolean onTouchBlankPosition() {
                    if (position>=0) {
                        WorkMomentDetailActivity.startWorkMomentDetailActivity(mContext, momentBeanList.get(position));
                    }
                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Both lists are built in the same order as the image list, so the tapped grid
                    // index selects the matching small and original links. The position parameter
                    // here is the grid cell, not the adapter position.
                    ArrayList<String> smallList = new ArrayList<>();
                    ArrayList<String> bigList = new ArrayList<>();
                    for (ImageBean imageBean : list) {
                        smallList.add(imageBean.getSmall_link());
                        bigList.add(imageBean.getOriginal_link());
                    }
                    ImageShowActivity.showActivity(mContext, smallList, bigList, position);
                }
            });

            llPics.setTag(list);

        }
    }

    /**
     * The count follows the caller's list, so structural changes must be followed by a notify call
     * before the next layout pass.
     */
    @Override
    public int getItemCount() {
        return momentBeanList.size();
    }

    /**
     * This holder serves the item_moment layout (no picture or one picture) and the
     * item_moment_pic layout (several pictures). Only one of gridView and pic is looked up and the
     * other stays null, which matches bindView's use of pic for 0 or 1 images and gridView for
     * more.
     */
    public static class WorkMomentImgViewHolder extends BaseViewHolder{
        TextView tvLongPic;
        RelativeLayout llPics;
        ImageView pic;
        MyGridView gridView;

        public WorkMomentImgViewHolder(View itemView, int viewType) {
            super(itemView);
            tvLongPic = (TextView) itemView.findViewById(R.id.tv_long_pic);
            llPics = (RelativeLayout) itemView.findViewById(R.id.llPics);
            if (viewType == PICS) {
                gridView = (MyGridView) itemView.findViewById(R.id.myPics);
            } else {
                pic = (ImageView) itemView.findViewById(R.id.img_pic);
            }
        }
    }

    /**
     * This holder holds the hyperlink card's container, image, title and preview text, which
     * bindView fills from the parsed hyperlink JSON.
     */
    public static class  WorkMomentLinkViewHolder extends BaseViewHolder{

        RelativeLayout urlcard;
        ImageView urlcard_img;
        TextView urlcard_title;
        TextView urlcard_content;

        public WorkMomentLinkViewHolder(View itemView) {
            super(itemView);
            urlcard = (RelativeLayout) itemView.findViewById(R.id.urlcard);
            urlcard_title = (TextView) itemView.findViewById(R.id.urlcard_title);
            urlcard_content = (TextView) itemView.findViewById(R.id.urlcard_content);
            urlcard_img = (ImageView) itemView.findViewById(R.id.urlcard_img);
        }
    }

    /**
     * These are the views shared by every moment layout, found once by id when the holder is
     * created. bindView dereferences most of them without null checks, so each moment layout must
     * contain those ids.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvWhole;
        RecyclerView lvComment;
        View vSpace;
        TextView tvPraise;
        TextView tvComment;
        ImageView imgPraise;
        ImageView imgComment;
        TextView tvTime;
        TextView tvNewContent;
        LinearLayout item_moment;
        TextView tvCompany;
        View teamVisible;
        public BaseViewHolder(View itemView) {
            super(itemView);
            teamVisible = itemView.findViewById(R.id.rl_team_visible);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvWhole = (TextView) itemView.findViewById(R.id.tv_whole);
            tvPraise = (TextView) itemView.findViewById(R.id.tv_praise);
            tvComment = (TextView) itemView.findViewById(R.id.tv_comment);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            lvComment = (RecyclerView) itemView.findViewById(R.id.lv_comment);
            tvNewContent = (TextView) itemView.findViewById(R.id.tv_new_content);
            item_moment = (LinearLayout) itemView.findViewById(R.id.item_moment);
            imgPraise = (ImageView) itemView.findViewById(R.id.img_praise);
            imgComment = (ImageView) itemView.findViewById(R.id.img_comment);
            tvCompany = (TextView) itemView.findViewById(R.id.tv_company);
            vSpace = itemView.findViewById(R.id.fill_space);
        }

    }

    /**
     * This holder is for the entry row at the top of the feed, holding the tap target and the
     * current account's avatar.
     */
    public static class PublishViewItemHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_share_new_things;
        RoundImageView iv_avatar;
        TextView tv_share_new_things;

        public PublishViewItemHolder(View itemView) {
            super(itemView);
            ll_share_new_things = (LinearLayout) itemView.findViewById(R.id.ll_share_new_things);
            iv_avatar = (RoundImageView) itemView.findViewById(R.id.iv_avatar);
            tv_share_new_things = (TextView) itemView.findViewById(R.id.tv_share_new_things);
        }
    }

    /**
     * The callback receives the tapped moment, its adapter position at bind time and the tapped
     * view. The adapter never changes the like state itself. The payload bind reads the like state
     * from the bean, so updating the bean and notifying with an Integer payload redraws only that
     * row's like views.
     */
    public interface OnLikeClickListener {

        public void onLikeClick(MomentBean mb, int pos, View view);

    }
}
