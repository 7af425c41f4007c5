package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.List;

/**
 * This adapter binds approval, link and picture messages from msgList. Rows on the left are
 * incoming and rows on the right are outgoing.
 */
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Message> msgList;
    private Context context;

    private int chat_type;

    private OnApproveActionListener mOnApproveActionListener;

    //是否来自云盘
    private boolean fromCloud = false;

    class ApproveItemHolderBase extends RecyclerView.ViewHolder {

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_title;
        protected TextView tv_content;
        protected TextView tv_tip_name;
        protected RelativeLayout rv_container;
        protected ProgressBar pb_loading;
        protected ImageView btn_error;
        protected LinearLayout actionLayout;
        protected ImageView loadingIv;
        protected LinearLayout createLayout;
        protected TextView createWaitTv;
        protected TextView createEvokeTv;
        protected TextView evokeTv;
        protected LinearLayout applyLayout;
        protected TextView applyAgreeTv;
        protected TextView applyRefuseTv;
        protected ImageView agreeIv;
        protected ImageView refuseIv;
        protected Contact contact;
        public ApproveItemHolderBase(View v) {
            super(v);
        }

        /**
         * This array is a per-holder copy of the long-press menu, and its order fixes the indexes
         * handled in the item listener.
         */
        public final String[] APPROVE_LONG_LIST_DATA = new String[] {
                "删除"
        };
    }

    class RichTextItemHolderBase extends RecyclerView.ViewHolder {

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_title;
        protected TextView tv_content;
        protected TextView tv_tip;
        protected ImageView iv_image;
        protected RelativeLayout rv_container;
        protected ProgressBar pb_loading;
        protected ImageView btn_error;
        protected TextView tv_tip_name;
        protected Contact contact;
        public RichTextItemHolderBase(View v) {
            super(v);
        }

        public final String[] RICH_TEXT_LONG_LIST_DATA = new String[] {
                "转发",
                "复制链接",
                "删除"
        };
    }



    class PicItemHolderLeft extends PicItemHolderBase {

        public PicItemHolderLeft(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_pic_from_portrait);
            bubbleImageView = (BubbleImageView) v.findViewById(R.id.biv_msg_list_item_pic_from_pic);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_from_date);
            iv_task_tag = (ImageView) v.findViewById(R.id.iv_msg_list_item_pic_from_tag_task);
            tv_tip_name = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_from_tip_name);
        }

    }


    private void onBindApproveItemHolderRight(final Message message, final ApproveItemHolderRight holder, int position) {
        // Outgoing rows always show the current account as the avatar, whatever the message
        // address holds.
        holder.contact = AccountManager.getInstance().getAccount().getContact();
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
        } else {
            // A missing contact gets a placeholder avatar and loses its click handler, so a
            // recycled holder cannot open someone else's details.
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        // Status 0 and 1 show progress and 2 shows neither indicator. Status 3 shows only the
        // error button. Status 0 leaves btn_error as it was, so a recycled failed holder can show
        // both.
        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.pb_loading.setVisibility(View.VISIBLE);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 2:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 3:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The content field is parsed as JSON on every bind, so each field read below comes from
        // this object rather than from message columns. A row whose content is not a JSON object
        // cannot be shown by this method.
        JSONObject object = JSON.parseObject(message.getContent());
        // A pending "create" card may be stale. If a newer approve record exists for the same
        // approveId, its state is copied into this message and persisted, so later binds see the
        // settled state without another lookup.
        if ("create".equals(object.getString("type")) && object.getIntValue("state") == 0) {
            Message message1 = MessageDaoHelper.getInstance().getApproveMsg(object.getString("approveId"), false);
            if (message1 != null) {
                // The state is copied as a string. Later checks use getIntValue, which reads a
                // numeric string the same way, so "1" and 1 both count as approved.
                object.put("state", JSON.parseObject(message1.getOrigin_url()).getString("state"));
                message.setContent(object.toJSONString());
                // This writes the rewritten content back to storage during a bind. Any listener
                // watching that table may fire while the list is being laid out.
                MessageDaoHelper.getInstance().updateData(message, false);
                MyLogger.getLogger().d("changeMessageFormat::messageAdapter, content=" + message.getContent());
            }
        }
        Contact contact = ContactDaoHelper.getInstance().getDataById(object.getString("approveCreateId"));
        String uname = "";
        if (contact == null) {
            uname = "";
        } else {
            uname = contact.getName();
        }
        holder.tv_title.setText("我的" + object.getString("approveTypeName") + "申请");
        // Every optional view is hidden first so that a recycled holder starts blank. Each branch
        // below then turns on only the views its state needs.
        holder.actionLayout.setVisibility(View.GONE);
        holder.createLayout.setVisibility(View.GONE);
        holder.applyLayout.setVisibility(View.GONE);
        holder.agreeIv.setVisibility(View.GONE);
        holder.refuseIv.setVisibility(View.GONE);
        holder.loadingIv.setVisibility(View.GONE);
        final AnimationDrawable animationDrawable = (AnimationDrawable) holder.loadingIv.getDrawable();
        Contact creator = null;
        // An address with an underscore carries a uid before the first underscore. For example,
        // "u123_x" is looked up by uid "u123". Any other address is treated as a number. The same
        // rule is repeated in the left-hand binders below and must stay consistent across them.
        if (message.getAddress().contains("_")) {
            creator = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            creator = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        // When "http" is 1, the card is waiting on a request. Only the spinning loader shows, and
        // none of the state-based action rows appear until that flag changes.
        if (object.getIntValue("http") != 1) {
            // The animation is stopped because the holder is recycled. A drawable started for an
            // earlier row would otherwise keep running on this one.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            // State 0 shows one of two action rows. The agree/refuse row appears only when the
            // sender resolved from the address is the current account. Everyone else sees the
            // create/evoke row.
            if (object.getIntValue("state") == 0) {//待审批
                if (creator != null && creator.getUid().equals(AccountManager.getInstance().getAccount().getContact().getUid())) {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.applyLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.createLayout.setVisibility(View.VISIBLE);
                }
            } else if (object.getIntValue("state") == 1) {//同意
                holder.agreeIv.setVisibility(View.VISIBLE);
            } else if (object.getIntValue("state") == -1) {//拒绝
                holder.refuseIv.setVisibility(View.VISIBLE);
            } else if (object.getIntValue("state") == -2) {//撤销
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.evokeTv.setVisibility(View.VISIBLE);
            }
        } else {
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.loadingIv.setVisibility(View.VISIBLE);
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        }

        holder.tv_content.setText(object.getString("content"));
        String weburl = object.getString("approveUrl");
        String attachmentUrl = "";
        // The query fragment depends on who is viewing. The creator gets the "creator" value and
        // anyone else gets "receiver", so the same card opens a different page per side.
        if (AccountManager.getInstance().getAccount().getUserId().equals(object.getString("approveCreateId"))) {
            attachmentUrl = object.getString("creator");
        } else {
            attachmentUrl = object.getString("receiver");

        }
        // The fragment is joined with "&" when the URL already has a query and "?" otherwise. For
        // example, "a?x=1" becomes "a?x=1&f" and "a" becomes "a?f". A "?" at index 0 counts as no
        // query.
        if (weburl.indexOf("?") > 0) {
            weburl = weburl + "&" + attachmentUrl;
        } else {
            weburl = weburl + "?" + attachmentUrl;
        }

        // The web page title is the approver's name plus the type name. When the creator contact
        // is not found, it starts directly with "的".
        onBindApproveItemHolderListener(message, holder, uname + "的" + object.getString("approveTypeName"), weburl, object);
    }

    private void onBindApproveItemHolderListener(final Message message, final ApproveItemHolderBase holder, final String title, final String contentUrl, final JSONObject object) {
        holder.rv_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    if (!TextUtils.isEmpty(contentUrl)) {
                        RcsWebActivity.showActivity(context, title, contentUrl);
                    }
                }
            }
        });
        // Cards opened from the cloud view are read-only. They have no long-press menu, no approve
        // actions and no resend.
        if (!fromCloud) {
            // Action buttons get handlers only for pending cards. Holders bound earlier in another
            // state keep whatever handlers they had, but their rows are hidden above.
            if (object.getIntValue("state") == 0) {
                holder.createEvokeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick()) {
                            if (mOnApproveActionListener != null) {
                                mOnApproveActionListener.approveAction(message, "cexiao");
                            }
                        }
                    }
                });
                holder.applyAgreeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick()) {
                            if (mOnApproveActionListener != null) {
                                mOnApproveActionListener.approveAction(message, "tongyi");
                            }
                        }
                    }
                });
                holder.applyRefuseTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick()) {
                            if (mOnApproveActionListener != null) {
                                mOnApproveActionListener.approveAction(message, "jujue");
                            }
                        }
                    }
                });
            }
            holder.rv_container.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The context is cast to Activity for the dialog. This adapter must therefore
                    // be created with an Activity context, or a long press throws.
                    Dialog dlg = DialogFactory.getListDialog((Activity) context, holder.APPROVE_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                            // The index matches APPROVE_LONG_LIST_DATA, whose only entry is delete
                            // at 0. Adding menu entries requires new cases here in the same order.
                            switch (pisition) {
                                case 0:
                                    // The row is only removed from storage. The list is not
                                    // changed here, so the screen depends on whatever observes
                                    // that data to refresh.
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                                default:
                                    break;
                            }


                        }
                    });
                    dlg.show();
                    return true;
                }
            });

            // Resend exists only for outgoing cards, because only right-hand holders show the
            // error button.
            if (holder instanceof ApproveItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dlg = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The status is reset to 0 and saved before resending, so the card
                                // shows the loading state again on the next bind.
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);
                                resendTextMessage(holder.contact, message);
                            }
                        });
                        dlg.show();
                    }
                });
            }
        }
    }

    private void onBindRichTextItemHolderLeft(Message message, RichTextItemHolderLeft holder, int position) {

        // Sender names are shown only when chat_type is 1. The name text below is set only when
        // that view is visible.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        if (message.getAddress().contains("_")) {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }

        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText(holder.contact.getName());
            }
        } else {
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText("未知成员");
            }
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        if (TextUtils.isEmpty(message.getTitle())) {
            holder.tv_title.setVisibility(View.GONE);
        } else {
            holder.tv_title.setVisibility(View.VISIBLE);
            holder.tv_title.setText(message.getTitle());
        }
        // The duration field doubles as display text for link cards. When it is empty, the raw URL
        // is shown instead.
        holder.tv_content.setText(TextUtils.isEmpty(message.getDuration()) ? message.getOrigin_url() : message.getDuration());
        // Without a thumbnail URL, a bundled drawable is shown so that a recycled image view does
        // not keep another row's picture.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(message.getThumb_url()) ? "drawable://2130838148" : message.getThumb_url(), holder.iv_image, AVATARGROUPOPTIONS);
        // The tip appears only when a middle URL is set.
        holder.tv_tip.setVisibility(TextUtils.isEmpty(message.getMiddle_url()) ? View.GONE : View.VISIBLE);

        onBindRichTextItemHolderListener(message, holder, message.getOrigin_url(), position);
    }

    private void onBindRichTextItemHolderRight(Message message, RichTextItemHolderRight holder, int position) {
        holder.contact = AccountManager.getInstance().getAccount().getContact();
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        if (TextUtils.isEmpty(message.getTitle())) {
            holder.tv_title.setVisibility(View.GONE);
        } else {
            holder.tv_title.setVisibility(View.VISIBLE);
            holder.tv_title.setText(message.getTitle());
        }
        holder.tv_content.setText(TextUtils.isEmpty(message.getDuration()) ? message.getOrigin_url() : message.getDuration());
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(message.getThumb_url())?"drawable://2130838148":message.getThumb_url(), holder.iv_image, AVATARGROUPOPTIONS);
        holder.tv_tip.setVisibility(TextUtils.isEmpty(message.getMiddle_url()) ? View.GONE : View.VISIBLE);

        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.pb_loading.setVisibility(View.VISIBLE);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 2:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 3:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Outgoing link cards are marked with this extra on every bind. Only the in-memory object
        // is changed here.
        message.setExtra("urlRichText");

        onBindRichTextItemHolderListener(message, holder, message.getOrigin_url(), position);
    }

    private void onBindRichTextItemHolderListener(final Message message, final RichTextItemHolderBase holder, final String contentUrl, final int position) {
        holder.rv_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    if (!TextUtils.isEmpty(contentUrl)) {
                        // The page opens with makeUrl applied to the origin URL, and the title is
                        // the message title, which may be empty.
                        RcsWebActivity.showActivity(context, message.getTitle(), MsgUtils.makeUrl(contentUrl));

                    }
                }
            }
        });
        if (!fromCloud) {
            holder.rv_container.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Dialog dlg = DialogFactory.getListDialog((Activity) context, holder.RICH_TEXT_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                            // The indexes follow RICH_TEXT_LONG_LIST_DATA: 0 forwards, 1 copies
                            // the link and 2 deletes. Reordering that array requires reordering
                            // these cases.
                            switch (pisition) {
                                case 2:
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                                case 1:
                                    // The link copied is the raw origin URL, not the one built by
                                    // makeUrl for opening.
                                    MsgUtils.copyMessage(context, message.getOrigin_url());
                                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                                    break;
                                case 0:
                                    // The forward screen receives only the message id, together
                                    // with request code 102.
                                    SelectContactActivity.startSelectContactActivityByList(context, 102, null, null, null, message.getId() + "", false);
                                    break;
                                default:
                                    break;
                            }


                        }
                    });
                    dlg.show();
                    return true;
                }
            });

            if (holder instanceof RichTextItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dlg = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);
                                resendTextMessage(holder.contact, message);
                            }
                        });
                        dlg.show();
                    }
                });
            }
        }
    }


    private void onBindPicItemHolderLeft(final Message message, PicItemHolderLeft holder, int position) {

        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        if (message.getAddress().contains("_")) {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }

        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText(holder.contact.getName());
            }
        } else {
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText("未知成员");
            }
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        // A null or zero task value hides the task tag. Any other value shows it.
        if (message.getTask() == null || message.getTask() == 0) {
            holder.iv_task_tag.setVisibility(View.GONE);
        } else {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
        }

        //加载图片
        loadBubbleBitmap(message, holder.bubbleImageView);

        // Status 1 and unknown values leave the loading cover as it was. Only 0 sets it, and only
        // 2 or 3 clear it.
        switch (message.getStatus()) {
            case 0:
                holder.bubbleImageView.setLoadingCovered();
                break;
            case 2:
                holder.bubbleImageView.clearLoadingCovered();
                break;
            case 3:
                holder.bubbleImageView.clearLoadingCovered();
                break;
            default:
                break;
        }

        onBindPicItemHolderListener(message, holder, position);
    }

}
