package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.bean.DownloadTask;
import com.evrerel.ercs.message.manager.DownloadManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.task.activity.TaskCreateForMsgActivity;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;
import com.mobile.voip.sdk.api.VoIPManager;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Message> msgList;
    private int chat_type;
    private String mCurrentRecipient;
    private boolean fromCloud = false;


    /**
     * Binds click, long-press and retry handlers for a voice row; position is used only to redraw
     * the row for cloud lists.
     */
    private void onBindVoiceItemHolderListener(final Message message, final VoiceItemHolderBase holder, final int position) {
        holder.tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_msg_list_item_voice_from_content:

                        // reload the voice file path from the database when it is missing
                        if (TextUtils.isEmpty(message.getContent())) {
                            Message temp = MessageDaoHelper.getInstance().getDataByPacketId(message.getPacket_id());
                            if(temp != null && !TextUtils.isEmpty(temp.getContent())){
                                message.setContent(temp.getContent());
                            }
                        }

                        // Playback is refused while a VoIP call is active, so received voice is
                        // not played over a call; the unread flag is left untouched in that case.
                        if (VoIPManager.getInstance().getCallState()) {
                            Toast.makeText(RCSApp.getInstance(), "正在进行通话，请稍后再试", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // Play value 1 marks an unheard received voice; it is cleared before
                        // playing. Local lists persist the change and rely on the database to
                        // refresh, while cloud lists are not written to the database and only
                        // redraw the row.
                        if (message.getPlay() == 1) {
                            message.setPlay(0);
                            if (!fromCloud) {
                                MessageDaoHelper.getInstance().updateData(message);
                            } else {
                                notifyItemChanged(position);
                            }

                        }

                        checkAndPlayVoice(message, holder, true);
                        break;




                    case R.id.tv_msg_list_item_voice_to_content:

                        if (TextUtils.isEmpty(message.getContent())) {
                            Message temp = MessageDaoHelper.getInstance().getDataByPacketId(message.getPacket_id());
                            if(temp != null && !TextUtils.isEmpty(temp.getContent())){
                                message.setContent(temp.getContent());
                            }
                        }

                        checkAndPlayVoice(message, holder, false);
                        break;

                }
            }
        });


        // Long-press actions and resend are offered only for local messages; cloud history rows
        // get just playback.
        if (!fromCloud) {
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    DialogFactory.getListDialog((Activity) context, holder.VOICE_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // The positions match VOICE_LONG_LIST_DATA order: 0 task, 1 forward, 2
                            // delete; reordering that array changes which action runs.
                            switch (position) {
                                case 0: //转事儿
                                    TaskCreateForMsgActivity.showActivity(context, message);
                                    break;
                                case 1: //转发
                                    // Request code 102 and the message id as a string identify the
                                    // message to forward to the contact picker.
                                    SelectContactActivity.startSelectContactActivityByList(context, 102, null, null, null, "" + message.getId(), false);
                                    break;
                                case 2: //删除
                                    MessageDaoHelper.getInstance().deleteData("" + message.getId());
                                    break;
                            }
                        }
                    }).show();

                    return true;
                }
            });


            // Only sent (right-side) items have a retry button to wire.
            if (holder instanceof VoiceItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Resend first resets status to 0 and persists it through
                                // updateResendData before any send is attempted; status later
                                // moves to 1, then to 2 on success or 3 on failure.
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);
                                //发送消息
                                MessageSender.getInstance().sendAudioMessage(chat_type, mCurrentRecipient, message.getContent(), Integer.parseInt(message.getDuration()),
                                        new CMChatListener.CMCallBack() {
                                            @Override
                                            public void onProgress(CMMessage cmMessage, int progress) {

                                            }

                                            @Override
                                            public void onSuccess(CMMessage packet) {
                                                MyLogger.getLogger().d("MessageSender:send voice message success");

                                                message.setPacket_id(packet.getPacketId());
                                                message.setStatus(2);
                                                // The packet's guid is converted by the SDK into a
                                                // time string, parsed as epoch millis; a non-numeric
                                                // result throws NumberFormatException inside this
                                                // callback.
                                                message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(packet.getGuid()))));
                                                message.setGuid(packet.getGuid());
                                                MessageDaoHelper.getInstance().updateData(message);
                                            }

                                            @Override
                                            public void onError(CMMessage packet, String error) {
                                                MyLogger.getLogger().d("MessageSender:send voice message fail:" + error);

                                                // A failed packet may still carry a packet id; it is
                                                // kept only when non-empty, so an earlier id is
                                                // never cleared by an empty one.
                                                if (!TextUtils.isEmpty(packet.getPacketId())) {
                                                    message.setPacket_id(packet.getPacketId());
                                                }
                                                message.setStatus(3);
                                                MessageDaoHelper.getInstance().updateData(message);
                                                MessageSender.getInstance().checkErrorNotInGroupAndToast(error);
                                            }
                                        });
                                // Status 1 is written after sendAudioMessage returns, so if the
                                // SDK calls onSuccess or onError synchronously, this line
                                // overwrites status 2 or 3 with 1.
                                message.setStatus(1);
                                MessageDaoHelper.getInstance().updateResendData(message);
                            }
                        });
                        dialog.show();
                    }
                });

            }

        }

    }

    class VoiceItemHolderBase extends RecyclerView.ViewHolder {
        protected Contact contact;
        protected RoundImageView riv_portrait;
        protected TextView tv_tip_name;
        protected TextView tv_content;
        protected TextView tv_duration;
        protected TextView tv_date;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected ImageView iv_playing;
        protected ImageView iv_playing_tip;
        protected ImageView iv_task_tag;

        protected int fromAnim = R.drawable.msg_from_playing_voice;
        protected int toAnim = R.drawable.msg_to_playing_voice;

        public final String[] VOICE_LONG_LIST_DATA = {"转事儿", "转发", "删除"};

        public VoiceItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    /**
     * Plays the voice from its local path, downloading it first when the path is empty; from
     * selects the received-side or sent-side animation.
     */
    private void checkAndPlayVoice(final Message message, final VoiceItemHolderBase holder, final boolean from) {
        // Without a local path the voice is downloaded first; the download callback writes the
        // path into this in-memory message only, not to the database.
        if (TextUtils.isEmpty(message.getContent())) {
            DownloadTask task = new DownloadTask(message.getOrigin_url(), FileUtil.getVoiceOutPutPath(), new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    MyLogger.getLogger().d("MessageAdapter2:download file success:" + responseInfo.result.getAbsolutePath() + "," + Thread.currentThread().getName());
                    message.setContent(responseInfo.result.getAbsolutePath());
                    // Playback from the download callback uses the holder captured at click time,
                    // which may already be rebound to another row if the list scrolled.
                    playVoice(message, holder, from);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                }
            });
            DownloadManager.getInstance().addDownloadTask(task);
        } else {
            playVoice(message, holder, from);
        }
    }

    private void playVoice(final Message message, final VoiceItemHolderBase holder, final boolean from) {
        VoicePlayer.getInstance().playVoice(message.getContent(), false, new VoicePlayer.MediaPlayerCallback() {
            @Override
            public void onStart() {
                // The playing background must be an AnimationDrawable; the unchecked cast fails if
                // the drawable resource changes to another type.
                holder.iv_playing.setBackgroundResource(from ? holder.fromAnim : holder.toAnim);
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.iv_playing.getBackground();
                animationDrawable.start();
            }

            @Override
            public void onStop(boolean isComplete) {
                Drawable drawable = holder.iv_playing.getBackground();
                // The background is checked before stopping because onStop may run when the idle
                // icon, not the animation, is set.
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).stop();
                }
                holder.iv_playing.setBackgroundResource(from ? R.drawable.msg_from_voice_play : R.drawable.msg_to_voice_play);
            }
        });
    }


    class TextItemHolderBase extends RecyclerView.ViewHolder {
        protected Contact contact;
        protected RoundImageView riv_portrait;
        protected TextView tv_tip_name;
        protected TextView tv_content;
        protected TextView tv_date;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected ImageView iv_task_tag;

        public final String[] TEXT_LONG_LIST_DATA = {"转事儿", "转发", "复制", "删除"};
        public final String[] VOIP_LONG_LIST_DATA = {"删除"};
        protected int default_padding_left = 0;
        protected int default_padding_right = 0;

        public TextItemHolderBase(View itemView) {
            super(itemView);
        }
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

            // The original horizontal padding is saved once at creation so rows bound without a
            // task tag can restore it after a tagged row widened it.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
    }

    /**
     * Binds a received message of an unsupported type: it shows a fixed upgrade notice and the
     * sender's avatar.
     */
    private void onBindUnknowItemHolderLeft(final Message message, final TextItemHolderBase holder, int position) {
        Log.e("dd", "OnBindUnkowItemHolder");

        // Chat type 1 shows the sender name above the bubble; other types hide it.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        holder.tv_content.setText("你收到一条消息，当前版本无法支持，请升级至最新版本查看");
        // An address with an underscore is looked up by the uid before the first underscore;
        // otherwise the whole address is treated as a phone number.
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
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0L, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
    }


    /**
     * Sent-side counterpart of the unsupported-type binder; the avatar is always the logged-in
     * account's own contact.
     */
    private void onBindUnknowItemHolder(final Message message, final TextItemHolderBase holder, int position) {
        Log.e("dd", "OnBindUnkowItemHolder");

        holder.tv_content.setText("你收到一条消息，当前版本无法支持，请升级至最新版本查看");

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
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0L, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
    }

    private void onBindVoipItemHolderRight(final Message message, final VoipItemHolderRight holder, int position) {
        holder.tv_content.setText(EmojiManager.getSmileySpan(message.getContent(), holder.tv_content.getTextSize()));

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
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0L, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }

        // Content type 101 selects the video-call icon, any other the audio-call icon; the colon
        // test picks the same drawable either way.
        holder.btn_icon.setImageResource(message.getContent_type() == 101 ? (message.getContent().contains(":") ? R.drawable.tel_status_video : R.drawable.tel_status_video) : (message.getContent().contains(":") ? R.drawable.tel_status_white_calloff : R.drawable.tel_status_white_calloff));

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        // A task id of null or 0 means no task tag, so default padding is restored; otherwise left
        // padding widens to 15dp to leave room for the tag.
        if (message.getTask() == null || message.getTask() == 0) {
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());
        } else {
            holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15.0F), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        }

        onBindVoipItemListener(message, holder);
    }

    private void onBindVoipItemListener(final Message message, final TextItemHolderBase holder) {
        holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogFactory.getListDialog((Activity) context, holder.VOIP_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessageDaoHelper.getInstance().deleteData("" + message.getId());
                    }
                }).show();
                return true;
            }
        });

        holder.tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address part before the first underscore is taken as the peer uid; calling
                // back only works if that uid is a known contact.
                Contact contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
                if (contact != null) {
                    String name = contact.getName();
                    if (message.getContent_type() == 101) {
                        // The callee id is phone number, an underscore, then the current
                        // corporation id; video is chosen for content type 101, audio otherwise.
                        VoIPUtil.makeOneVOneVideo(contact.getPhone()
                                + "_"
                                + AccountManager.getInstance().getAccount().getLoginCorporation().
                                getCorp_id(), name);
                    } else {
                        VoIPUtil.makeOneVOneAudio(contact.getPhone()
                                + "_"
                                + AccountManager.getInstance().getAccount().getLoginCorporation().
                                getCorp_id(), name);
                    }
                } else {
                    MyLogger.getLogger().e("不是联系人关系");
                }
                // A non-null title is cleared and read set to 0 after the call starts, then saved,
                // so this update runs once per record.
                if (message.getTitle() != null) {
                    message.setTitle(null);
                    message.setRead(0);
                    MessageDaoHelper.getInstance().updateData(message);
                }
            }
        });
    }

    private void onBindTextItemListener(final Message message, final TextItemHolderBase holder) {
        if (!fromCloud) {
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Positions follow TEXT_LONG_LIST_DATA order: 0 task, 1 forward, 2
                            // copy, 3 delete.
                            switch (position) {
                                case 0: //转事儿
                                    TaskCreateForMsgActivity.showActivity(context, message);
                                    break;
                                case 1: //转发
                                    SelectContactActivity.startSelectContactActivityByList(context, 102, null, null, null, "" + message.getId(), false);
                                    break;
                                case 2: //复制
                                    MsgUtils.copyMessage(context, message);
                                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                                    break;
                                case 3: //删除
                                    MessageDaoHelper.getInstance().deleteData("" + message.getId());
                                    break;
                            }
                        }
                    }).show();

                    return true;
                }
            });

            if (holder instanceof TextItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Status 0 is saved before resendTextMessage, which then takes
                                // over the status updates.
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);
                                //发送消息
                                resendTextMessage(holder.contact, message);
                            }
                        });

                        dialog.show();
                    }
                });
            }

        }
    }
}
