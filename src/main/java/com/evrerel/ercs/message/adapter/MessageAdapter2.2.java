package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.jimao.activity.JiMaoReadActivity;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.LinkMovementClickMethod;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.selrilin.sdk.utils.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

// RecyclerView adapter for chat messages.
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Message> msgList;
    private boolean fromCloud = false;


    private OnMessageItemClickListener mOnMessageItemClickListener;

    private int chat_type;
    private String mCurrentRecipient;

    /**
     * Incoming location bubble; it only binds the left-side view ids, and the shared fields and
     * listeners live in LocationItemHolderBase.
     */
    class LocationItemHolderLeft extends LocationItemHolderBase {

        public LocationItemHolderLeft(View itemView) {
            super(itemView);

            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_location_from_portrait);
            bubbleImageView = (BubbleImageView) itemView.findViewById(R.id.biv_msg_list_item_location_from_pic);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_date);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_tip_name);
            tv_address= (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_address);
        }
    }

    /**
     * Binds an incoming location message. Every view is set on each call because holders are
     * recycled and would otherwise keep the previous row's state.
     */
    private void onBindLocationItemHolderLeft(final Message message, final LocationItemHolderLeft holder, int position) {

        // Chat type 1 shows the sender name above the bubble; any other type hides it.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        // An address containing "_" is looked up by the uid before the first underscore, so "u1_x"
        // uses "u1". Any other address is looked up as a number.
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
            // With no contact found, the row shows the unknown-member name and avatar.
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText("未知成员");
            }
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            // The click listener is cleared so a recycled row cannot open the previous row's
            // contact.
            holder.riv_portrait.setOnClickListener(null);
        }
        holder.tv_address.setText(message.getTitle());
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        // The thumbnail is loaded only when a URL is present, and the URL is trimmed before
        // loading.
        if (!TextUtils.isEmpty(message.getThumb_url())) {
            ImageLoader.getInstance().displayImage(message.getThumb_url().trim(), holder.bubbleImageView, AVATARGROUPOPTIONS);
        }
        // Status 0 covers the image with a loading overlay, and 2 or 3 removes it. Any other
        // status leaves the overlay as it was.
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
        }
        onBindLocationItemHolderListener(message, holder, position);
    }

    /**
     * Binds an outgoing timed text message. The spinner and error button are hidden first so only
     * the status switch below can show them.
     */
    private void onBindTimingTextItemHolderRight(Message message, TimingTextItemHolderRight holder, int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        holder.tv_content.setText(EmojiManager.getSmileySpan(message.getContent(), holder.tv_content.getTextSize()));

        // Outgoing rows always show the current account's own avatar, and tapping it does nothing.
        holder.contact = AccountManager.getInstance().getAccount().getContact();
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(null);
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        LinkMovementClickMethod.getInstance().updateLinkColor(holder.tv_content);

        // A non-zero guid shows the task tag, plus the send time when it differs from the message time
        if (message.getGuid() == null || message.getGuid() == 0) {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_timing.setVisibility(View.GONE);
        } else if (message.getGuid() == message.getTime().getTime()) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_timing.setVisibility(View.GONE);
        } else {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_timing.setVisibility(View.VISIBLE);
            holder.tv_timing.setText("将于" + MsgUtils.getDetailFormattedTime(message.getGuid()) + "发送");
        }
        // Only the left padding changes, to 15dp; the other three sides keep their current values.
        holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        // Status 1 shows the spinner, 2 hides it, and 3 hides it and shows the error button.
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

        onBindTimingTextItemListener(message, holder);
    }

    /**
     * Attaches copy, delete and resend actions. Rows from the cloud get none of them and keep any
     * listeners left from an earlier bind.
     */
    private void onBindTimingTextItemListener(final Message message, final TimingTextItemHolderRight holder) {
        if (!fromCloud) {
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // These positions follow the order of TEXT_LIST_DATA: 0 copies the
                            // message and 1 deletes it by id.
                            switch (position) {
                                case 0:
                                    MsgUtils.copyMessage(context, message);
                                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                                    break;
                                case 1:
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                            }
                        }
                    }).show();
                    return true;
                }
            });

            if (holder instanceof TimingTextItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resending is handed to the outer listener and is skipped when none is
                        // set.
                        if (mOnMessageItemClickListener != null) {
                            mOnMessageItemClickListener.onTextItemResend(v, message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds an incoming message of the jimao kind. It resolves the sender the same way as the
     * location row, then shows either the voice layout or the text layout.
     */
    private void onBindJiMaoItemHolderLeft(final Message message, final JiMaoItemHolderLeft holder, final int position) {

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
        // When format returns null, neither layout's visibility is changed and no content is
        // bound.
        JiMaoInfo jiMaoInfo = JiMaoManager.getInstance().format(message, false);
        if(jiMaoInfo != null) {
            // Only the type "audio" uses the voice layout; every other type is shown as text.
            if(jiMaoInfo.type.equals("audio")) {
                holder.jimaotext_layout.setVisibility(View.GONE);
                holder.jimaovoice_layout.setVisibility(View.VISIBLE);
                bindJIMaoVoiceView(jiMaoInfo,message, holder);
            } else {
                holder.jimaotext_layout.setVisibility(View.VISIBLE);
                holder.jimaovoice_layout.setVisibility(View.GONE);
                bindJIMaoTextView(jiMaoInfo,message,holder);
            }
        }

        // Statuses 0 and 1 both show the spinner, 2 hides it, and 3 also shows the error button.
        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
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

        onBindJIMaoItemHolderListener(message, holder,position);
    }

    /**
     * Binds an outgoing jimao row. Both the text and voice spinners and error buttons are reset
     * first, because either layout may become visible.
     */
    private void onBindJiMaoItemHolderRight(Message message, JiMaoItemHolderRight holder, int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        holder.pb_loading_voice.setVisibility(View.GONE);
        holder.btn_error_voice.setVisibility(View.GONE);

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

        JiMaoInfo jiMaoInfo = JiMaoManager.getInstance().format(message, false);
        if(jiMaoInfo != null) {
            if(jiMaoInfo.type.equals("audio")) {
                holder.jimaotext_layout.setVisibility(View.GONE);
                holder.jimaovoice_layout.setVisibility(View.VISIBLE);
                bindJIMaoVoiceView(jiMaoInfo,message, holder);
            } else {
                holder.jimaotext_layout.setVisibility(View.VISIBLE);
                holder.jimaovoice_layout.setVisibility(View.GONE);
                bindJIMaoTextView(jiMaoInfo,message,holder);
            }
        }

        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                holder.pb_loading_voice.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.pb_loading.setVisibility(View.VISIBLE);
                holder.pb_loading_voice.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.pb_loading.setVisibility(View.GONE);
                holder.pb_loading_voice.setVisibility(View.GONE);
                break;
            case 3:
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                holder.pb_loading_voice.setVisibility(View.GONE);
                holder.btn_error_voice.setVisibility(View.VISIBLE);
                break;
        }

        onBindJIMaoItemHolderListener(message, holder,position);
    }


    /**
     * Wires one shared click listener that decides what to do from the id of the tapped view.
     */
    private void onBindJIMaoItemHolderListener(final Message message, final JiMaoItemHolderBase holder, final int position) {
        MyLogger.getLogger().d("JIMAO READ:id:" + message.getId() + ",message jimaoId:" + message.getJimaoId() + ",position:" + position);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.btn_msg_list_item_voice_to_retry:
                    case R.id.btn_msg_list_item_text_to_retry:
                        // After confirmation the status is set to 0 and stored before sending, so
                        // the row shows as pending while the send runs.
                        Dialog d = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);

                                MessageSender.getInstance().sendTextMessage(message, chat_type, mCurrentRecipient, message.getContent(), "jimao", null);
                            }
                        });
                        d.show();

                        break;
                    case R.id.tv_msg_list_item_voice_from_content:
                    case R.id.tv_msg_list_item_voice_to_content:
                        // A play flag of 1 marks the voice as not yet played. The first tap clears
                        // it and stores the change, except for rows from the cloud.
                        if (message.getPlay() != null && message.getPlay() == 1 && !fromCloud) {
                            message.setPlay(0);
                            MessageDaoHelper.getInstance().updateData(message);
                        }
                        JiMaoInfo jiMaoInfo = JiMaoManager.getInstance().format(message,false);
                        if(jiMaoInfo != null) {
                            // The voice is cached under the MD5 of its content plus ".amr", so the
                            // same content is downloaded only once.
                            File newFile = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(jiMaoInfo.content) + ".amr");
                            final String filePath = newFile.getAbsolutePath();
                            if (newFile.exists()) {
                                holder.play(filePath,message);
                                MyLogger.getLogger().d("JIMAO READ:paly:" + message.getId() + ",message jimaoId:" + message.getJimaoId() + ",position:" + position);
                            } else {
                                TaskMgr.getInstance().downLoadFile(jiMaoInfo.content, filePath, new RequestCallBack<File>() {
                                    @Override
                                    public void onStart() {
                                        // The bubble is disabled while downloading so repeated
                                        // taps do not start more downloads. It is enabled again on
                                        // both success and failure.
                                        holder.tv_content.setEnabled(false);
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        holder.tv_content.setEnabled(true);
                                        holder.play(responseInfo.result.getAbsolutePath(),message);
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        holder.tv_content.setEnabled(true);
                                    }
                                });
                            }
                        }
                        break;
                    case R.id.voice_jimao_read_tv:
                    case R.id.text_jimao_read_tv:
                        // Action 1 does not open the read-detail screen. Any other action opens it
                        // with the "jid" from the message content.
                        JSONObject jsonObject = JSON.parseObject(message.getContent());
                        if(jsonObject.getIntValue("action")!=1){
                            JiMaoReadActivity.showActivity(context,jsonObject.getLongValue("jid"));
                        }

                        break;
                }
            }
        };


        // The content tap is always wired, even for cloud rows, so received voices can still be
        // played.
        holder.tv_content.setOnClickListener(listener);

        if (!fromCloud) {
            // Only outgoing rows get the resend buttons and the read-status taps.
            if (holder instanceof JiMaoItemHolderRight) {
                holder.btn_error.setOnClickListener(listener);
                ((JiMaoItemHolderRight) holder).btn_error_voice.setOnClickListener(listener);
                holder.voice_jimao_read_tv.setOnClickListener(listener);
                holder.text_jimao_read_tv.setOnClickListener(listener);
            }
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA,
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> adapterView, View view,
                                        int pisition, long l) {

                                    // TEXT_LONG_LIST_DATA has a single action: position 0 deletes
                                    // the message.
                                    switch (pisition) {
                                        case 0:
                                            MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                            break;
                                    }

                                }
                            }
                    ).show();
                    return true;
                }
            };
            holder.text_content.setOnLongClickListener(longClickListener);
            holder.tv_content.setOnLongClickListener(longClickListener);
        }

    }

    /**
     * Shows the duration, the unplayed dot for received voices, and the read status for sent ones,
     * then sizes the bubble to the voice length.
     */
    private void bindJIMaoVoiceView(JiMaoInfo jiMaoInfo, Message message,JiMaoItemHolderBase holder) {
        holder.tv_duration.setText(jiMaoInfo.duration + "''");

        // A send_recv of 1 is an incoming row and shows the unplayed dot. Any other value is
        // treated as outgoing and shows the read status.
        if (message.getSend_recv() == 1) {
            if (message.getPlay() != null && message.getPlay() == 1) {
                holder.iv_playing_tip.setVisibility(View.VISIBLE);
            } else {
                holder.iv_playing_tip.setVisibility(View.GONE);
            }

        } else {
            // The read status appears only for statuses 2 and 5. The empty-list check comes first,
            // so when nobody is unread it shows read even if action is 1.
            if (message.getStatus() == 2||message.getStatus() == 5) {
                holder.voice_jimao_read_tv.setVisibility(View.VISIBLE);
                JSONArray unread_members= JSON.parseArray(jiMaoInfo.unread_members);
                if(unread_members.size()==0){
                    holder.voice_jimao_read_tv.setText("已读");
                    holder.voice_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.cor4));
                }else if(jiMaoInfo.action ==1){
                    holder.voice_jimao_read_tv.setText("已送达");
                    holder.voice_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.cor4));
                }else{
                    // For example, three unread members show "3人未读" in the highlight colour.
                    holder.voice_jimao_read_tv.setText(unread_members.size()+"人未读");
                    holder.voice_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.bgcor3));
                }
            } else {
                holder.voice_jimao_read_tv.setVisibility(View.GONE);
            }
        }

        if (message.getTask() == null || message.getTask() == 0) {
            holder.iv_task_tag.setVisibility(View.GONE);

            // With no task tag, the left and right padding are removed. With the tag, 5dp of
            // padding is added on the tag's side.
            holder.tv_duration.setPadding(0, holder.tv_duration.getPaddingTop(), 0, holder.tv_duration.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.VISIBLE);

            if (message.getSend_recv() == 0) {
                holder.tv_duration.setPadding(ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingTop(), holder.tv_duration.getPaddingRight(), holder.tv_duration.getPaddingBottom());
            } else {
                holder.tv_duration.setPadding(holder.tv_duration.getPaddingLeft(), holder.tv_duration.getPaddingTop(), ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingBottom());
            }
        }
        ViewGroup.LayoutParams layoutParams = holder.tv_content.getLayoutParams();
        int screen_width = ScreenUtil.getScreenWidth(context);
        // Integer division runs first, so a width of 1080 gives 108 * 6 = 648.
        int max_width = screen_width / 10 * 6;
        int voice_time = jiMaoInfo.duration;

        // Bubble width grows with the voice length, capped at 60% of the screen
        int rl_width = screen_width / 4 + voice_time * 10;
        if (rl_width < max_width) {
            layoutParams.width = rl_width;
        } else {
            layoutParams.width = max_width;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.tv_content.setLayoutParams(layoutParams);
    }

    /**
     * Shows the text content, the task tag and, for outgoing rows only, the same read status as
     * voice rows.
     */
    private void bindJIMaoTextView(JiMaoInfo jiMaoInfo, Message message, JiMaoItemHolderBase holder) {
        holder.text_content.setText(jiMaoInfo.content);
        LinkMovementClickMethod.getInstance().updateLinkColor(holder.text_content);
        // Here getTask is compared without a null check, unlike the voice view.
        if(message.getTask() == 0) {
            holder.text_task_tag.setVisibility(View.GONE);
        } else {
            holder.text_task_tag.setVisibility(View.VISIBLE);
        }
        // A send_recv of 0 is outgoing. Incoming text rows leave the read view's visibility
        // unchanged.
        if (message.getSend_recv()  == 0) {
            if (message.getStatus() == 2||message.getStatus() == 5) {
                holder.text_jimao_read_tv.setVisibility(View.VISIBLE);
                JSONArray unread_members= JSON.parseArray(jiMaoInfo.unread_members);
                if(unread_members.size()==0){
                    holder.text_jimao_read_tv.setText("已读");
                    holder.text_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.cor4));
                }else if(jiMaoInfo.action ==1){
                    holder.text_jimao_read_tv.setText("已送达");
                    holder.text_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.cor4));
                }else{
                    holder.text_jimao_read_tv.setText(unread_members.size()+"人未读");
                    holder.text_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.bgcor3));
                }
            } else {
                holder.text_jimao_read_tv.setVisibility(View.GONE);
            }
        }
    }
}
