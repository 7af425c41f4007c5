/*
 * Shows one moment and its comments in a RecyclerView: adapter position 0 is the moment, and
 * positions 1 and up are rows of mComments. The host pushes data through refreshMoment,
 * refreshAllComments, addComments, deleteComment and the empty-tip pair. Each of these edits the
 * list first and then sends a notify call whose position is the list index plus one. Binding picks
 * one of three moment layouts (link card, picture grid, or a single or no picture) in
 * getItemViewType, then fills them. All taps go back to the host through
 * OnMomentDetailClickListener, except the link card and grid pictures, which open their own
 * screens.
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
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.compressor.ImageUtil;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.conference.asynctask.CommonUtil;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.discover.workmoments.bean.CommentBean;
import com.evrerel.ercs.discover.workmoments.bean.ImageBean;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;
import com.evrerel.ercs.discover.workmoments.util.TimeUtil;
import com.evrerel.ercs.discover.workmoments.widget.MyGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for one moment's detail page: adapter position 0 is always the moment
 * itself, and positions 1..n map to mComments[0..n-1]. Every notify call below that names a
 * position adds 1 to a list index for that reason.
 */
public class WorkMomentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types. getItemViewType uses TYPE_LINK, PICS or TYPE_MOMENT for position 0 and
     * TYPE_COMMENT for every later position.
     */
    public static final int TYPE_MOMENT = 1;
    public static final int TYPE_COMMENT = 2;
    private static final int PICS = 3;
    private static final int TYPE_LINK = 4;
    /**
     * Size in dp of the fallback box for a single picture whose width or height is not known.
     */
    private static final int max_image_height = 200;
    private static final int max_image_width = 200;
    /**
     * Loading, empty and failed images all show the cor5 colour. Bitmaps are decoded as RGB_565
     * and cached in memory and on disk.
     */
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.cor5).showImageForEmptyUri(R.color.cor5)
            .showImageOnFail(R.color.cor5).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true).cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * May be null. Each click handler checks it before calling, except the link-card handler set
     * for TYPE_LINK.
     */
    private OnMomentDetailClickListener onCommitClickListener;
    private List<CommentBean> mComments;
    private Context mContext;
    private SimpleDateFormat simpleDateFormat;
    private MomentBean moment;
    /**
     * Screen width in pixels, read once in the constructor. It limits the comment author name
     * width during binding.
     */
    private int screenWidth;

    public static final String COMMENT_EMPTY_TIP = "empty_tip";

    public WorkMomentDetailAdapter() {
    }

    public WorkMomentDetailAdapter(MomentBean mMoment, Context mContext) {
        mComments = new ArrayList<>();
        moment = mMoment;
        this.mContext = mContext;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Only position 0 is reported changed. RecyclerView asks getItemViewType again, so a new
     * moment with a link or with more pictures gets the matching layout.
     */
    public void refreshMoment(MomentBean momentBean) {
        this.moment = momentBean;
        notifyItemChanged(0);
    }

    /**
     * Replaces every loaded comment with a single placeholder whose comment_id is
     * COMMENT_EMPTY_TIP. onBindViewHolder shows it as the tip text instead of a comment.
     */
    public void addEmptyTip() {
        mComments.clear();
        CommentBean commentBean = new CommentBean();
        commentBean.setComment_id(COMMENT_EMPTY_TIP);
        mComments.add(commentBean);
        // The placeholder lives at list index 0, which is adapter position 1 because of the
        // header. It may replace any number of rows, so the whole list is reported changed.
        notifyDataSetChanged();
    }

    /**
     * Removes the placeholder only when it is first and at least one more entry follows it. A lone
     * tip therefore stays until refreshAllComments or addEmptyTip replaces the list.
     */
    public void deleEmptyTip() {
        if (mComments.size() >= 2 && mComments.get(0).getComment_id() != null &&
                mComments.get(0).getComment_id().equals(COMMENT_EMPTY_TIP)) {
            mComments.remove(0);
            notifyItemRemoved(1);
        }
    }

    public void refreshAllComments(List<CommentBean> commentBeanList) {
        mComments.clear();
        mComments.addAll(commentBeanList);
        // The new list may be shorter or longer than the old one, so the whole list is reported
        // changed.
        notifyDataSetChanged();
    }

    /**
     * New rows follow the old ones. With 3 old comments and 2 new ones, they land at adapter
     * positions 4 and 5, so the call is notifyItemRangeInserted(4, 2).
     */
    public void addComments(List<CommentBean> commentBeanList) {
        final int numOld = mComments.size();
        mComments.addAll(commentBeanList);
        notifyItemRangeInserted(numOld + 1, commentBeanList.size());
    }

    /**
     * The position argument is only logged. The row is found with indexOf, so the bean must be in
     * the list by equals. A bean at list index 2 is removed as adapter position 3.
     */
    public void deleteComment(int position, CommentBean commentBean) {
        int pos = mComments.indexOf(commentBean);
        MyLogger.getLogger().d("WorkMomentDetailAdapter delete item position: " + position);
        mComments.remove(pos);
        notifyItemRemoved(pos + 1);
    }

    public void setOnCommitClickListener(OnMomentDetailClickListener onCommitClickListener) {
        this.onCommitClickListener = onCommitClickListener;
    }

    /**
     * Returns -1 while no moment is set. Position 0 prefers a hyperlink over pictures, so a moment
     * that has both gets TYPE_LINK. PICS is used only for two or more image URLs, so zero or one
     * picture uses TYPE_MOMENT.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        if (moment == null) {
            type = -1;
        } else {
            int picNums = 0;
            if (moment.getImageUrls() != null && !moment.getImageUrls().isEmpty()) {
                picNums = moment.getImageUrls().size();
            }
            if (position == 0) {
                if (!TextUtils.isEmpty(moment.getHyperlink())) {
                    type = TYPE_LINK;
                } else if (picNums > 1) {
                    type = PICS;
                } else {
                    type = TYPE_MOMENT;
                }
            } else {
                type = TYPE_COMMENT;
            }
        }
        return type;
    }

    /**
     * Every moment view type is built as a MomentViewHolder, and the type is passed in so the
     * holder looks up only the views that exist in that layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_MOMENT: {
                View viewMoment = LayoutInflater.from(mContext).inflate(R.layout.item_moment, parent, false);
                holder = new MomentViewHolder(viewMoment, TYPE_MOMENT);
            }
            break;
            case TYPE_COMMENT: {
                View viewComment = LayoutInflater.from(mContext).inflate(R.layout.workmoment_comment_item, parent, false);
                holder = new CommentViewHolder(viewComment);
            }
            break;
            case PICS: {
                View viewPics = LayoutInflater.from(mContext).inflate(R.layout.item_moment_pic, parent, false);
                holder = new MomentViewHolder(viewPics, PICS);
            }
            break;
            case TYPE_LINK: {
                View viewLink = LayoutInflater.from(mContext).inflate(R.layout.item_moment_link, parent, false);
                holder = new MomentViewHolder(viewLink, TYPE_LINK);
            }
            break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Read again here so the moment branch below knows whether it holds a link card or a
        // picture layout.
        int type = getItemViewType(position);
        if (holder instanceof CommentViewHolder) {
            // minus extra moment item
            final int realPosition = position - 1;
            final CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // Comment rows start at adapter position 1, so position 1 reads mComments[0].
            final CommentBean comment = mComments.get(realPosition);
            // The placeholder row hides the comment body and shows only the tip, and it gets no
            // avatar, text or click handler.
            if (comment.getComment_id() != null && comment.getComment_id().equals(COMMENT_EMPTY_TIP)) {
                viewHolder.emptyTip.setVisibility(View.VISIBLE);
                viewHolder.commentItem.setVisibility(View.GONE);
            } else {
                viewHolder.commentItem.setVisibility(View.VISIBLE);
                viewHolder.emptyTip.setVisibility(View.GONE);
                Contact contact;
                // Only the part of the user id before the first underscore is used to look up the
                // local contact. For example, "123_x" gives "123", and an empty id gives "".
                final String contactId = TextUtils.isEmpty(comment.getUserinfo().getId()) ? "" : comment.getUserinfo().getId().split("_")[0];
                contact = ContactDaoHelper.getInstance().getDataById(contactId);
                if (contact == null) {
                    long avatarUpdateTime = 0;
                    try {
                        // Reads the digits after "timestamp=", which is 10 characters long. An
                        // avatar ending in "?timestamp=1500" gives 1500. A missing marker, a
                        // non-number or a null avatar throws, and the catch leaves the time at 0.
                        avatarUpdateTime = Long.parseLong(comment.getUserinfo().getAvatar().substring(comment.getUserinfo().getAvatar().indexOf("timestamp=") + 10));
                    } catch (Exception e) {
                    }
                    // Without a local contact, the avatar is drawn from the comment's own user
                    // info. A saved contact supplies its uid, avatar time and name instead.
                    HeadImgCreate.getAvatarBitmap(viewHolder.icon, contactId, avatarUpdateTime,
                            comment.getUserinfo().getName());
                } else {
                    HeadImgCreate.getAvatarBitmap(viewHolder.icon, contact.getUid(),
                            contact.getAvatarTime(), contact.getName());
                }
                // The name is capped at the screen width minus 137 dp, which leaves room for the
                // row's other views. On a 1080 px screen where 137 dp is 411 px, the cap is 669
                // px.
                viewHolder.name.setMaxWidth(screenWidth - ThemeUtil.dpToPx(mContext, 137));
                viewHolder.name.setText(comment.getUserinfo().getName());
                viewHolder.time.setText(TimeUtil.getTime(comment.getCreate_time().trim()));
                viewHolder.commentContent.setText(getCommentContent(comment));
                // The listener receives the adapter position from this bind, which is the list
                // index plus one, along with the comment bean.
                if (onCommitClickListener != null) {
                    viewHolder.commentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onCommitClickListener.onCommitItemClick(viewHolder.commentContainer, position, comment);
                        }
                    });
                }
            }

        } else if (holder instanceof MomentViewHolder) {
            final MomentViewHolder workMomentViewHolder = (MomentViewHolder) holder;
            if (moment != null) {
                setItemLayoutParams(workMomentViewHolder);

                workMomentViewHolder.teamVisible.setVisibility((moment.isPublic() == 1) ? View.VISIBLE : View.GONE);
                Contact contact;
                // Same contact lookup and avatar fallback as for comment rows, applied to the
                // moment's author.
                final String contactId = TextUtils.isEmpty(moment.getUserinfo().getId()) ? "" : moment.getUserinfo().getId().split("_")[0];
                contact = ContactDaoHelper.getInstance().getDataById(contactId);
                if (contact == null) {
                    long avatarUpdateTime = 0;
                    try {
                        avatarUpdateTime = Long.parseLong(moment.getUserinfo().getAvatar().substring(moment.getUserinfo().getAvatar().indexOf("timestamp=") + 10));
                    } catch (Exception e) {
                    }
                    HeadImgCreate.getAvatarBitmap(workMomentViewHolder.ivAvatar, contactId, avatarUpdateTime,
                            moment.getUserinfo().getName());
                } else {
                    HeadImgCreate.getAvatarBitmap(workMomentViewHolder.ivAvatar, contact.getUid(),
                            contact.getAvatarTime(), contact.getName());
                }
                setNameAndCorporation(workMomentViewHolder);
                workMomentViewHolder.tvTime.setText(TimeUtil.getTime(moment.getCreate_time().trim()));
                setContent(workMomentViewHolder);
                setCommentsAndLikesAndLiked(workMomentViewHolder);
                // A moment with a hyperlink shows the link card instead of pictures. The hyperlink
                // string is parsed as JSON with "picture", "subject" and "preview" keys.
                if (!TextUtils.isEmpty(moment.getHyperlink())) {

                    final JSONObject urlHttpJSON = JSON.parseObject(moment.getHyperlink());
                    ImageLoader.getInstance().displayImage(urlHttpJSON.getString("picture"), workMomentViewHolder.urlcard_img, DiscoversMgr.getInstance().linkOptions);
                    // An empty subject hides the title view, and the preview text is set either
                    // way.
                    if (!TextUtils.isEmpty(urlHttpJSON.getString("subject"))) {
                        workMomentViewHolder.urlcard_title.setText(urlHttpJSON.getString("subject"));
                    } else {
                        workMomentViewHolder.urlcard_title.setVisibility(View.GONE);
                    }
                    workMomentViewHolder.urlcard_content.setText(urlHttpJSON.getString("preview"));
                    workMomentViewHolder.urlcard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCommitClickListener != null) {
                                onCommitClickListener.onLinkClick(workMomentViewHolder.imgPraise, moment);
                            }
                        }
                    });

                } else {
                    // Only moments without a link reach the picture code, so the views it uses
                    // match the layout chosen by getItemViewType.
                    setPics(workMomentViewHolder, moment, position);
                }

                workMomentViewHolder.imgPraise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onCommitClickListener != null) {
                            onCommitClickListener.onLikeIconClick(workMomentViewHolder.imgPraise, moment);
                            MobclickAgent.onEvent(mContext, "YiQiCircleDetailPraise");

                        }
                    }
                });

                workMomentViewHolder.imgComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onCommitClickListener != null) {
                            MobclickAgent.onEvent(mContext, "YiQiCircleDetailCommentImg");
                            onCommitClickListener.onCommitIconClick(workMomentViewHolder.imgComment, moment);
                        }
                    }
                });

                // For TYPE_LINK this replaces the urlcard listener set above, because a view keeps
                // only one click listener. A tap then opens RcsWebActivity with the JSON "subject"
                // and "source". This does not depend on the host listener.
                if (type == TYPE_LINK) {
                    workMomentViewHolder.urlcard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject urlHttpJSON = JSON.parseObject(moment.getHyperlink());
                            RcsWebActivity.showActivity(mContext, urlHttpJSON.getString("subject"), urlHttpJSON.getString("source"));
                        }
                    });
                } else if (type == TYPE_MOMENT || type == TYPE_COMMENT)
                    workMomentViewHolder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onCommitClickListener != null) {
                                onCommitClickListener.onPicClicked(workMomentViewHolder.pic, moment);
                            }
                        }
                    });
                // seePraise is visible only when the like count is above zero;
                // setCommentsAndLikesAndLiked makes that choice.
                workMomentViewHolder.seePraise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onCommitClickListener != null) {
                            onCommitClickListener.onShowTotalLikedClick();
                        }
                    }
                });

            }
        }
    }

    /**
     * Forces the moment's inner item_moment view to full width and content height.
     * LinearLayout.LayoutParams are used, so its parent must be a LinearLayout.
     */
    private void setItemLayoutParams(final MomentViewHolder workMomentViewHolder) {


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workMomentViewHolder.item_moment.setLayoutParams(layoutParams);

    }

    /**
     * Handles three cases: a single image sized to its own proportions, several images in a grid,
     * or no image, which hides the picture area.
     */
    private void setPics(final MomentViewHolder workMomentViewHolder, final MomentBean moment, final int position) {

        if (moment.getImageUrls() != null && !moment.getImageUrls().isEmpty()) {
            if (moment.getImageUrls().size() == 1) {
                workMomentViewHolder.llPics.setVisibility(View.VISIBLE);
                // Adds 15 dp side margins to the existing layout params of the picture box before
                // resizing it.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) workMomentViewHolder.llPics.getLayoutParams();
                linearParams.setMargins(ThemeUtil.dpToPx(mContext, 15), 0, ThemeUtil.dpToPx(mContext, 15), 0);
                // Width and height come as strings. Both must be non-empty to use
                // calculatePicScale, and a non-numeric value makes Integer.valueOf throw.
                if (!TextUtils.isEmpty(moment.getImageUrls().get(0).getImg_height()) && !TextUtils.isEmpty(moment.getImageUrls().get(0).getImg_width())) {
                        /*get picture height,width and type.*/
                    PictureBean pb = ImageUtil.calculatePicScale(mContext, Integer.valueOf(moment.getImageUrls().get(0).getImg_width()), Integer.valueOf(moment.getImageUrls().get(0).getImg_height()));

                        /*set ImageView in details page with the real size of picture*/
                    linearParams.height = pb.getHeight();
                    linearParams.width = pb.getWidth();

                        /*judge whether is normal picture, to deter whether add longText mark*/
                    if (pb.getType() == PicType.NORMAL) {
                        workMomentViewHolder.tvLongPic.setVisibility(View.GONE);
                    } else {
                        workMomentViewHolder.tvLongPic.setVisibility(View.VISIBLE);
                    }

                } else {
                    workMomentViewHolder.tvLongPic.setVisibility(View.GONE);
                    linearParams.height = ThemeUtil.dpToPx(mContext, max_image_height);
                    linearParams.width = ThemeUtil.dpToPx(mContext, max_image_width);
                }
                workMomentViewHolder.llPics.setLayoutParams(linearParams);
                ImageLoader.getInstance().displayImage(moment.getImageUrls().get(0).getReal_link(), workMomentViewHolder.pic, IMG_LOAD_OPTIONS);
            } else {

                // Reached only with two or more images. gridView exists only in PICS holders,
                // which getItemViewType gives for that same count.
                setPicture(workMomentViewHolder.llPics, workMomentViewHolder.gridView, moment.getImageUrls(), position);
            }

        } else {

            // Loading an empty URI shows the options' empty-URI colour. This clears any image left
            // in a recycled view.
            workMomentViewHolder.llPics.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("", workMomentViewHolder.pic, IMG_LOAD_OPTIONS);
        }
    }

    /**
     * Narrows the grid by right padding on llPics so each column is about 90 dp wide. Four
     * pictures use two columns (a 2 x 2 layout), and any other count uses three.
     */
    private void setPicture(RelativeLayout llPics, MyGridView gridView, final List<ImageBean> list, final int position) {

        DisplayMetrics metrics = RCSApp.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        int screen_width = metrics.widthPixels;
        if (list != null && !list.isEmpty()) {
            if (list.size() == 4) {
                gridView.setNumColumns(2);
                // Worked case: on a 1080 px screen where dip2px(mContext, 90) returns 270, one
                // column is 285 px. Two columns leave 1080 - 570 = 510 px of padding, and three
                // columns leave 225 px.
                int right = screen_width - (CommonUtil.dip2px(mContext, 90) + 15) * 2;
                llPics.setPadding(0, 0, right, 0);
            } else {
                int right = screen_width - (CommonUtil.dip2px(mContext, 90) + 15) * 3;
                llPics.setPadding(0, 0, right, 0);
                gridView.setNumColumns(3);
            }
            gridView.setSelector(android.R.color.transparent);
            gridView.setAdapter(new MomentShowAdapter((Activity) mContext, list, 9));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<String> thumbList = new ArrayList<String>();
                    ArrayList<String> largeList = new ArrayList<String>();
                    for (ImageBean imageBean : list) {
                        thumbList.add(imageBean.getSmall_link());
                        largeList.add(imageBean.getOriginal_link());
                    }
                    ImageShowActivity.showActivity(mContext, thumbList, largeList, position);
                }
            });
            // Stores the image list on the container view as its tag.
            llPics.setTag(list);
        }
    }

    /**
     * Counts of zero or less show empty text instead of "0". With no likes, the link to the full
     * list of likes is hidden.
     */
    private void setCommentsAndLikesAndLiked(MomentViewHolder workMomentViewHolder) {
        if (moment.getComment_num() > 0) {
            workMomentViewHolder.tvComment.setText(moment.getComment_num() + "");
        } else {
            workMomentViewHolder.tvComment.setText("");
        }
        if (moment.getLike_num() > 0) {
            workMomentViewHolder.tvPraise.setText(moment.getLike_num() + "");
            workMomentViewHolder.seePraise.setVisibility(View.VISIBLE);

        } else {
            workMomentViewHolder.tvPraise.setText("");
            workMomentViewHolder.seePraise.setVisibility(View.GONE);
        }
        int id;
        // Only the string "1" selects the pressed like icon. Any other value shows the normal
        // icon.
        if (moment.getLiked().equals("1")) {
            id = R.drawable.like_presd;
        } else {
            id = R.drawable.like_nm;
        }
        workMomentViewHolder.imgPraise.setImageResource(id);
    }

    /**
     * When the moment has no text, both the text view and the spacer are hidden. When it has text,
     * only the text view is made visible, and the spacer is left as it was.
     */
    private void setContent(MomentViewHolder workMomentViewHolder) {

        if (TextUtils.isEmpty(moment.getContent())) {
            workMomentViewHolder.vSpace.setVisibility(View.GONE);
            workMomentViewHolder.tvNewContent.setVisibility(View.GONE);
        } else {
            workMomentViewHolder.tvNewContent.setVisibility(View.VISIBLE);
            workMomentViewHolder.tvNewContent.setText(moment.getContent());
            LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Appends " · " and the first organisation name, if any, and colours the two parts
     * differently. With name "abc" and first org "xyz", the text is "abc · xyz", with cor1 over 0
     * to 3 and cor5 over 3 to 9. With no org, the second span covers the empty range 3 to 3.
     */
    private void setNameAndCorporation(MomentViewHolder workMomentViewHolder) {
        String name0 = moment.getUserinfo().getName();
        String name = name0 + ((moment.getUserinfo().getOrgname() == null || moment.getUserinfo().getOrgname().size() == 0) ? "" : " · " + moment.getUserinfo().getOrgname().get(0));
        SpannableStringBuilder style = new SpannableStringBuilder(name);
        style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor1)), 0, name0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor5)), name0.length(), name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        workMomentViewHolder.tvName.setText(style);
    }

    /**
     * A reply is shown as "回复" (reply), then the reply target's name and a full-width colon, then
     * the text.
     */
    private String getCommentContent(CommentBean comment) {
        String content = "";
        if (comment.getReplyUserinfo() == null) {
            //普通的评论
            content = comment.getContent();
        } else {
            content = "回复" + comment.getReplyUserinfo().getName() + "：" + comment.getContent();
        }
        return content;
    }

    /**
     * Always one more than the list size, because of the moment row at position 0. An empty list
     * still shows the moment.
     */
    @Override
    public int getItemCount() {
        return mComments.size() + 1;
    }

    /**
     * One layout holds both a real comment and the empty-tip text. onBindViewHolder shows exactly
     * one of commentItem and emptyTip.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public RoundImageView icon;
        public RelativeLayout commentContainer, commentItem;
        public TextView name, commentContent, time;
        public TextView emptyTip;

        public CommentViewHolder(View itemView) {
            super(itemView);
            commentContainer = (RelativeLayout) itemView.findViewById(R.id.rv_comment_container);
            commentItem = (RelativeLayout) itemView.findViewById(R.id.comment_body);
            commentContent = (TextView) itemView.findViewById(R.id.tv_comment_content);
            name = (TextView) itemView.findViewById(R.id.tv_comment_name);
            time = (TextView) itemView.findViewById(R.id.tv_comment_time);
            emptyTip = (TextView) itemView.findViewById(R.id.tv_more_comments);
            icon = (RoundImageView) itemView.findViewById(R.id.iv_comment_avatar);
        }
    }

    /**
     * The views that are always looked up are shared by all moment layouts. The rest depend on
     * viewType: the urlcard views are set only for TYPE_LINK, gridView only for PICS, and pic only
     * for TYPE_MOMENT. The others stay null.
     */
    public class MomentViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName, tvPraise, tvComment, tvTime, tvCompany,
                seePraise, tvNewContent;
        public RecyclerView lvComment;
        public ImageView imgPraise, imgComment;
        public RelativeLayout llPics;
        RelativeLayout urlcard;
        public LinearLayout item_moment;
        TextView tvLongPic, urlcard_title, urlcard_content;
        public View teamVisible;
        View vSpace;
        public ImageView pic;
        ImageView urlcard_img;

        MyGridView gridView;

        public MomentViewHolder(View itemView, int viewType) {
            super(itemView);
            teamVisible = itemView.findViewById(R.id.rl_team_visible);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvPraise = (TextView) itemView.findViewById(R.id.tv_praise);
            tvComment = (TextView) itemView.findViewById(R.id.tv_comment);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            lvComment = (RecyclerView) itemView.findViewById(R.id.lv_comment);
            tvNewContent = (TextView) itemView.findViewById(R.id.tv_new_content);
            llPics = (RelativeLayout) itemView.findViewById(R.id.llPics);
            tvLongPic = (TextView) itemView.findViewById(R.id.tv_long_pic);
            item_moment = (LinearLayout) itemView.findViewById(R.id.item_moment);
            imgPraise = (ImageView) itemView.findViewById(R.id.img_praise);
            imgComment = (ImageView) itemView.findViewById(R.id.img_comment);
            tvCompany = (TextView) itemView.findViewById(R.id.tv_company);
            seePraise = (TextView) itemView.findViewById(R.id.tv_see_praise);
            vSpace = itemView.findViewById(R.id.fill_space);
            if (viewType == TYPE_LINK) {
                urlcard = (RelativeLayout) itemView.findViewById(R.id.urlcard);
                urlcard_title = (TextView) itemView.findViewById(R.id.urlcard_title);
                urlcard_content = (TextView) itemView.findViewById(R.id.urlcard_content);
                urlcard_img = (ImageView) itemView.findViewById(R.id.urlcard_img);
            } else if (viewType == PICS) {
                gridView = (MyGridView) itemView.findViewById(R.id.myPics);
            } else
                pic = (ImageView) itemView.findViewById(R.id.img_pic);

        }
    }

    /**
     * Host callbacks for taps on the detail page. A comment row tap passes its adapter position
     * and bean; the other callbacks receive the current moment or nothing.
     */
    public interface OnMomentDetailClickListener {
        void onCommitItemClick(View v, int position, CommentBean comment);

        void onCommitIconClick(View v, MomentBean momentBean);

        void onLikeIconClick(View v, MomentBean momentBean);

        void onShowTotalLikedClick();

        void onPicClicked(View v, MomentBean momentBean);

        /**
         * Called by the first urlcard listener set during binding, which the TYPE_LINK listener
         * then replaces.
         */
        void onLinkClick(View v, MomentBean momentBean);
    }
}
