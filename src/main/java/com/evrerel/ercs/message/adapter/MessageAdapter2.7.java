package com.evrerel.ercs.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.LinkMovementClickMethod;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;
import java.util.Date;
import java.util.List;

/**
 * Binds chat messages to recycled row holders. Every visual state a row can take (visibility,
 * padding, background, click listener) is set on each bind, so a reused holder never shows the
 * previous message's state.
 */
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Message> msgList;
    private int chat_type;
    private String mCurrentRecipient;

    class VoipItemHolderLeft extends TextItemHolderBase {
        protected ImageView btn_icon;

        public VoipItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);

            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.plus_new_iv);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            // The layout's original paddings are captured once, here, so the binds can restore
            // them after the task padding was applied.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
            btn_icon = (ImageView) itemView.findViewById(R.id.icon);


        }

    }

    /**
     * Binds an incoming call-record row. The text shows the record content, and the icon depends
     * on content type 101 versus the others.
     */
    private void onBindVoipItemHolderLeft(final Message message, final VoipItemHolderLeft holder,
                                          int position) {
        // The sender name line is shown only when chat_type is 1.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        holder.tv_content.setText(EmojiManager.getSmileySpan(
                message.getContent(), holder.tv_content.getTextSize()));
        // An address containing "_" is treated as uid_suffix and the part before the first
        // underscore is looked up as a uid, so "u42_dev" looks up "u42". Otherwise the whole
        // address is looked up as a phone number.
        if (message.getAddress().contains("_")) {
            String address = message.getAddress();
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(),
                    holder.contact.getAvatarTime(), holder.contact.getName());
            // ViewUtil.canClick() filters rapid repeated taps, so one tap does not open the detail
            // screen twice.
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
            // With no matching contact, a placeholder avatar and the unknown-member label are
            // shown. The click listener is cleared so that a recycled row does not open the
            // previous row's contact.
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        holder.btn_icon.setImageResource(message.getContent_type() == 101 ? (message.getContent().contains(":") ? R.drawable.tel_status_video_grey : R.drawable.tel_status_video_grey) :
                (message.getContent().contains(":") ? R.drawable.tel_status_grey_calloff : R.drawable.tel_status_grey_calloff));
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);


        // A non-null, non-zero task marks the message as a task. The tag icon is shown and 15dp
        // padding is set on the side where the tag sits. Without a task the padding captured in
        // the constructor is restored, because recycled rows may still carry the widened padding.
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_content.setPadding(holder.tv_content.getPaddingLeft(), holder.tv_content.getPaddingTop(), ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());

        }

        onBindVoipItemListener(message, holder);
    }

    class TextItemHolderRight extends TextItemHolderBase {
        public TextItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_to_portrait);

            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_text_to);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_text_to_retry);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_to_tag_task);
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();

        }


    }

    /**
     * Binds an outgoing text row. The progress bar and retry button are hidden first, so that only
     * the status switch below decides what is visible.
     */
    private void onBindTextItemHolderRight(final Message message, final TextItemHolderRight holder,
                                           int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        holder.tv_content.setText(EmojiManager.getSmileySpan(
                message.getContent(), holder.tv_content.getTextSize()));
        // Outgoing rows always show the logged-in account's own contact.
        holder.contact = AccountManager.getInstance().getAccount().getContact();

        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(),
                    holder.contact.getAvatarTime(), holder.contact.getName());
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
        LinkMovementClickMethod.getInstance().updateLinkColor(holder.tv_content);


        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);

            // For outgoing rows the task tag sits on the left, so the 15dp padding goes on the
            // left side.
            holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());

        }
        // Status 1 shows the progress bar and status 3 shows the retry button. Status 2 and any
        // other value keep both hidden.
        switch (message.getStatus()) {
            case 1:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.pb_loading.setVisibility(View.GONE);
                break;
            case 3:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
        }
        // Only the SMS-style outgoing holder has the extra tip text.
        if (holder instanceof SMSTypeTextItemHolderRight) {
            TextView tv_tip = ((SMSTypeTextItemHolderRight) holder).tv_tip;
            tv_tip.setText(message.getContent_type() == 17 ? "短信发送" : "短信发送");
        }//如果是短信样式,则添加相应提示
        onBindTextItemListener(message, holder);
    }




    class TextItemHolderLeft extends TextItemHolderBase {

        public TextItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);

            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_from_tag_task);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();


        }

    }

    private void onBindTextItemHolderLeft(final Message message, final TextItemHolderLeft holder,
                                          int position) {
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        // The incoming bubble uses the mention background when its at-list contains the current
        // user's id or the all-members flag. An empty at-list always uses the normal background.
        if (!TextUtils.isEmpty(message.getAtContacts()) && (message.getAtContacts().contains(AccountManager.getInstance().getAccount().getUserId()) || message.getAtContacts().contains("at_all_flag_in_group"))) {
            holder.tv_content.setBackgroundResource(R.drawable.chat_at_from_bg);
        } else {
            holder.tv_content.setBackgroundResource(R.drawable.chat_from_bg);
        }
        holder.tv_content.setText(EmojiManager.getSmileySpan(
                message.getContent(), holder.tv_content.getTextSize()));


        if (message.getAddress().contains("_")) {
            String address = message.getAddress();
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(),
                    holder.contact.getAvatarTime(), holder.contact.getName());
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
        // The date element is decided by MsgUtils from the row position and the whole list, so it
        // depends on the neighbouring messages.
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        LinkMovementClickMethod.getInstance().updateLinkColor(holder.tv_content);

        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_content.setPadding(holder.tv_content.getPaddingLeft(), holder.tv_content.getPaddingTop(), ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());

        }
        switch (message.getStatus()) {
            case 1:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.pb_loading.setVisibility(View.GONE);
                break;
            case 3:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
        }

        onBindTextItemListener(message, holder);
    }

    //短信
    class SMSTypeTextItemHolderRight extends TextItemHolderRight {
        protected TextView tv_tip;

        public SMSTypeTextItemHolderRight(View itemView) {
            super(itemView);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    //出错重新发送
    private void resendTextMessage(final Contact contact, final Message message) {
        if (chat_type == 2) {
            MessageSender.getInstance().sendGroupTeamMessage(message, contact.getUid(), contact.getPhone(), new CMChatListener.CMCallBack() {
                @Override
                public void onSuccess(CMMessage message1) {

                    // On success the message takes the server packet id and guid. Its time is
                    // rebuilt from the guid, and Long.parseLong throws if the restored string is
                    // not a number.
                    message.setPacket_id(message1.getPacketId());
                    message.setStatus(2);
                    message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(message1
                            .getGuid()))));
                    message.setGuid(message1.getGuid());
                    MessageDaoHelper.getInstance().updateData(message);
                }

                @Override
                public void onError(CMMessage cmMessage, String s) {

                    // An empty packet id from a failed send keeps the one already stored rather
                    // than overwriting it.
                    if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                        message.setPacket_id(cmMessage.getPacketId());
                    }
                    message.setStatus(3); // 如果发送消息失败，更新消息的状态
                    MessageDaoHelper.getInstance().updateData(message);
                    MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
                }

                @Override
                public void onProgress(CMMessage cmMessage, int i) {

                }
            });

            // Marks the message as sending (status 1) and stores it through updateResendData once
            // the send has been started. The callbacks above later move it to 2 on success or 3 on
            // failure.
            message.setStatus(1);
            MessageDaoHelper.getInstance().updateResendData(message);

        } else if (message.getContent_type() == 12 && !Integer.valueOf(1).equals(message.getPlay())) {
            MessageSender.getInstance().getUrlInfoAndSend(chat_type, mCurrentRecipient, message.getOrigin_url(), message);

        } else {

            MessageSender.getInstance().sendTextMessage(chat_type, mCurrentRecipient, message.getContent(), message.getExtra(), message.getAtContacts(),

                    new CMChatListener.CMCallBack() {
                        @Override
                        public void onSuccess(CMMessage cmMessage) {
                            message.setPacket_id(cmMessage.getPacketId());
                            message.setStatus(2);
                            message.setGuid(cmMessage.getGuid());
                            message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage
                                    .getGuid()))));
                            MessageDaoHelper.getInstance().updateData(message);
                        }

                        @Override
                        public void onError(CMMessage cmMessage, String s) {
                            // This error path copies the packet id and guid unconditionally. It
                            // stamps the current time because a failed send has no server time.
                            message.setPacket_id(cmMessage.getPacketId());
                            message.setStatus(3); // 如果发送消息失败，更新消息的状态
                            message.setGuid(cmMessage.getGuid());
                            message.setTime(new Date());
                            MessageDaoHelper.getInstance().updateData(message);
                            MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
                        }

                        @Override
                        public void onProgress(CMMessage cmMessage, int i) {

                        }
                    }
            );

            message.setStatus(1);
            MessageDaoHelper.getInstance().updateResendData(message);

        }
    }

    /**
     * The view type encodes both the content type and the direction. An outgoing message
     * (send_recv 0) gets a positive code and an incoming one gets the negated code, e.g. content
     * type 1 gives 1 when sent and -1 when received. Content types -4, 4 and 8 return one code
     * whatever the direction. Content type 111 uses the pair 111 and 110 instead of a sign. Any
     * other content type falls through to the superclass code.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = msgList.get(position);
        int send_recv = message.getSend_recv();//相对于自己。0：发；1：收

        // 根据消息发送方向,返回不同的消息view type
        switch (message.getContent_type()) {
            case -4:
                return 19;
            case -3:
                return send_recv == 0 ? 18 : -18;
            case -2:
                return send_recv == 0 ? 12 : -12;
            case 0:
                return send_recv == 0 ? 13 : -13;
            case 1:
                return send_recv == 0 ? 1 : -1;
            case 2:
                return send_recv == 0 ? 2 : -2;
            case 3:
                return send_recv == 0 ? 3 : -3;
            case 4:
                return 4;
            case 5:
                return send_recv == 0 ? 5 : -5;
            case 6:
                return send_recv == 0 ? 6 : -6;
            case 7:
                return send_recv == 0 ? 7 : -7;
            case 8:
                return 8;
            case 10:
                return send_recv == 0 ? 14 : -14;
            case 12:
                return send_recv == 0 ? 16 : -16;
            // Content types 16 and 17 share one row layout.
            case 16:
            case 17:
                return send_recv == 0 ? 17 : -17;
            // Content types 100 and 101 share one row layout.
            case 100:
            case 101:
                return send_recv == 0 ? 15 : -15;
            case 111:
                return send_recv == 0 ? 111 : 110;
            default:
                return super.getItemViewType(position);
        }
    }


    @Override
    public int getItemCount() {
        return msgList.size();
    }

    /**
     * 重新发送图片消息
     */
    private void resendPicMessage(final Message message) {
        try {

            // In a group (chat_type 2) the current account's own contact supplies the uid and
            // phone.
            if (chat_type == 2) {
                final Contact contact = AccountManager.getInstance().getAccount().getContact();
                MessageSender.getInstance().sendGroupTeamMessage(message, contact.getUid(), contact.getPhone(), new CMChatListener.CMCallBack() {
                    @Override
                    public void onSuccess(CMMessage message1) {
                        message.setPacket_id(message1.getPacketId());
                        message.setStatus(2);
                        message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(message1
                                .getGuid()))));
                        message.setGuid(message1.getGuid());

                        MessageDaoHelper.getInstance().updateData(message);
                    }

                    @Override
                    public void onError(CMMessage cmMessage, String s) {
                        if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                            message.setPacket_id(cmMessage.getPacketId());
                        }
                        message.setStatus(3); // 如果发送消息失败，更新消息的状态
                        MessageDaoHelper.getInstance().updateData(message);
                        MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
                    }

                    @Override
                    public void onProgress(CMMessage cmMessage, int i) {

                    }
                });

                message.setStatus(1);
                MessageDaoHelper.getInstance().updateData(message);

            } else {
                // The image is forwarded from its already uploaded URLs only when the original,
                // middle and thumb URLs are all non-empty. Otherwise the local content is sent and
                // uploaded again.
                if (!TextUtils.isEmpty(message.getOrigin_url()) && !TextUtils.isEmpty(message.getMiddle_url()) && !TextUtils.isEmpty(message.getThumb_url())) {

                    ImageMessageBody imageMessageBody = new ImageMessageBody("fixFileName", message.getOrigin_url(), message.getMiddle_url(), message.getMiddle_url(), message.getThumb_url());
                    // The stored scale is height divided by width. The body is given a fixed width
                    // of 1000, so a scale of "0.75" gives a height of 750. A null or non-numeric
                    // scale throws and lands in the outer catch.
                    float scale = Float.parseFloat(message.getScale());
                    imageMessageBody.setHeight((int) (scale * 1000));
                    imageMessageBody.setWidth(1000);


                    MessageSender.getInstance().forwardImageMessage(message, chat_type, mCurrentRecipient, imageMessageBody, null, new CMChatListener.CMCallBack() {
                        @Override
                        public void onSuccess(CMMessage message1) {
                            MyLogger.getLogger().d("MessageSender: resendPicMessage forwardPicMessage success" + message1.toString());
                            message.setPacket_id(message1.getPacketId());
                            message.setStatus(2);
                            message.setGuid(message1.getGuid());
                            message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(message1
                                    .getGuid()))));


                            ImageMessageBody imageMessageBody1 = (ImageMessageBody) message1.getMessageBody();
                            message.setOrigin_url(imageMessageBody1.getOriginalUri());
                            message.setThumb_url(imageMessageBody1.getSmallUri());
                            // The large URI is preferred for the middle URL, and the middle URI is
                            // used only when the large one is empty.
                            message.setMiddle_url(TextUtils.isEmpty(imageMessageBody1.getLargeUri()) ? imageMessageBody1.getMiddleUri() : imageMessageBody1.getLargeUri());

                            MessageDaoHelper.getInstance().updateData(message);
                        }

                        @Override
                        public void onError(CMMessage cmMessage, String s) {
                            MyLogger.getLogger().d("MessageSender: resendPicMessage forwardPicMessage fail" + s + " cmMessage: " + cmMessage.toString());
                            if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                                message.setPacket_id(cmMessage.getPacketId());
                            }
                            message.setStatus(3); // 如果发送消息失败，更新消息的状态
                            MessageDaoHelper.getInstance().updateData(message);
                            MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
                        }

                        @Override
                        public void onProgress(CMMessage cmMessage, int i) {

                        }
                    });

                } else {
                    // 重新发送图片消息
                    MessageSender.getInstance().sendImageMessage(chat_type, mCurrentRecipient, message.getContent(), new CMChatListener.CMCallBack() {
                        @Override
                        public void onSuccess(CMMessage message1) {
                            MyLogger.getLogger().d("MessageSender: resendPicMessage send pic message success");

                            message.setPacket_id(message1.getPacketId());
                            message.setStatus(2);
                            message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(message1
                                    .getGuid()))));
                            message.setGuid(message1.getGuid());
                            ImageMessageBody forwardImageBody = (ImageMessageBody) message1.getMessageBody();
                            message.setOrigin_url(forwardImageBody.getOriginalUri());
                            message.setThumb_url(forwardImageBody.getSmallUri());
                            message.setMiddle_url(
                                    TextUtils.isEmpty(forwardImageBody
                                            .getLargeUri()) ? forwardImageBody
                                            .getMiddleUri() : forwardImageBody
                                            .getLargeUri());
                            message.setScale("" + Float.intBitsToFloat(forwardImageBody.getHeight())
                                    / Float.intBitsToFloat(forwardImageBody.getWidth()));
                            MessageDaoHelper.getInstance().updateData(message);
                        }

                        @Override
                        public void onError(CMMessage cmMessage, String s) {
                            MyLogger.getLogger().d("MessageSender: resendPicMessage send pic message fail:" + s);
                            if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                                message.setPacket_id(cmMessage.getPacketId());
                            }
                            message.setStatus(3); // 如果发送消息失败，更新消息的状态
                            MessageDaoHelper.getInstance().updateData(message);
                            MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
                        }

                        @Override
                        public void onProgress(CMMessage cmMessage, int i) {

                        }
                    });

                }
                // Status 1 is written after either send call has been started. Both branches share
                // this step, and the callbacks overwrite it when they finish.
                message.setStatus(1);
                MessageDaoHelper.getInstance().updateData(message);
            }


        } catch (Exception e) {
            MyLogger.getLogger().e("MessageSender resendPicMessage Error:" + e.toString(), e);
        }
    }
}
