package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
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
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.location.LocationDetailActivity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.ComposeMailActivity;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that binds chat messages of several kinds (location, mail, approval)
 * to their list item holders.
 */
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Message> msgList;
    private int chat_type;
    private boolean fromCloud = false;

    /**
     * 位置/地图消息类型
     */
    class LocationItemHolderBase extends RecyclerView.ViewHolder {
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected RoundImageView riv_portrait;

        protected TextView tv_address;
        protected BubbleImageView bubbleImageView;

        protected LinearLayout ll_msg_list_item_pic_to_loading_panel;
        protected TextView tv_percent;
        protected ProgressBar pb_loading;
        protected Contact contact;
        protected String mCurrentRecipient;
        protected int currentPicPositionInImgResource;

        protected ImageView btn_error;

        public final String[] LOCATION_LONG_LIST_DATA = {"转发", "删除"};

        public LocationItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    class MailItemHolderLeft extends MailItemHolderBase {
        public MailItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_from_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_from_date);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_url_from_tip_name);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_from_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_from_content);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_from_container);
            iv_mail_unread_tip = (ImageView) itemView.findViewById(R.id.iv_mail_unread_tip);
        }
    }

    class MailItemHolderBase extends RecyclerView.ViewHolder {
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected RoundImageView riv_portrait;
        protected TextView tv_title;
        protected TextView tv_content;
        protected RelativeLayout rv_container;
        protected ImageView iv_mail_unread_tip;
        protected Contact contact;

        protected ProgressBar pb_loading;
        protected ImageView btn_error;
        protected Button btn_replay;
        protected Button btn_replay_all;
        protected Button btn_forward;


        public final String[] LONG_LIST_DATA = {"删除"};

        public MailItemHolderBase(View itemView) {
            super(itemView);

            btn_forward = (Button) itemView.findViewById(R.id.btn_forward);
            btn_replay_all = (Button) itemView.findViewById(R.id.btn_replay_all);
            btn_replay = (Button) itemView.findViewById(R.id.btn_replay);
        }
    }

    private void onBindLocationItemHolderListener(final Message message, final LocationItemHolderBase holder, final int position) {
        holder.bubbleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ViewUtil.canClick()) {
                    String locationInfo = message.getDuration();
                    double latitude = Double.parseDouble(locationInfo.split("_")[0]);
                    double longitude = Double.parseDouble(locationInfo.split("_")[1]);
                    LocationDetailActivity.showActivity(context, latitude, longitude, message.getContent());
                }
            }
        });

        if (!fromCloud) {
            holder.bubbleImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.LOCATION_LONG_LIST_DATA,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                                    switch (pisition) {
                                        case 0:// 转发
                                            SelectContactActivity.startSelectContactActivityByList(context, 102,
                                                    null, null, null, message.getId() + "", false);
                                            break;
                                        case 1:// 删除
                                            MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                            break;
                                    }
                                }
                            }).show();
                    return true;
                }
            });

            if (holder instanceof LocationItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null
                                , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        message.setStatus(0);
                                        MessageDaoHelper.getInstance().updateResendData(message);
                                        // 重发该位置消息
                                        resendTextMessage(holder.contact, message);
                                    }
                                });
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * 处理我发送的地图/位置消息项
     */
    private void onBindLocationItemHolderRight(final Message message, LocationItemHolderRight holder, final int position) {
        holder.contact = AccountManager.getInstance().getAccount().getContact();
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        holder.tv_address.setText(message.getTitle());

        //优先原图，其次缩略图
        if (!TextUtils.isEmpty(message.getOrigin_url())) {
            ImageLoader.getInstance().displayImage(message.getOrigin_url(), holder.bubbleImageView, AVATARGROUPOPTIONS);
        } else if (!TextUtils.isEmpty(message.getThumb_url())) {
            ImageLoader.getInstance().displayImage(message.getThumb_url().trim(), holder.bubbleImageView, AVATARGROUPOPTIONS);
        }

        switch (message.getStatus()) {
            case 0:
                holder.bubbleImageView.setLoadingCovered();
                holder.ll_msg_list_item_pic_to_loading_panel.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.btn_error.setVisibility(View.GONE);
                holder.bubbleImageView.setLoadingCovered();
                holder.ll_msg_list_item_pic_to_loading_panel.setVisibility(View.VISIBLE);
                break;
            case 2:// 发送成功
                holder.bubbleImageView.clearLoadingCovered();
                holder.ll_msg_list_item_pic_to_loading_panel.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 3:// 发送失败
                holder.bubbleImageView.clearLoadingCovered();
                holder.ll_msg_list_item_pic_to_loading_panel.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
        }

        //标明图片类型
        message.setExtra("location");

        onBindLocationItemHolderListener(message, holder, position);
    }

    private void onBindMailItemHolderLeft(Message message, MailItemHolderLeft holder, int position) {
        if (chat_type != -1 && chat_type != 1) {
            holder.tv_tip_name.setVisibility(View.GONE);
        } else {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        }
        // 未读邮件显示未读标记
        if (1 == message.getPlay().intValue()) {
            holder.iv_mail_unread_tip.setVisibility(View.VISIBLE);
        } else {
            holder.iv_mail_unread_tip.setVisibility(View.GONE);
        }
        if (message.getAddress().contains("@")) {
            holder.contact = ContactDaoHelper.getInstance().getAllContactByMail(message.getAddress());
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        }
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName(), holder.contact.getUid().contains("@"));
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.canClick()) {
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
        holder.tv_title.setText(TextUtils.isEmpty(message.getTitle()) ? "无主题" : message.getTitle());
        holder.tv_content.setText(message.getContent());

        onBindMailItemHolderListener(message, holder, null);
    }

    private void onBindMailItemHolderRight(Message message, MailItemHolderRight holder, int position) {
        holder.contact = AccountManager.getInstance().getAccount().getContact();
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.canClick()) {
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        Animation ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
        switch (message.getStatus()) {
            case 0://邮件正在发送
                holder.iv_loading.setVisibility(View.VISIBLE);
                break;
            case 3://邮件发送失败
                holder.iv_loading.clearAnimation();
                holder.iv_loading.setVisibility(View.GONE);
                holder.rl_mask.setVisibility(View.VISIBLE);
                holder.rv_container.setEnabled(false);
                holder.btn_replay_all.setVisibility(View.VISIBLE);
                holder.btn_replay_all.setEnabled(false);
                holder.btn_forward.setVisibility(View.VISIBLE);
                holder.btn_forward.setEnabled(false);
                holder.btn_replay.setVisibility(View.VISIBLE);
                holder.btn_replay.setEnabled(false);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
            case 2://邮件发送成功
                holder.iv_loading.clearAnimation();
                holder.iv_loading.setVisibility(View.GONE);
                holder.rl_mask.setVisibility(View.GONE);
                holder.rv_container.setEnabled(true);
                holder.btn_replay_all.setVisibility(View.VISIBLE);
                holder.btn_forward.setVisibility(View.VISIBLE);
                holder.btn_replay.setVisibility(View.VISIBLE);
                holder.btn_replay_all.setEnabled(true);
                holder.btn_forward.setEnabled(true);
                holder.btn_replay.setEnabled(true);
                holder.btn_error.setVisibility(View.GONE);
                break;
            case 1:
                holder.iv_loading.setVisibility(View.VISIBLE);
                holder.iv_loading.startAnimation(ani);
                holder.rl_mask.setVisibility(View.VISIBLE);
                holder.rv_container.setEnabled(false);
                holder.btn_replay_all.setVisibility(View.GONE);
                holder.btn_forward.setVisibility(View.GONE);
                holder.btn_replay.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.GONE);
                break;
        }

        holder.tv_title.setText(TextUtils.isEmpty(message.getTitle()) ? "无主题" : message.getTitle());
        holder.tv_content.setText(message.getContent());

        onBindMailItemHolderListener(message, holder, "");
    }

    private void onBindMailItemHolderListener(final Message message, final MailItemHolderBase holder, final String contentUrl) {
        holder.rv_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick()) {
                    MyLogger.getLogger().d(" mail uid:" + message.getPacket_id() + ",content:" + message.getContent());
                    MailDetailActivity.showMailDetailActivity(context, message.getPacket_id(), message.getSend_recv().intValue() == 0);

                    MailAccount mAccount = Preferences.getIntance(RCSApp.getInstance()).getDefaultAccount();
                    List<String> uidList = new ArrayList<String>();
                    uidList.add(message.getPacket_id());
                    message.setPlay(0);
                    MessageDaoHelper.getInstance().updateData(message);
                    MessagingController.getInstance(context).setFlag2(mAccount, uidList, Flag.SEEN, true, mAccount.getInboxFolderName());
                }
            }
        });

        holder.btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComposeMailActivity.actionForwardFromMessage(context, message.getPacket_id(), message.getContent(), message.getSend_recv().intValue() == 0);
            }
        });

        holder.btn_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComposeMailActivity.actionReplyFromMessage(context, message.getPacket_id(), false, message.getContent(), message.getSend_recv().intValue() == 0);
            }
        });

        holder.btn_replay_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComposeMailActivity.actionReplyFromMessage(context, message.getPacket_id(), true, message.getContent(), message.getSend_recv().intValue() == 0);
            }
        });

        if (!fromCloud) {
            holder.rv_container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.LONG_LIST_DATA,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                                    switch (pisition) {

                                        case 0:// 删除
                                            MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                            break;

                                    }
                                }
                            }).show();
                    return true;
                }
            });

            if (holder instanceof MailItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该邮件?", "取消", "确认", null
                                , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        message.setStatus(1);
                                        MessageDaoHelper.getInstance().updateResendData(message);
                                        // 重发该邮件消息
                                        MessagingController.getInstance(context).resendMail(message.getPacket_id());
                                    }
                                });
                        dialog.show();
                    }

                });
            }
        }
    }


    private void onBindApproveItemHolderLeft(Message message, ApproveItemHolderLeft holder, int position) {
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        if (message.getAddress().contains("_")) {//有userId,使用userId
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {//发信人只有一个手机号
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.canClick()) {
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

        //审批仍为初始状态时，从最新的审批消息同步状态
        JSONObject approveItem = JSON.parseObject(message.getContent());
        if ("create".equals(approveItem.getString("type")) && approveItem.getIntValue("state") == 0) {
            Message updateMessage = MessageDaoHelper.getInstance().getApproveMsg(approveItem.getString("approveId"), false);
            if (updateMessage != null) {
                approveItem.put("state", JSON.parseObject(updateMessage.getOrigin_url()).getString("state"));
                message.setContent(approveItem.toJSONString());
                MessageDaoHelper.getInstance().updateData(message, false);
                MyLogger.getLogger().d("changeMessageFormat::messageAdapter, content=" + message.getContent());
            }
        }

        Contact creater = ContactDaoHelper.getInstance().getDataById(approveItem.getString("approveCreateId"));
        String createrName = creater == null ? "" : creater.getName();
        holder.tv_title.setText(createrName + "的" + approveItem.getString("approveTypeName") + "申请");
        holder.actionLayout.setVisibility(View.GONE);
        holder.createLayout.setVisibility(View.GONE);
        holder.applyLayout.setVisibility(View.GONE);
        holder.agreeIv.setVisibility(View.GONE);
        holder.refuseIv.setVisibility(View.GONE);
        holder.loadingIv.setVisibility(View.GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.loadingIv.getDrawable();
        if (approveItem.getIntValue("http") != 1) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            if (approveItem.getIntValue("state") == 0) {
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.applyLayout.setVisibility(View.VISIBLE);
            } else if (approveItem.getIntValue("state") == 1) {
                holder.agreeIv.setVisibility(View.VISIBLE);
            } else if (approveItem.getIntValue("state") == -1) {
                holder.refuseIv.setVisibility(View.VISIBLE);
            } else if (approveItem.getIntValue("state") == -2) {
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
        holder.tv_content.setText(approveItem.getString("content"));
        String approveUrl = approveItem.getString("approveUrl");
        String paramUrl = "";
        if (AccountManager.getInstance().getAccount().getUserId().equals(approveItem.getString("approveCreateId"))) {
            paramUrl = approveItem.getString("creator");
        } else {
            paramUrl = approveItem.getString("receiver");
        }
        if (approveUrl.indexOf("?") > 0) {
            approveUrl = approveUrl + "&" + paramUrl;
        } else {
            approveUrl = approveUrl + "?" + paramUrl;
        }
        onBindApproveItemHolderListener(message, holder, createrName + "的" + approveItem.getString("approveTypeName"), approveUrl, approveItem);
    }
}
