package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.message.view.BubbleImageView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter2 extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    class JiMaoItemHolderBase extends RecyclerView.ViewHolder{
        protected RelativeLayout jimaotext_layout;//文本消息布局
        protected RelativeLayout jimaovoice_layout;//语音消息布局
        protected ImageView iv_playing;//播放语音Imageview
        protected ImageView iv_playing_tip;//播放语音提示
        protected TextView tv_content;
        protected TextView tv_duration;
        protected TextView text_content;//文本消息内容
        protected ProgressBar pb_loading;
        protected ImageView btn_error;
        protected TextView tv_date,tv_tip_name;
        protected View view;
        protected RoundImageView riv_portrait;
        protected ImageView iv_task_tag;
        protected ImageView text_task_tag; //消息是否为任务标签
        protected TextView text_jimao_read_tv;
        protected TextView voice_jimao_read_tv;
        protected String mCurrentRecipient;
        protected Contact contact;
        protected int chat_type;
        protected Context context;

        protected final String[] TEXT_LONG_LIST_DATA = new String[]{
                "删除"
        };

        public JiMaoItemHolderBase(View v) {
            super(v);
        }

        /**
         * Starts playback through the shared VoicePlayer instance. The animation and the idle icon
         * are chosen from getSend_recv(): 1 uses the "from" drawables, and any other value uses
         * the "to" drawables.
         */
        protected void play(String url, final Message message) {
            MyLogger.getLogger().d("JiMaoItemHolderBase START PLAY: message id:" + message.getId() + ",messageJimaoId:" + message.getJimaoId() + ",iv_playing:" + iv_playing);
            VoicePlayer player = VoicePlayer.getInstance();

            player.playVoice(url, false, new VoicePlayer.MediaPlayerCallback() {
                @Override
                public void onStart() {
                    iv_playing.setBackgroundResource(
                            message.getSend_recv() == 1 ? R.drawable.msg_from_playing_voice
                                    : R.drawable.msg_to_playing_voice2
                    );
                    // The cast assumes the playing drawables set just above are animation lists;
                    // any other background would throw here.
                    AnimationDrawable drawable = (AnimationDrawable) iv_playing.getBackground();
                    drawable.start();
                }

                @Override
                public void onStop(boolean isCompletePlay) {
                    // Unlike onStart, the background is checked before the cast, because stop can
                    // come after the icon was already reset to a static drawable.
                    Drawable drawable = iv_playing.getBackground();
                    if (drawable instanceof AnimationDrawable){
                        ((AnimationDrawable) drawable).stop();
                    }
                    // The static icon must match the side chosen in onStart, or a finished message
                    // would show the other bubble's icon.
                    iv_playing.setBackgroundResource(
                            message.getSend_recv() == 1 ? R.drawable.msg_from_voice_play
                                : R.drawable.msg_to_voice2_play
                    );

                }
            });
        }
    }

    /**
     * Outgoing holder. It is the only one with a separate progress bar and retry icon for voice,
     * beside the text ones held in the base class.
     */
    class JiMaoItemHolderRight extends JiMaoItemHolderBase{
        protected ProgressBar pb_loading_voice;
        protected ImageView btn_error_voice;
        public JiMaoItemHolderRight(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_text_to_portrait);
            tv_date=(TextView)v.findViewById(R.id.tv_msg_list_item_text_to_date);
            pb_loading = (ProgressBar)v.findViewById(R.id.pb_msg_list_item_text_to);
            btn_error = (ImageView)v.findViewById(R.id.btn_msg_list_item_text_to_retry);
            
            jimaotext_layout = (RelativeLayout)v.findViewById(R.id.tv_msg_list_item_jimaotext_to_layout);
            text_content = (TextView)v.findViewById(R.id.tv_msg_list_item_text_to_content);
            text_task_tag = (ImageView) v.findViewById(R.id.iv_msg_list_item_text_to_tag_task);
            text_jimao_read_tv = (TextView) v.findViewById(R.id.text_jimao_read_tv);
            
            jimaovoice_layout= (RelativeLayout) v.findViewById(R.id.tv_msg_list_item_jimaovoice_to_layout);
            tv_content = (TextView)v.findViewById(R.id.tv_msg_list_item_voice_to_content);
            tv_duration = (TextView)v.findViewById(R.id.tv_msg_list_item_voice_to_durations);
            iv_playing = (ImageView) v.findViewById(R.id.iv_msg_list_item_voice_to_playing);
            iv_task_tag = (ImageView)v.findViewById(R.id.iv_msg_list_item_voice_to_tag_task);
            voice_jimao_read_tv = (TextView)v.findViewById(R.id.voice_jimao_read_tv);
            btn_error_voice= (ImageView)v.findViewById(R.id.btn_msg_list_item_voice_to_retry);
            pb_loading_voice= (ProgressBar)v.findViewById(R.id.pb_msg_list_item_voice_to);
            MyLogger.getLogger().d("CreateJimaoHolder right over:and iv_palying is :" + iv_playing);
        }
    }

    /**
     * Incoming holder. Only this side binds iv_playing_tip and tv_tip_name, and it leaves
     * pb_loading and btn_error null, so code shared with the right side must check them for null.
     */
    class JiMaoItemHolderLeft extends JiMaoItemHolderBase{
        public JiMaoItemHolderLeft(View v) {
            super(v);
            jimaotext_layout = (RelativeLayout) v.findViewById(R.id.tv_msg_list_item_jimaotext_from_layout);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_text_from_portrait);
            text_content = (TextView) v.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_text_from_date);
            text_task_tag = (ImageView) v.findViewById(R.id.iv_msg_list_item_text_from_tag_task);
            tv_tip_name= (TextView) v.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            
            jimaovoice_layout = (RelativeLayout) v.findViewById(R.id.tv_msg_list_item_jimaovoice_from_layout);
            tv_content= (TextView)v.findViewById(R.id.tv_msg_list_item_voice_from_content);
            tv_duration=(TextView)v.findViewById(R.id.tv_msg_list_item_voice_from_durations);
            iv_playing= (ImageView)v.findViewById(R.id.iv_msg_list_item_voice_from_playing);
            iv_playing_tip= (ImageView)v.findViewById(R.id.iv_msg_list_item_voice_from_playing_tip);
            iv_task_tag= (ImageView)v.findViewById(R.id.iv_msg_list_item_voice_from_tag_task);
        }
    }

    class MailItemHolderBase extends  RecyclerView.ViewHolder{
        protected RelativeLayout rv_container;//邮件布局
        protected Button btn_forward, btn_replay_all, btn_replay;
        protected ImageView btn_error, iv_mail_unread_tip;
        protected ProgressBar pb_loading;
        protected TextView tv_date, tv_title, tv_content, tv_tip_name;
        protected RoundImageView riv_portrait;

        public final String[] LONG_LIST_DATA = new String[]{
                "删除"
        };

        protected Contact contact;

        /**
         * The forward and reply buttons are looked up with the same ids on both sides, so both
         * mail layouts must contain them.
         */
        public MailItemHolderBase(View v) {
            super(v);
            btn_forward = (Button) v.findViewById(R.id.btn_forward);
            btn_replay_all = (Button) v.findViewById(R.id.btn_replay_all);
            btn_replay = (Button) v.findViewById(R.id.btn_replay);
        }
    }

    class MailItemHolderLeft extends MailItemHolderBase{
        public MailItemHolderLeft(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_from_portrait);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_from_date);
            tv_tip_name = (TextView) v.findViewById(R.id.tv_msg_list_item_url_from_tip_name);
            tv_title = (TextView) v.findViewById(R.id.tv_msg_list_item_from_title);
            tv_content = (TextView) v.findViewById(R.id.tv_msg_list_item_from_content);
            rv_container = (RelativeLayout) v.findViewById(R.id.rl_msg_list_item_from_container);
            iv_mail_unread_tip = (ImageView) v.findViewById(R.id.iv_mail_unread_tip);
        }
    }

    /**
     * Only the outgoing mail holder binds the error, loading and sending-mask views; in
     * MailItemHolderLeft they stay null.
     */
    class MailItemHolderRight extends MailItemHolderBase{
        ImageView iv_loading;
        RelativeLayout rl_mask;

        public MailItemHolderRight(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_to_portrait);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_to_date);
            btn_error = (ImageView) v.findViewById(R.id.btn_msg_list_item_to_error);
            iv_loading = (ImageView) v.findViewById(R.id.iv_loading);
            tv_title = (TextView) v.findViewById(R.id.tv_msg_list_item_to_title);
            tv_content = (TextView) v.findViewById(R.id.tv_msg_list_item_to_content);
            rv_container = (RelativeLayout) v.findViewById(R.id.rl_msg_list_item_to_container);
            rl_mask = (RelativeLayout) v.findViewById(R.id.sending_mask);
            pb_loading = (ProgressBar) v.findViewById(R.id.pb_msg_list_item_to);
        }
    }

    class NotifyItemHolderBase extends RecyclerView.ViewHolder{
        private TextView tv_date;
        private TextView tv_content;

        public NotifyItemHolderBase(View v) {
            super(v);
            tv_content = (TextView) v.findViewById(R.id.tv_msg_list_item_notify_content);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_notify_date);
        }
    }

    class ImageTextItemHolder extends RecyclerView.ViewHolder{
        /**
         * SimpleDateFormat is not thread-safe. This one belongs to a single holder, so it should
         * only be used on the thread that binds the view.
         */
        protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private TextView tv_content;
        private TextView tv_date;
        private TextView tv_title;
        private TextView tv_simple_date;

        private ImageView iv_content;
        private View container_articles_incoming;

        public ImageTextItemHolder(View v) {
            super(v);
            tv_content = (TextView) v.findViewById(R.id.tv_msg_item_imagetext_main_text_incoming);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_imagetext_from_date);
            tv_title = (TextView) v.findViewById(R.id.tv_msg_item_imagetext_title);
            tv_simple_date = (TextView) v.findViewById(R.id.tv_msg_item_imagetext_simple_date);

            iv_content = (ImageView) v.findViewById(R.id.iv_msg_item_imagetext);
            container_articles_incoming = v.findViewById(R.id.container_articles_incoming);
        }
    }

    class PicItemHolderBase extends RecyclerView.ViewHolder{
        protected ProgressBar pb_loading;
        protected BubbleImageView bubbleImageView;
        protected TextView tv_date;
        protected ImageView btn_error;
        protected String mCurrentRecipient;
        protected Contact contact;
        protected RoundImageView riv_portrait;
        protected TextView tv_percent;
        protected TextView tv_tip_name;
        protected ImageView iv_task_tag;
        protected int currentPicPositionInImgResource;
        /**
         * The order of these menu entries is the order in which they are shown.
         */
        public final String[] PIC_LONG_LIST_DATA = new String[]{
                "转事儿", "转发",  "删除"
        };
        protected LinearLayout ll_msg_list_item_pic_to_loading_panel;

        public PicItemHolderBase(View v) {
            super(v);
        }
    }

    class PicItemHolderLeft extends PicItemHolderBase{
        public PicItemHolderLeft(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_pic_from_portrait);
            bubbleImageView = (BubbleImageView) v.findViewById(R.id.biv_msg_list_item_pic_from_pic);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_from_date);
            iv_task_tag = (ImageView) v.findViewById(R.id.iv_msg_list_item_pic_from_tag_task);
            tv_tip_name = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_from_tip_name);
        }
    }

    /**
     * Only the outgoing picture holder binds the progress, percent, retry and loading-panel views;
     * in PicItemHolderLeft they stay null.
     */
    class PicItemHolderRight extends PicItemHolderBase{
        public PicItemHolderRight(View v) {
            super(v);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_pic_to_portrait);
            bubbleImageView = (BubbleImageView) v.findViewById(R.id.biv_msg_list_item_pic_to_pic);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_to_date);
            pb_loading = (ProgressBar)v.findViewById(R.id.pb_msg_list_item_pic_to_loading);
            tv_percent = (TextView) v.findViewById(R.id.tv_msg_list_item_pic_to_loading_persent);
            btn_error = (ImageView)v.findViewById(R.id.btn_msg_list_item_to_pic_error);
            iv_task_tag = (ImageView) v.findViewById(R.id.iv_msg_list_item_pic_to_tag_task);
            ll_msg_list_item_pic_to_loading_panel = (LinearLayout) v.findViewById(R.id.ll_msg_list_item_pic_to_loading_panel);
        }
    }

    class FileItemHolderBase extends RecyclerView.ViewHolder{
        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected Contact contact;
        protected ImageView type_img;
        protected TextView tv_title;
        protected TextView tv_size;
        protected RelativeLayout container;

        protected final String[] TEXT_LONG_LIST_DATA = new String[]{
                "删除"
        };

        public FileItemHolderBase(View v) {
            super(v);
        }
    }

    class FileItemHolderLeft extends FileItemHolderBase{
        private TextView from_name;

        public FileItemHolderLeft(View v) {
            super(v);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_file_from_date);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_file_from_portrait);
            // head_iv, name_tv, size_tv and file_container are shared ids across both file
            // layouts, so both sides look them up the same way.
            type_img = (ImageView) v.findViewById(R.id.head_iv);
            tv_title = (TextView) v.findViewById(R.id.name_tv);
            tv_size = (TextView) v.findViewById(R.id.size_tv);
            container = (RelativeLayout) v.findViewById(R.id.file_container);
            from_name = (TextView) v.findViewById(R.id.from_name);
        }
    }

    class FileItemHolderRight extends FileItemHolderBase{

        public FileItemHolderRight(View v) {
            super(v);
            // The date and portrait ids here use "voice_to" names; the file-to layout has to
            // declare exactly these ids.
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_voice_to_date);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_voice_to_portrait);
            type_img= (ImageView) v.findViewById(R.id.head_iv);
            tv_title= (TextView) v.findViewById(R.id.name_tv);
            tv_size = (TextView) v.findViewById(R.id.size_tv);
            container = (RelativeLayout) v.findViewById(R.id.file_container);
        }
    }

    public interface OnMessageItemClickListener{
        void onTextItemResend(View view, Message message);
        void onVoiceItemResend(View view, Message message);
        void onJiMaoItemResend(View view, Message message);
        void onPicItemResend(View view, Message message);
    }

    class AudioItemHolderLeft extends RecyclerView.ViewHolder{
        public AudioItemHolderLeft(View v) {
            super(v);
        }
    }

    class AudioItemHolderRight extends RecyclerView.ViewHolder{
        public AudioItemHolderRight(View v) {
            super(v);
        }
    }

    /**
     * Handles two kinds of click for a picture item: the retry icon on an outgoing picture, and a
     * tap on the picture bubble itself.
     */
    class PicItemOnClickListener implements View.OnClickListener{
        private Message message;
        private List<Message> messageList;

        /**
         * The message is taken once, at construction, from the given position. If the list changes
         * afterwards, clicks still act on that same object, not on whatever now sits at that
         * position.
         */
        public PicItemOnClickListener(List<Message> messageList, int position) {
            message = messageList.get(position);
            this.messageList = messageList;
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btn_msg_list_item_to_pic_error:
                    // The context is cast to Activity for the dialog, so the adapter must be built
                    // with an Activity context or this click throws.
                    Dialog dialog = DialogFactory.getConfirmDialog((Activity)context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Status is set back to 0 and saved through updateResendData before
                            // resending, so the stored row is updated before resendPicMessage
                            // runs.
                            message.setStatus(0);
                            MessageDaoHelper.getInstance().updateResendData(message);
                            resendPicMessage(message);
                        }
                    });
                    dialog.show();
                    break;
                // Both the incoming and outgoing picture views open the same viewer, which shows
                // every picture in the conversation list.
                case R.id.biv_msg_list_item_pic_from_pic:
                case R.id.biv_msg_list_item_pic_to_pic:
                    getImgMessage(messageList, message.getPacket_id(), context);
                    break;
            }
        }

        private void getImgMessage(List<Message> messageList, String packetId, Context context) {
            ArrayList<String> urls = new ArrayList();
            ArrayList<String> bigUrls = new ArrayList();
            int currentPosition = 0;
            boolean hasLoadBigImg = false;

            // Walks the whole list so currentPosition is an index into urls, not into messageList.
            // Only content_type 1 entries are added; e.g. messages [text, pic A, text, pic B]
            // clicked on B give urls [A, B] and currentPosition 1.
            for (Message messages : messageList) {
                if (messages.getContent_type() == 1) {
                    // With no local content, the stored row for the same packet id is read again,
                    // because the message object in the list can be older than the database row.
                    if(TextUtils.isEmpty(messages.getContent())){
                        Message newMessage = MessageDaoHelper.getInstance().getDataByPacketId(messages.getPacket_id());//content 为空时从数据库取最新的消息
                        if(newMessage!=null&&!TextUtils.isEmpty(newMessage.getContent()) && newMessage.getContent_type() == 1){
                            // Writing the content back onto the list entry means the next call
                            // takes the local-file branch and skips the database read.
                            messages.setContent(newMessage.getContent());
                            urls.add("file://" + messages.getContent());
                            // An empty string keeps bigUrls the same length and order as urls, so
                            // index i in both lists describes the same picture.
                            bigUrls.add("");
                        }else{
                            // Here the picture has no local file, so thumb_url is shown first and
                            // middle_url is kept as its larger version.
                            hasLoadBigImg = true;
                            urls.add(messages.getThumb_url());
                            bigUrls.add(messages.getMiddle_url());
                        }
                    }else{
                        urls.add("file://" + messages.getContent());
                        bigUrls.add("");
                    }
                    // Matched only after this message's URL has been added, so size() - 1 is its
                    // own index. A packet id that matches nothing leaves the position at 0, which
                    // is the first picture.
                    if (messages.getPacket_id().equals(packetId)) {
                        currentPosition = urls.size() - 1;
                    }
                }
            }

            // Large-image URLs go to the viewer only when at least one picture fell back to
            // network URLs. When every picture came from a local file, the list of empty strings
            // is dropped and null is passed.
            ArrayList<String> bigUrlTmp = hasLoadBigImg?bigUrls:null;
            ImageShowActivity.showActivity(context, urls, bigUrlTmp, currentPosition);
        }
    }

}
