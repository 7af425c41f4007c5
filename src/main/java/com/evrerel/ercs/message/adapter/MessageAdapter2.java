/*
 * Turns a list of chat Message records into RecyclerView rows, one row kind per message content
 * type and direction. getItemViewType maps each message's content type and send_recv to a signed
 * code, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder picks a
 * binder from the holder's runtime class. Each binder fills the views from the message and then
 * calls a listener method for its kind. Those listeners open activities, show dialogs built on the
 * context cast to Activity, delete rows through MessageDaoHelper, or resend through MessageSender,
 * which moves the message status to 1 and then to 2 or 3 and stores it. The adapter, its click
 * listeners and the caller share one msgList object, and the fromCloud flag chosen at construction
 * removes the long-press menus and retry buttons.
 */
package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownFileActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownImageActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskPreviewActivity;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.location.LocationDetailActivity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.ComposeMailActivity;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.TeamDetailActivty;
import com.evrerel.ercs.message.bean.DownloadTask;
import com.evrerel.ercs.message.jimao.activity.JiMaoReadActivity;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.evrerel.ercs.message.manager.DownloadManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.LinkMovementClickMethod;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.task.activity.TaskCreateForMsgActivity;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.mobile.voip.sdk.api.VoIPManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MD5;
import com.selrilin.sdk.utils.SdkUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// RecyclerView adapter for chat messages.
/**
 * Adapter for the chat message list. Each message kind has a Left holder (incoming, "from" layout
 * ids) and a Right holder (outgoing, "to" layout ids). Holders only look up their views in the
 * constructor, so a view a holder never assigns stays null for that holder's whole life.
 * <p>
 * Adapter that binds chat messages of several kinds (location, mail, approval)
 * to their list item holders.
 * <p>
 * This adapter binds approval, link and picture messages from msgList. Rows on the left are
 * incoming and rows on the right are outgoing.
 * <p>
 * Binds chat messages to recycled row holders. Every visual state a row can take (visibility,
 * padding, background, click listener) is set on each bind, so a reused holder never shows the
 * previous message's state.
 */
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

/****************************************************************************
 **************************** VideoView Holder *****************************
 ****************************************************************************/
    class VideoItemHolderRight extends RecyclerView.ViewHolder {

        /**
         * Looks up no views. onBindViewHolder has no branch for video holders, so a video row
         * keeps its inflated layout as it is, with no date, portrait or content filled in.
         */
        public VideoItemHolderRight(View itemView) {
            super(itemView);
        }
    }


    class VideoItemHolderLeft extends RecyclerView.ViewHolder {

        /**
         * Incoming twin of the outgoing video holder; like it, the holder finds no views and no
         * binder touches it.
         */
        public VideoItemHolderLeft(View itemView) {
            super(itemView);

        }
    }

/****************************************************************************
***************************** VOip ViewHolder *******************************
****************************************************************************/
    class VoipItemHolderLeft extends TextItemHolderBase{
        /**
         * Call-type icon next to the call record text. onBindVoipItemHolderLeft sets it on every
         * bind from the content type, where 101 selects the grey video icon and other types the
         * grey call-off icon.
         */
        protected ImageView    btn_icon;

        /**
         * Incoming call records reuse the incoming text layout ids, so they look like incoming
         * text bubbles. pb_loading and btn_error are not looked up here because an incoming record
         * never shows send progress or a retry button.
         */
        public VoipItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            // The task tag is found under plus_new_iv rather than the text layout's own tag id, so
            // the voip "from" layout must carry that id; onBindVoipItemHolderLeft shows it for
            // messages with a non-zero task.
            iv_task_tag = (ImageView) itemView.findViewById(R.id.plus_new_iv);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            // The layout's original paddings are captured once, here, so the binds can restore
            // them after the task padding was applied.
            // The original padding of the content view is recorded once, when the holder is built.
            // Binding code can then change the padding for one message and restore it when the
            // view is recycled for another.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
            btn_icon = (ImageView) itemView.findViewById(R.id.icon);

        }
    }

    /**
     * This is the outgoing SMS holder. It adds only the tip view on top of the normal outgoing
     * text holder, so it is bound as outgoing text.
     */
    //短信
    // 短信类型消息， 在普通发送消息之上添加一个 tv_tip
    class SMSTypeTextItemHolderRight extends TextItemHolderRight {
        /**
         * Extra hint line on the SMS layout. It is filled only by the instanceof check at the end
         * of onBindTextItemHolderRight.
         */
        protected TextView tv_tip;

        /**
         * super runs every outgoing text lookup first, so the SMS layout must carry all the
         * outgoing text ids as well as tv_tip; a missing tv_msg_list_item_text_to_content would
         * fail at the padding read in the parent constructor.
         */
        public SMSTypeTextItemHolderRight(View itemView) {
            super(itemView);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    class TextItemHolderRight extends TextItemHolderBase {

        /**
         * Outgoing text holder and also the parent of the SMS holder, so the single instanceof
         * TextItemHolderRight test in onBindViewHolder routes both to onBindTextItemHolderRight.
         * Only outgoing rows find pb_loading and btn_error, since only they show send progress and
         * a retry button.
         */
        public TextItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_to_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_text_to);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_text_to_retry);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_to_tag_task);

            // The default padding is read here, after tv_content has been found. It must stay
            // after that lookup or it would read a null view.
            // The original horizontal padding is saved once at creation so rows bound without a
            // task tag can restore it after a tagged row widened it.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
    }

    class TextItemHolderLeft extends TextItemHolderBase {

        /**
         * Incoming text holder, built both for plain incoming text (-13) and for incoming SMS
         * (-17). It finds no spinner or retry view, and tv_tip_name is used only when chat_type is
         * 1.
         */
        public TextItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_from_tag_task);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            // These recorded values are what onBindTextItemHolderLeft puts back on rows without a
            // task, after a tasked row on the same holder had its right padding raised to 15dp.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
    }

    /**
     * This holder uses the outgoing text layout and its views, but its class sits outside the
     * TextItemHolderRight hierarchy. That keeps it off the text binding path in onBindViewHolder.
     * It uses the same lookups as TextItemHolderRight. tv_tip_name is never assigned here and
     * stays null.
     */
    class UnknowItemHolderRight extends TextItemHolderBase {

        public UnknowItemHolderRight(View itemView) {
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
     * Each message kind has a positive code for outgoing rows and its negation for incoming rows.
     * getItemViewType returns these values as literal numbers rather than through the constants,
     * so renumbering a constant also needs the matching literal changed there.
     */
    public static final int ITEM_TYPE_PIC_LEFT = -1;
    public static final int ITEM_TYPE_PIC_RIGHT = 1;

    public static final int ITEM_TYPE_VOICE_LEFT = -2;
    public static final int ITEM_TYPE_VOICE_RIGHT = 2;

    public static final int ITEM_TYPE_VIDEO_LEFT = -3;
    public static final int ITEM_TYPE_VIDEO_RIGHT = 3;

    /**
     * Notify (4), text-and-picture (8) and the scheduled outgoing text (19) have one code each,
     * with no negative twin, because getItemViewType ignores the direction for them.
     */
    public static final int ITEM_TYPE_NOTIFY = 4;

    public static final int ITEM_TYPE_FILE_LEFT = -5;
    public static final int ITEM_TYPE_FILE_RIGHT = 5;

    public static final int ITEM_TYPE_AUDIO_LEFT = -6;
    public static final int ITEM_TYPE_AUDIO_RIGHT = 6;

    public static final int ITEM_TYPE_MAIL_LEFT = -7;
    public static final int ITEM_TYPE_MAIL_RIGHT = 7;

    public static final int ITEM_TYPE_TEXT_AND_PIC = 8;
    public static final int ITEM_TYPE_JIMAO_LEFT = -12;
    public static final int ITEM_TYPE_JIMAO_RIGHT = 12;
    public static final int ITEM_TYPE_TEXT_LEFT = -13;
    public static final int ITEM_TYPE_TEXT_RIGHT = 13;

    public static final int ITEM_TYPE_LOCATION_LEFT = -14;
    public static final int ITEM_TYPE_LOCATION_RIGHT = 14;
    public static final int ITEM_TYPE_VOIP_LEFT = -15;
    public static final int ITEM_TYPE_VOIP_RIGHT = 15;

    public static final int ITEM_TYPE_RICH_TEXT_LEFT = -16;
    public static final int ITEM_TYPE_RICH_TEXT_RIGHT = 16;

    public static final int ITEM_TYPE_SMS_TEXT_LEFT = -17;
    public static final int ITEM_TYPE_SMS_TEXT_RIGHT = 17;


    public static final int ITEM_TYPE_APPROVE_LEFT = -18;
    public static final int ITEM_TYPE_APPROVE_RIGHT = 18;

    /**
     * Scheduled text exists only as an outgoing row; content type -4 always maps here.
     */
    public static final int ITEM_TYPE_TIMING_RIGHT = 19;

    /**
     * The unknown pair does not follow the sign rule: 110 is incoming and 111 outgoing, and every
     * content type without its own case lands on one of these two.
     */
    public static final int ITEM_TYPE_UNKONW_LEFT = 110;
    public static final int ITEM_TYPE_UNKONW_RIGHT = 111;


    /**
     * Cast to Activity each time a list or confirm dialog is built, so long-press menus and retry
     * confirmations need the adapter to be created with an Activity.
     */
    private Context context;
    /**
     * Assigned directly from the caller, not copied. addAll changes this same object in place, and
     * getItemId, getItemCount and PicItemOnClickListener read it, so the caller and the adapter
     * see one list.
     */
    private List<Message> msgList;
    /**
     * 1 shows sender names on incoming rows; 2 sends resends through sendGroupTeamMessage; mail
     * rows also show names for -1. The value is passed to MessageSender on the other send paths.
     */
    private int chat_type;
    /**
     * Recipient passed to MessageSender when jimao, voice, text and picture messages are sent
     * again from this adapter.
     */
    private String mCurrentRecipient;
    /**
     * Shared display options for location, rich-text and picture bubbles: the cor5 colour stands
     * in while loading, for an empty URI and on failure, images are decoded at RGB_565 and cached
     * both in memory and on disk.
     */
    private DisplayImageOptions AVATARGROUPOPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.cor5).showImageForEmptyUri(R.color.cor5)
            .showImageOnFail(R.color.cor5).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true).cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    //是否来自云盘
    private boolean fromCloud = false;


    /**
     * Either callback may be null; every call site checks for null before calling it.
     */
    private MessageAdapter2.OnMessageItemClickListener mOnMessageItemClickListener;
    private MessageAdapter2.OnApproveActionListener mOnApproveActionListener;

    /**
     * Stable ids are turned on before any binding, so getItemId must give each row an id that
     * stays with it; with this constructor fromCloud stays false and every edit action is
     * attached.
     */
    public MessageAdapter2(Context context, List<Message> msgList,  int chat_type, String mCurrentRecipient) {
        this.msgList = msgList;
        this.context = context;
        this.chat_type = chat_type;
        this.mCurrentRecipient = mCurrentRecipient;
        setHasStableIds(true);
    }

    /**
     * fromCloud is fixed for the adapter's lifetime. When true, binders skip long-press menus
     * (except the file row's) and retry buttons, and the incoming voice tap clears its unheard
     * mark by re-binding instead of a database write.
     */
    public MessageAdapter2(Context context, List<Message> msgList,  int chat_type, String mCurrentRecipient,boolean fromCloud) {
        this.msgList = msgList;
        this.context = context;
        this.chat_type = chat_type;
        this.mCurrentRecipient = mCurrentRecipient;
        this.fromCloud = fromCloud;
        setHasStableIds(true);
    }

    /**
     * The resend callback is read from the field when the retry button is tapped, not when the row
     * is bound, so setting it after the list is shown still takes effect.
     */
    public void setOnMessageItemClickListener(MessageAdapter2.OnMessageItemClickListener onMessageItemClickListener) {
        this.mOnMessageItemClickListener = onMessageItemClickListener;
    }

    /**
     * Also read at tap time, inside each approval button's click handler.
     */
    public void setOnApproveActionListener(MessageAdapter2.OnApproveActionListener onApproveActionListener) {
        this.mOnApproveActionListener = onApproveActionListener;
    }

    /**
     * Uses the message's database id when it has one. Outside the list, or with a null id, it
     * returns -position: position 4 with a null id gives -4, and position 0 gives 0.
     */
    @Override
    public long getItemId(int position) {
        //位置越界或消息id为空时,用-position作为id
        return position < 0 || msgList == null || msgList.size() <= position ? -position : msgList.get(position).getId() == null ? -position : msgList.get(position).getId();
    }

    /**
     * Swaps in the new list reference and redraws every row; the new list is then shared with the
     * caller in the same way as the constructor's.
     */
    public void refreshAdapterWithNewDatas(List<Message> msgList) {
        this.msgList = msgList;
        notifyDataSetChanged();
    }

    /**
     * direction true appends and reports an insert of range items at begin; false prepends and
     * reports range items at 0. begin and range are used as given, so they should be the old size
     * and message.size(): appending 3 messages to 10 means begin 10, range 3. The log call reads
     * message.get(0), so an empty list throws.
     */
    public List<Message> addAll(List<Message> message,int begin,int range,boolean direction){
        MyLogger.getLogger().e("dd add Message:" + message.get(0).getPacket_id());
        if(direction){
            msgList.addAll(message);
            notifyItemRangeInserted(begin,range);
        }else {
            msgList.addAll(0,message);
            notifyItemRangeInserted(0,range);
        }
        // Returns the same list object, now holding the added messages.
        return msgList;
    }

    /**
     * Full redraw without changing the list reference; use it after editing msgList in place.
     */
    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    /**
     * Maps each view-type code to a layout and a holder class. Every code that getItemViewType can
     * return has a case here; a code without one would leave holder null. The unknown types reuse
     * the plain text layouts but get their own holder classes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView = null;
        switch (viewType) {
            // Content types 16 and 17 both arrive here as 17 when sent.
            case ITEM_TYPE_SMS_TEXT_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_sms, parent, false);
                holder = new SMSTypeTextItemHolderRight(itemView);
                break;
            // Incoming SMS reuses the plain incoming text holder, so it is bound exactly like
            // incoming text.
            case ITEM_TYPE_SMS_TEXT_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_sms, parent, false);
                holder = new TextItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_TEXT_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_text, parent, false);
                holder = new TextItemHolderRight(itemView);
                break;
            case ITEM_TYPE_TEXT_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_text, parent, false);
                holder = new TextItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_RICH_TEXT_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_rich_text, parent, false);
                holder = new RichTextItemHolderRight(itemView);
                break;
            case ITEM_TYPE_RICH_TEXT_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_rich_text, parent, false);
                holder = new RichTextItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_VOIP_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_voip, parent, false);
                holder = new VoipItemHolderRight(itemView);
                break;
            case ITEM_TYPE_VOIP_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_voip, parent, false);
                holder = new VoipItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_APPROVE_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_approve, parent, false);
                holder = new ApproveItemHolderRight(itemView);
                break;
            case ITEM_TYPE_APPROVE_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_approve, parent, false);
                holder = new ApproveItemHolderLeft(itemView);
                break;
            // Scheduled texts use their own layout with a tv_timing line but the outgoing text
            // view ids.
            case ITEM_TYPE_TIMING_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_timing, parent, false);
                holder = new TimingTextItemHolderRight(itemView);
                break;
            case ITEM_TYPE_VOICE_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_voice, parent, false);
                holder = new VoiceItemHolderRight(itemView);
                break;
            case ITEM_TYPE_VOICE_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_voice, parent, false);
                holder = new VoiceItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_VIDEO_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_video, parent, false);
                holder = new VideoItemHolderRight(itemView);
                break;
            case ITEM_TYPE_VIDEO_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_video, parent, false);
                holder = new VideoItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_PIC_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_pic, parent, false);
                holder = new PicItemHolderRight(itemView);
                break;
            case ITEM_TYPE_PIC_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_pic, parent, false);
                holder = new PicItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_AUDIO_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_audio, parent, false);
                holder = new AudioItemHolderRight(itemView);
                break;
            case ITEM_TYPE_AUDIO_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_audio, parent, false);
                holder = new AudioItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_MAIL_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_mail, parent, false);
                holder = new MailItemHolderRight(itemView);
                break;
            case ITEM_TYPE_MAIL_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_mail, parent, false);
                holder = new MailItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_JIMAO_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_jimao, parent, false);
                holder = new JiMaoItemHolderRight(itemView);
                break;
            case ITEM_TYPE_JIMAO_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_jimao, parent, false);
                holder = new JiMaoItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_LOCATION_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_location, parent, false);
                holder = new LocationItemHolderRight(itemView);
                break;
            case ITEM_TYPE_LOCATION_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_location, parent, false);
                holder = new LocationItemHolderLeft(itemView);
                break;
            // One holder class serves every notice, since getItemViewType returns 4 whatever the
            // direction.
            case ITEM_TYPE_NOTIFY:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_notify, parent, false);
                holder = new NotifyItemHolderBase(itemView);
                break;
            case ITEM_TYPE_FILE_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_file, parent, false);
                holder = new FileItemHolderRight(itemView);
                break;
            case ITEM_TYPE_FILE_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_file, parent, false);
                holder = new FileItemHolderLeft(itemView);
                break;
            case ITEM_TYPE_TEXT_AND_PIC:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_detail, parent, false);
                holder = new ImageTextItemHolder(itemView);
                break;
            // The unknown rows inflate the text layouts, but their holder classes sit outside
            // TextItemHolderLeft and TextItemHolderRight, so onBindViewHolder sends them to the
            // unknown binders, which only show a fixed notice.
            case ITEM_TYPE_UNKONW_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_text, parent, false);
                holder = new UnknowItemHolderRight(itemView);
                break;
            case ITEM_TYPE_UNKONW_LEFT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_from_text, parent, false);
                holder = new UnknowItemHolderLeft(itemView);
                break;
        }
        return holder;
    }

    /**
     * Dispatches on the holder's runtime class with instanceof, checked in order.
     * SMSTypeTextItemHolderRight passes the TextItemHolderRight test, so it needs no branch of its
     * own. Video and audio holders match no branch and are left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position comes from RecyclerView and is below getItemCount, so no range check is
        // made here.
        Message message = msgList.get(position);
        if (holder instanceof TextItemHolderLeft) {
            onBindTextItemHolderLeft(message, (TextItemHolderLeft) holder, position);
        } else if (holder instanceof TextItemHolderRight) {
            onBindTextItemHolderRight(message, (TextItemHolderRight) holder, position);
        } else if (holder instanceof VoipItemHolderLeft) {
            onBindVoipItemHolderLeft(message, (VoipItemHolderLeft) holder, position);
        } else if (holder instanceof VoipItemHolderRight) {
            onBindVoipItemHolderRight(message, (VoipItemHolderRight) holder, position);
        } else if (holder instanceof VoiceItemHolderLeft) {
            onBindVoiceItemHolderLeft(message, (VoiceItemHolderLeft) holder, position);
        } else if (holder instanceof VoiceItemHolderRight) {
            onBindVoiceItemHolderRight(message, (VoiceItemHolderRight) holder, position);
        } else if (holder instanceof FileItemHolderLeft) {
            onBindFileItemHolderLeft(message, (FileItemHolderLeft) holder, position);
        } else if (holder instanceof FileItemHolderRight) {
            onBindFileItemHolderRight(message, (FileItemHolderRight) holder, position);
        } else if (holder instanceof PicItemHolderLeft) {
            onBindPicItemHolderLeft(message, (PicItemHolderLeft) holder, position);
        } else if (holder instanceof PicItemHolderRight) {
            onBindPicItemHolderRight(message, (PicItemHolderRight) holder, position);
        } else if (holder instanceof JiMaoItemHolderLeft) {
            onBindJiMaoItemHolderLeft(message, (JiMaoItemHolderLeft) holder, position);
        } else if (holder instanceof JiMaoItemHolderRight) {
            onBindJiMaoItemHolderRight(message, (JiMaoItemHolderRight) holder, position);
        } else if (holder instanceof ImageTextItemHolder) {
            onBindImageTextItemHolder(message, (ImageTextItemHolder) holder, position);
        } else if (holder instanceof NotifyItemHolderBase) {
            onBindNotifyItemHolderBase(message, (NotifyItemHolderBase) holder, position);
        } else if (holder instanceof UnknowItemHolderLeft) {
            // The incoming unknown holder is bound through TextItemHolderBase, because the binder
            // only touches the shared text fields.
            onBindUnknowItemHolderLeft(message, (TextItemHolderBase) holder, position);
        } else if (holder instanceof UnknowItemHolderRight) {
            onBindUnknowItemHolder(message, (TextItemHolderBase) holder, position);
        } else if (holder instanceof LocationItemHolderLeft) {
            onBindLocationItemHolderLeft(message, (LocationItemHolderLeft) holder, position);
        } else if (holder instanceof LocationItemHolderRight) {
            onBindLocationItemHolderRight(message, (LocationItemHolderRight) holder, position);
        } else if (holder instanceof RichTextItemHolderLeft) {
            onBindRichTextItemHolderLeft(message, (RichTextItemHolderLeft) holder, position);
        } else if (holder instanceof RichTextItemHolderRight) {
            onBindRichTextItemHolderRight(message, (RichTextItemHolderRight) holder, position);
        } else if (holder instanceof ApproveItemHolderLeft) {
            onBindApproveItemHolderLeft(message, (ApproveItemHolderLeft) holder, position);
        } else if (holder instanceof ApproveItemHolderRight) {
            onBindApproveItemHolderRight(message, (ApproveItemHolderRight) holder, position);
        } else if (holder instanceof TimingTextItemHolderRight) {
            onBindTimingTextItemHolderRight(message, (TimingTextItemHolderRight) holder, position);
        } else if (holder instanceof MailItemHolderRight){
            onBindMailItemHolderRight(message,(MailItemHolderRight)holder,position);
        } else if (holder instanceof MailItemHolderLeft){
            onBindMailItemHolderLeft(message,(MailItemHolderLeft)holder,position);
        }

    }

    class NotifyItemHolderBase extends RecyclerView.ViewHolder {
        private TextView tv_date;
        private TextView tv_content;

        /**
         * Notice rows have only a date and a text line.
         */
        public NotifyItemHolderBase(View itemView) {
            super(itemView);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_notify_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_notify_date);
        }
    }


/****************************************************************************
 ****************************** Click Listener *******************************
 ****************************************************************************/
    public interface OnMessageItemClickListener {

        /**
         * onTextItemResend is called from the scheduled text row's retry button. The other kinds
         * resend from inside the adapter through resendTextMessage, resendPicMessage or
         * MessageSender.
         */
        void onTextItemResend(View v, Message message);

        void onJiMaoItemResend(View v, Message message);

        void onPicItemResend(View v, Message message);

        void onVoiceItemResend(View v, Message message);
    }

    /**
     * Callback for the approve or refuse buttons of approve messages. The action string is passed
     * through as given, and the receiver decides what each value means.
     * The body string is sent back together with the message it acts on.
     */
    public interface OnApproveActionListener {
        /**
         * Called only when ViewUtil.canClick() allows it and the approval state was 0 when the row
         * was bound; the action strings are "cexiao", "tongyi" and "jujue", one per button.
         */
        public void approveAction(Message message, String action);
    }

    /**
     * The date element gets the position and the whole list, so the helper can look at
     * neighbouring messages as well as this one.
     */
    private void onBindNotifyItemHolderBase(Message message, NotifyItemHolderBase holder, int position) {
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        holder.tv_content.setText(message.getContent());
    }

    /**
     * Shows title, body, the full timestamp in the holder's yyyy-MM-dd HH:mm:ss format and the
     * middle-size image. A tap that ViewUtil.canClick() allows opens TeamDetailActivty with the
     * whole message.
     */
    private void onBindImageTextItemHolder(final Message message, final ImageTextItemHolder holder, int position) {
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        holder.tv_content.setText(message.getContent());
        holder.tv_title.setText(message.getTitle());
        holder.tv_simple_date.setText(holder.sdf.format(message.getTime()));
        ImageLoader.getInstance().displayImage(message.getMiddle_url(), holder.iv_content);

        holder.container_articles_incoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    TeamDetailActivty.startTeamDetailActivity(context, message);
                }
            }
        });

    }

    /**
     * Incoming location bubble; it only binds the left-side view ids, and the shared fields and
     * listeners live in LocationItemHolderBase.
     * Incoming location holder. It has no loading views: pb_loading, tv_percent, btn_error and
     * ll_msg_list_item_pic_to_loading_panel all stay null.
     */
    class LocationItemHolderLeft extends LocationItemHolderBase {

        /**
         * Incoming location holder; the loading panel, spinner, percent text and retry button are
         * looked up only by the outgoing holder.
         */
        public LocationItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_location_from_portrait);
            bubbleImageView = (BubbleImageView) itemView.findViewById(R.id.biv_msg_list_item_location_from_pic);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_date);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_tip_name);
            tv_address = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_address);
        }

    }

    /**
     * Binds an incoming location: sender lookup and avatar, address line, date, thumbnail and its
     * cover state, then the shared location listeners.
     */
    private void onBindLocationItemHolderLeft(final Message message, final LocationItemHolderLeft holder, int position) {

        // chat_type 1 shows the sender name line; its text is set further down only while the line
        // is visible.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        // An address containing "_" is looked up by the part before the first "_" as a uid, e.g.
        // "u42_x" gives "u42". Any other address is looked up whole as a phone number.
        if (message.getAddress().contains("_")) {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        // A known sender gets an avatar and a tap that opens its contact details. With no contact,
        // the tap listener is set to null so a recycled row cannot open the previous sender.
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
        // The title field holds the address text shown under the map image.
        holder.tv_address.setText(message.getTitle());
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        // A thumbnail URL is loaded with leading and trailing spaces trimmed. With none, the
        // pending load is cancelled and the image cleared, so a recycled row neither keeps nor
        // later receives the previous message's picture.
        if (!TextUtils.isEmpty(message.getThumb_url())) {
            ImageLoader.getInstance().displayImage(message.getThumb_url().trim(), holder.bubbleImageView, AVATARGROUPOPTIONS);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.bubbleImageView);
            holder.bubbleImageView.setImageDrawable(null);
        }
        // Status 0 covers the bubble, 2 and 3 uncover it; any other value leaves the cover as the
        // last bind on this holder set it.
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
     * Binds an outgoing scheduled text. Spinner and retry are hidden first and then set again from
     * the status, so a recycled row starts clean.
     */
    private void onBindTimingTextItemHolderRight(Message message, TimingTextItemHolderRight holder, int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        // EmojiManager.getSmileySpan turns the text into a span sized to the view's current text
        // size.
        holder.tv_content.setText(EmojiManager.getSmileySpan(message.getContent(), holder.tv_content.getTextSize()));

        // This row shows the signed-in account's contact, and the portrait tap is cleared in both
        // branches, so scheduled rows never open contact details.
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
        // The left padding is set to 15dp on every bind, tag or not; the right side keeps its
        // current value.
        holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        // Only statuses 1, 2 and 3 change the indicators; status 0 keeps the hidden state set at
        // the top.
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
     * Long press offers TEXT_LIST_DATA, where index 0 copies the message and shows a toast and
     * index 1 deletes it by id. The retry button hands the message to
     * mOnMessageItemClickListener.onTextItemResend instead of resending here. Nothing is attached
     * when fromCloud.
     */
    private void onBindTimingTextItemListener(final Message message, final TimingTextItemHolderRight holder) {
        if (!fromCloud) {
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                        if (mOnMessageItemClickListener != null) {
                            mOnMessageItemClickListener.onTextItemResend(v, message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds an incoming jimao message: sender, date, then either the voice or the text layout
     * depending on the decoded type, the status indicators and the shared jimao listeners.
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
        // format decodes the message into a JiMaoInfo. Type "audio" shows the voice layout, any
        // other type the text layout. If format returns null, both layouts keep the visibility the
        // last bind gave them.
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

        // 0 and 1 show the spinner, 2 hides it, and 3 hides it and shows the retry button.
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
     * Both the text-layout and the voice-layout spinners and retry buttons are hidden first, so
     * the status switch below only has to turn on the ones that apply.
     */
    private void onBindJiMaoItemHolderRight(Message message, JiMaoItemHolderRight holder, int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        holder.pb_loading_voice.setVisibility(View.GONE);
        holder.btn_error_voice.setVisibility(View.GONE);

        // The outgoing jimao row shows the signed-in account's contact, with a tap that opens its
        // details.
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

        // The text and voice indicators change together, since only one of the two layouts is
        // visible.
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
     * One listener object serves every clickable view in the row and branches on the view id, so a
     * new clickable view also needs its id added to this switch.
     */
    private void onBindJIMaoItemHolderListener(final Message message, final JiMaoItemHolderBase holder, final int position) {
        MyLogger.getLogger().d("JIMAO READ:id:" + message.getId() + ",message jimaoId:" + message.getJimaoId() + ",position:" + position);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    // Both retry ids ask for confirmation first. On confirm the status goes back
                    // to 0, is stored with updateResendData, and the content is sent again through
                    // sendTextMessage with the "jimao" tag.
                    case R.id.btn_msg_list_item_voice_to_retry:
                    case R.id.btn_msg_list_item_text_to_retry:
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                message.setStatus(0);
                                MessageDaoHelper.getInstance().updateResendData(message);

                                MessageSender.getInstance().sendTextMessage(message, chat_type, mCurrentRecipient, message.getContent(), "jimao", null);
                            }
                        });
                        dialog.show();

                        break;
                    case R.id.tv_msg_list_item_voice_from_content:
                    case R.id.tv_msg_list_item_voice_to_content:
                        // Tapping an unheard message (play 1) clears the mark and stores it; in
                        // the cloud view nothing is written.
                        if (message.getPlay() != null && message.getPlay() == 1 && !fromCloud) {
                            message.setPlay(0);
                            MessageDaoHelper.getInstance().updateData(message);
                        }
                        JiMaoInfo jiMaoInfo = JiMaoManager.getInstance().format(message,false);
                        if(jiMaoInfo != null) {
                            // The voice is cached under ACCOUNT_VOICE as the MD5 of its URL plus
                            // ".amr", so one URL always maps to one file. A cached file plays at
                            // once; otherwise it is downloaded to that path and played on success.
                            File newFile = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(jiMaoInfo.content) + ".amr");
                            final String filePath = newFile.getAbsolutePath();
                            if (newFile.exists()) {
                                holder.play(filePath,message);
                                MyLogger.getLogger().d("JIMAO READ:paly:" + message.getId() + ",message jimaoId:" + message.getJimaoId() + ",position:" + position);
                            } else {
                                TaskMgr.getInstance().downLoadFile(jiMaoInfo.content, filePath, new RequestCallBack<File>() {
                                    @Override
                                    public void onStart() {
                                        // The bubble is disabled while the download runs, so a
                                        // second tap cannot start another download; success and
                                        // failure both enable it again.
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
                        // The read-status labels open the read-detail screen for the "jid" in the
                        // message JSON, unless the JSON's "action" is 1.
                        JSONObject jsonObject = JSON.parseObject(message.getContent());
                        if(jsonObject.getIntValue("action")!=1){
                            JiMaoReadActivity.showActivity(context,jsonObject.getLongValue("jid"));
                        }

                        break;
                }
            }
        };


        // tv_content is the voice bubble; the text bubble, text_content, only gets the long press
        // below.
        holder.tv_content.setOnClickListener(listener);

        if (!fromCloud) {
            // Retry buttons and read labels are wired only on JiMaoItemHolderRight, the holder
            // that looks them up.
            if (holder instanceof JiMaoItemHolderRight) {
                holder.btn_error.setOnClickListener(listener);
                ((JiMaoItemHolderRight) holder).btn_error_voice.setOnClickListener(listener);
                holder.voice_jimao_read_tv.setOnClickListener(listener);
                holder.text_jimao_read_tv.setOnClickListener(listener);
            }
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The single menu item at index 0 deletes the message by id.
                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA,
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> adapterView, View view,
                                        int pisition, long l) {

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
     * Shows the duration from JiMaoInfo as seconds with two apostrophes, e.g. 12 becomes 12''.
     */
    private void bindJIMaoVoiceView(JiMaoInfo jiMaoInfo, Message message,JiMaoItemHolderBase holder) {
        holder.tv_duration.setText(jiMaoInfo.duration + "''");

        // A received message (send_recv 1) shows the unheard dot when play is 1; a sent message
        // shows the read label instead.
        if (message.getSend_recv() == 1) {
            if (message.getPlay() != null && message.getPlay() == 1) {
                holder.iv_playing_tip.setVisibility(View.VISIBLE);
            } else {
                holder.iv_playing_tip.setVisibility(View.GONE);
            }

        } else {
            // The label shows only for status 2 or 5. unread_members is a JSON array string: an
            // empty array gives the read label, else action 1 gives the delivered label, else the
            // count followed by the unread suffix in bgcor3, e.g. ["a","b"] gives 2.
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
                    holder.voice_jimao_read_tv.setText(unread_members.size()+"人未读");
                    holder.voice_jimao_read_tv.setTextColor(context.getResources().getColor(R.color.bgcor3));
                }
            } else {
                holder.voice_jimao_read_tv.setVisibility(View.GONE);
            }
        }

        // No task: both horizontal paddings are zeroed. With a task the tag needs room, so sent
        // rows get 5dp on the left and received rows 5dp on the right.
        if (message.getTask() == null || message.getTask() == 0) {
            holder.iv_task_tag.setVisibility(View.GONE);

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
        // On a 1080 px screen max_width is 108 * 6 = 648; a 12 s voice gives 270 + 120 = 390, and
        // a 50 s voice gives 770, capped at 648. Integer division drops digits first, so a 1085 px
        // screen also gives 648.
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
     * The text form shows the decoded content with link colouring, the task tag, and for sent
     * messages the same read-label rules as the voice form.
     */
    private void bindJIMaoTextView(JiMaoInfo jiMaoInfo, Message message, JiMaoItemHolderBase holder) {
        holder.text_content.setText(jiMaoInfo.content);
        LinkMovementClickMethod.getInstance().updateLinkColor(holder.text_content);
        if(message.getTask() == null || message.getTask() == 0) {
            holder.text_task_tag.setVisibility(View.GONE);
        } else {
            holder.text_task_tag.setVisibility(View.VISIBLE);
        }
        // Received text rows leave text_jimao_read_tv untouched; the incoming holder does not look
        // it up.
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

    /**
     * 位置/地图消息类型
     */
    class LocationItemHolderBase extends RecyclerView.ViewHolder {

        /**
         * Set on each bind; the portrait tap and the resend read it when they run.
         */
        protected Contact contact;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_percent;
        protected BubbleImageView bubbleImageView;
        protected int currentPicPositionInImgResource;
        protected String mCurrentRecipient;
        protected LinearLayout ll_msg_list_item_pic_to_loading_panel;
        protected TextView tv_address;
        /**
         * Used by index in onBindLocationItemHolderListener: 0 forwards, 1 deletes.
         */
        public final String[] LOCATION_LONG_LIST_DATA = new String[]{"转发", "删除"};

        /**
         * Looks up nothing; each subclass fills only the fields its own layout has.
         */
        public LocationItemHolderBase(View itemView) {
            super(itemView);

        }

    }

    class MailItemHolderLeft extends MailItemHolderBase {
        /**
         * Incoming mail holder with no retry, spinner or mask. The base constructor still finds
         * the forward and reply buttons.
         */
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

    class MailItemHolderBase extends  RecyclerView.ViewHolder{
        /**
         * Tapping it opens the mail; a long press offers the delete menu.
         */
        protected RelativeLayout rv_container;//邮件布局
        protected Button btn_forward, btn_replay_all, btn_replay;
        protected ImageView btn_error, iv_mail_unread_tip;
        protected ProgressBar pb_loading;
        protected TextView tv_date, tv_title, tv_content, tv_tip_name;
        protected RoundImageView riv_portrait;

        /**
         * Index 0 deletes, in onBindMailItemHolderListener.
         */
        public final String[] LONG_LIST_DATA = new String[]{
                "删除"
        };

        protected Contact contact;

        /**
         * The forward, reply and reply-all buttons use the same ids in both mail layouts, so the
         * base looks them up; every other view is looked up by the side-specific constructors.
         */
        public MailItemHolderBase(View v) {
            super(v);
            btn_forward = (Button) v.findViewById(R.id.btn_forward);
            btn_replay_all = (Button) v.findViewById(R.id.btn_replay_all);
            btn_replay = (Button) v.findViewById(R.id.btn_replay);
        }
    }

    /**
     * The tap is attached in every mode; the long-press menu and the retry button only when not
     * fromCloud.
     */
    private void onBindLocationItemHolderListener(final Message message, final LocationItemHolderBase holder, final int position) {
        holder.bubbleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ViewUtil.canClick()) {
                    // The duration field holds "latitude_longitude", e.g. "30.5_114.3" gives 30.5
                    // and 114.3; the content text is passed along to the map screen.
                    String locationInfo = message.getDuration();
                    double latitude = Double.parseDouble(locationInfo.split("_")[0]);
                    double longitude = Double.parseDouble(locationInfo.split("_")[1]);
                    LocationDetailActivity.showActivity(context, latitude, longitude, message.getContent());
                }
            }
        });

        if (!fromCloud) {
            // The menu order follows LOCATION_LONG_LIST_DATA: forward opens the contact picker
            // with request code 102 and this message's id.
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

            // Only the outgoing holder has a retry button. On confirm the status goes back to 0,
            // is stored, and resendTextMessage sends it with the "location" extra that the
            // outgoing binder set.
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
        // This row shows the signed-in account's contact, with a tap that opens its details.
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
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.bubbleImageView);
            holder.bubbleImageView.setImageDrawable(null);
        }

        // 0 and 1 cover the bubble and show the loading panel, and 1 also hides retry. 2 and 3
        // uncover it and hide the panel; 3 shows retry.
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

        // The extra set just above changes only the in-memory message, on every bind, and before
        // the listeners are attached, so a later resend through resendTextMessage passes
        // "location" on to sendTextMessage.
        onBindLocationItemHolderListener(message, holder, position);
    }

    private void onBindMailItemHolderLeft(Message message, MailItemHolderLeft holder, int position) {
        // Mail rows show the sender name for chat_type -1 or 1, one more value than the other
        // incoming rows.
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
        // An address with "@" is a mail address and is looked up by mail; other addresses use the
        // uid before the first "_".
        if (message.getAddress().contains("@")) {
            holder.contact = ContactDaoHelper.getInstance().getAllContactByMail(message.getAddress());
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        }
        if (holder.contact != null) {
            // The last argument tells getAvatarBitmap whether the contact's uid is itself a mail
            // address.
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
        // An empty subject shows the fixed no-subject text.
        holder.tv_title.setText(TextUtils.isEmpty(message.getTitle()) ? "无主题" : message.getTitle());
        holder.tv_content.setText(message.getContent());

        onBindMailItemHolderListener(message, holder, null);
    }

    private void onBindMailItemHolderRight(Message message, MailItemHolderRight holder, int position) {
        // Outgoing mail shows the signed-in account's contact.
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
        // The loading animation is loaded on every bind but started only for status 1.
        Animation ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
        // 0 shows the loading icon and leaves the rest as last bound. 3 shows mask and retry and
        // disables the container and all three buttons. 2 hides mask and retry and enables
        // everything. 1 animates the icon, shows the mask and hides the buttons.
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

    /**
     * Container tap opens the mail detail, passing packet_id as the mail uid and whether it was
     * sent (send_recv 0). It then clears the unread mark, stores it, and sets the SEEN flag for
     * that uid in the default account's inbox.
     */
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
                // Forward and both replies pass the packet id, the shown content and whether the
                // mail was sent; reply-all differs from reply only by the true flag.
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

        // In the cloud view mail rows keep only the tap and the forward and reply buttons.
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
                                        // Mail resend sets status 1, not 0, so the row shows the
                                        // animated sending state; MessagingController.resendMail
                                        // then sends the stored mail again by packet id.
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


    /**
     * Binds an incoming approval card. The message content is a JSON object, and its fields choose
     * the title, body, action buttons, status icon and the link opened on tap.
     */
    private void onBindApproveItemHolderLeft(Message message, ApproveItemHolderLeft holder, int position) {
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        // Same address rule as the other incoming rows: the uid before the first "_", else the
        // whole address as a phone number.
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
        // Only a "create" entry still at state 0 is synced. The latest approve message for
        // approveId holds the current state in its origin_url JSON; that state is copied in and
        // written back with updateData(message, false), so once it leaves 0 later binds skip the
        // lookup.
        if ("create".equals(approveItem.getString("type")) && approveItem.getIntValue("state") == 0) {
            Message updateMessage = MessageDaoHelper.getInstance().getApproveMsg(approveItem.getString("approveId"), false);
            if (updateMessage != null) {
                approveItem.put("state", JSON.parseObject(updateMessage.getOrigin_url()).getString("state"));
                message.setContent(approveItem.toJSONString());
                MessageDaoHelper.getInstance().updateData(message, false);
                MyLogger.getLogger().d("changeMessageFormat::messageAdapter, content=" + message.getContent());
            }
        }

        // The creator is looked up by approveCreateId; a missing contact gives an empty name, so
        // the title starts directly with the particle before the type name.
        Contact creater = ContactDaoHelper.getInstance().getDataById(approveItem.getString("approveCreateId"));
        String createrName = creater == null ? "" : creater.getName();
        holder.tv_title.setText(createrName + "的" + approveItem.getString("approveTypeName") + "申请");
        // Every state view is hidden first, so each bind shows only what its own state needs on a
        // recycled row.
        holder.actionLayout.setVisibility(View.GONE);
        holder.createLayout.setVisibility(View.GONE);
        holder.applyLayout.setVisibility(View.GONE);
        holder.agreeIv.setVisibility(View.GONE);
        holder.refuseIv.setVisibility(View.GONE);
        holder.loadingIv.setVisibility(View.GONE);
        holder.evokeTv.setVisibility(View.GONE);
        // The loading image's drawable must be an AnimationDrawable in the layout, or this cast
        // throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.loadingIv.getDrawable();
        // http 1 shows and animates the loading image. Otherwise the animation is stopped and
        // state picks the view: 0 the action buttons, 1 the agreed icon, -1 the refused icon, -2
        // the revoked label; any other state shows nothing.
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
        // The viewer's own approvals append the "creator" query part, others the "receiver" part.
        // Example: approveUrl "h/a?id=1" with part "r=2" gives "h/a?id=1&r=2", and "h/a" gives
        // "h/a?r=2". A "?" at index 0 counts as absent.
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

    class ApproveItemHolderBase extends RecyclerView.ViewHolder {
        /**
         * Filled on each bind; the portrait tap and the resend use it.
         */
        protected Contact contact;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_content;  // 申请理由或者申请内容
        protected TextView tv_title;
        protected RelativeLayout rv_container;
        protected LinearLayout actionLayout;    // 通过或拒绝按钮布局
        protected LinearLayout applyLayout;     // 申请布局
        protected TextView applyRefuseTv;   // 申请类拒绝按钮
        protected TextView applyAgreeTv;    // 申请类通过按钮
        protected LinearLayout createLayout;    // 创建布局
        protected TextView createWaitTv;    // 创建类等待
        protected TextView createEvokeTv;    // 创建类提醒
        protected TextView evokeTv;     // 任务通过后提醒
        protected ImageView agreeIv;    // 任务通过图标
        protected ImageView refuseIv;    // 任务拒绝图标
        protected ImageView loadingIv;    // 任务处理中图标

        /**
         * Index 0 deletes, in onBindApproveItemHolderListener.
         */
        public final String[] APPROVE_LONG_LIST_DATA = new String[]{"删除"};

        public ApproveItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    class RichTextItemHolderBase extends RecyclerView.ViewHolder {
        /**
         * Filled on each bind; the portrait tap and the resend use it.
         */
        protected Contact contact;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_content;
        protected TextView tv_title;
        protected ImageView iv_image;
        protected RelativeLayout rv_container;
        protected TextView tv_tip;
        /**
         * Indices used by onBindRichTextItemHolderListener: 0 forwards, 1 copies origin_url, 2
         * deletes.
         */
        public final String[] RICH_TEXT_LONG_LIST_DATA = new String[]{"转发", "复制链接", "删除"};

        public RichTextItemHolderBase(View itemView) {
            super(itemView);
        }
    }



    class PicItemHolderLeft extends PicItemHolderBase {

        /**
         * Incoming picture holder; the loading panel, spinner and retry button are looked up only
         * by the outgoing holder.
         */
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
        // The outgoing approval card shows the signed-in account's contact.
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

        // 0 and 1 show the spinner, and 1 also hides retry; 2 hides both; 3 shows retry only;
        // other values change nothing.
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
        JSONObject object = JSON.parseObject(message.getContent());
        // Same state sync as the incoming card: a "create" entry at state 0 takes the latest state
        // from the stored approve message and is written back.
        if ("create".equals(object.getString("type")) && object.getIntValue("state") == 0) {
            Message message1 = MessageDaoHelper.getInstance().getApproveMsg(object.getString("approveId"), false);
            if (message1 != null) {
                object.put("state", JSON.parseObject(message1.getOrigin_url()).getString("state"));
                message.setContent(object.toJSONString());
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
        // The outgoing title always uses the fixed "my" prefix; uname is used only for the title
        // of the web page opened on tap.
        holder.tv_title.setText("我的" + object.getString("approveTypeName") + "申请");
        holder.actionLayout.setVisibility(View.GONE);
        holder.createLayout.setVisibility(View.GONE);
        holder.applyLayout.setVisibility(View.GONE);
        holder.agreeIv.setVisibility(View.GONE);
        holder.refuseIv.setVisibility(View.GONE);
        holder.loadingIv.setVisibility(View.GONE);
        holder.evokeTv.setVisibility(View.GONE);
        final AnimationDrawable animationDrawable = (AnimationDrawable) holder.loadingIv.getDrawable();
        Contact creator = null;
        if (message.getAddress().contains("_")) {
            creator = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            creator = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        if (object.getIntValue("http") != 1) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            if (object.getIntValue("state") == 0) {//待审批
                // For state 0 the buttons depend on who sent the message: if its address resolves
                // to the signed-in user's own contact, the apply layout (agree and refuse) shows,
                // otherwise the create layout (wait and revoke).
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
        // Same link rule as the incoming card: the viewer's own approvals use "creator", others
        // "receiver", joined with "&" or "?".
        if (AccountManager.getInstance().getAccount().getUserId().equals(object.getString("approveCreateId"))) {
            attachmentUrl = object.getString("creator");
        } else {
            attachmentUrl = object.getString("receiver");

        }
        if (weburl.indexOf("?") > 0) {
            weburl = weburl + "&" + attachmentUrl;
        } else {
            weburl = weburl + "?" + attachmentUrl;
        }

        onBindApproveItemHolderListener(message, holder, uname + "的" + object.getString("approveTypeName"), weburl, object);
    }

    /**
     * Container tap opens contentUrl in RcsWebActivity under the given title when the URL is not
     * empty. The action buttons are wired only when not fromCloud and only while state is 0.
     */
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
        if (!fromCloud) {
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
            // The long-press menu holds a single delete entry at index 0.
            holder.rv_container.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Dialog dlg = DialogFactory.getListDialog((Activity) context, holder.APPROVE_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                            switch (pisition) {
                                case 0:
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

            // Only the outgoing card has a retry button. On confirm the status goes back to 0, is
            // stored, and the JSON content is sent again by resendTextMessage.
            if (holder instanceof ApproveItemHolderRight) {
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

    /**
     * Binds an incoming link card: sender, optional title, body, thumbnail and tip line, then the
     * shared rich-text listeners.
     */
    private void onBindRichTextItemHolderLeft(Message message, RichTextItemHolderLeft holder, int position) {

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
        // An empty title hides the title line instead of showing blank space.
        if (TextUtils.isEmpty(message.getTitle())) {
            holder.tv_title.setVisibility(View.GONE);
        } else {
            holder.tv_title.setVisibility(View.VISIBLE);
            holder.tv_title.setText(message.getTitle());
        }
        // The body shows the duration field when it is set, else origin_url.
        holder.tv_content.setText(TextUtils.isEmpty(message.getDuration()) ? message.getOrigin_url() : message.getDuration());
        // An empty thumb_url falls back to a fixed drawable URI, so the card never shows a bare
        // placeholder.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(message.getThumb_url()) ? "drawable://2130838148" : message.getThumb_url(), holder.iv_image, AVATARGROUPOPTIONS);
        // The tip line shows only when middle_url is set.
        holder.tv_tip.setVisibility(TextUtils.isEmpty(message.getMiddle_url()) ? View.GONE : View.VISIBLE);

        onBindRichTextItemHolderListener(message, holder, message.getOrigin_url(), position);
    }

    private void onBindRichTextItemHolderRight(Message message, RichTextItemHolderRight holder, int position) {
        // The outgoing link card shows the signed-in account's contact.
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

        // 0 and 1 show the spinner, and 1 also hides retry; 2 hides both; 3 shows retry only.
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

        // The "urlRichText" extra is set on every bind. resendTextMessage sends content type 12
        // through getUrlInfoAndSend unless play is 1, and only the plain sendTextMessage path
        // passes this extra on.
        message.setExtra("urlRichText");

        onBindRichTextItemHolderListener(message, holder, message.getOrigin_url(), position);
    }

    /**
     * Tap opens contentUrl after MsgUtils.makeUrl, titled with the message title; an empty URL
     * does nothing.
     */
    private void onBindRichTextItemHolderListener(final Message message, final RichTextItemHolderBase holder, final String contentUrl, final int position) {
        holder.rv_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    if (!TextUtils.isEmpty(contentUrl)) {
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
                            // Cases follow RICH_TEXT_LONG_LIST_DATA: 0 forwards, 1 copies
                            // origin_url with a toast, 2 deletes.
                            switch (pisition) {
                                case 2:
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                                case 1:
                                    MsgUtils.copyMessage(context, message.getOrigin_url());
                                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                                    break;
                                case 0:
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

            // Only the outgoing card has retry; on confirm status goes to 0, is stored, and
            // resendTextMessage sends it again.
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


    /**
     * Binds an incoming picture: sender, date, task tag, bubble size and image via
     * loadBubbleBitmap, cover state, then the picture listeners.
     */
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

        // A null or zero task hides the tag.
        if (message.getTask() == null || message.getTask() == 0) {
            holder.iv_task_tag.setVisibility(View.GONE);
        } else {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
        }

        //加载图片
        loadBubbleBitmap(message, holder.bubbleImageView);

        // 0 covers the bubble, 2 and 3 uncover it; other values leave it as last bound.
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

    class PicItemHolderBase extends RecyclerView.ViewHolder {
        protected TextView tv_tip_name;
        protected RoundImageView riv_portrait;
        protected Contact contact;
        protected BubbleImageView bubbleImageView;
        protected ImageView iv_task_tag;
        protected LinearLayout ll_msg_list_item_pic_to_loading_panel;
        protected TextView tv_date;
        protected ImageView btn_error;
        protected TextView tv_percent;
        protected ProgressBar pb_loading;
        /**
         * Not read by this adapter's binders; the gallery index is computed in
         * PicItemOnClickListener instead.
         */
        protected int currentPicPositionInImgResource;//点击大图时，计算的ImageList的position
        protected String mCurrentRecipient;

        /**
         * Indices used in onBindPicItemHolderListener: 0 creates a task from the message, 1
         * forwards, 2 deletes.
         */
        public final String[] PIC_LONG_LIST_DATA = {"转事儿", "转发", "删除"};


        public PicItemHolderBase(View view) {
            super(view);
        }
    }

    class FileItemHolderLeft extends FileItemHolderBase{
        /**
         * Sender name line, shown only when chat_type is 1.
         */
        private TextView from_name;

        public FileItemHolderLeft(View v) {
            super(v);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_file_from_date);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_file_from_portrait);
            type_img = (ImageView) v.findViewById(R.id.head_iv);
            tv_title = (TextView) v.findViewById(R.id.name_tv);
            tv_size = (TextView) v.findViewById(R.id.size_tv);
            container = (RelativeLayout) v.findViewById(R.id.file_container);
            from_name = (TextView) v.findViewById(R.id.from_name);
        }
    }

    class FileItemHolderRight extends FileItemHolderBase{

        /**
         * Outgoing file holder; it shares head_iv, name_tv, size_tv and file_container ids with
         * the incoming one.
         */
        public FileItemHolderRight(View v) {
            super(v);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_list_item_voice_to_date);
            riv_portrait = (RoundImageView) v.findViewById(R.id.riv_msg_list_item_voice_to_portrait);
            type_img= (ImageView) v.findViewById(R.id.head_iv);
            tv_title= (TextView) v.findViewById(R.id.name_tv);
            tv_size = (TextView) v.findViewById(R.id.size_tv);
            container = (RelativeLayout) v.findViewById(R.id.file_container);
        }
    }

    class FileItemHolderBase extends RecyclerView.ViewHolder {
        protected TextView tv_date;
        protected RoundImageView riv_portrait;
        protected Contact contact;
        protected ImageView type_img;
        protected TextView tv_title;
        protected TextView tv_size;
        protected RelativeLayout container;


        /**
         * A single delete entry; the file long-press deletes on any index.
         */
        protected final String[] TEXT_LONG_LIST_DATA = {"删除"};

        public FileItemHolderBase(View view) {
            super(view);
        }
    }

    private void onBindPicItemHolderRight(final Message message, final PicItemHolderRight holder, int position) {
        // The outgoing picture row shows the signed-in account's contact.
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
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
        }
        loadBubbleBitmap(message, holder.bubbleImageView);
        // 0 and 1 cover the bubble and show the loading panel, and 1 also hides retry; 2 and 3
        // uncover it and hide the panel; 3 shows retry.
        switch (message.getStatus()) {
            case 0:
                holder.bubbleImageView.setLoadingCovered();
                holder.ll_msg_list_item_pic_to_loading_panel.setVisibility(View.VISIBLE);
                break;
            case 1:// 发送中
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
        onBindPicItemHolderListener(message, holder, position);
    }

    /**
     * One PicItemOnClickListener serves the bubble and the retry button and switches on the view
     * id. It captures msgList and the message at this position when the row is bound.
     */
    private void onBindPicItemHolderListener(final Message message, final PicItemHolderBase holder, int position) {
        final PicItemOnClickListener picItemOnClickListener = new PicItemOnClickListener(msgList, position);

        holder.bubbleImageView.setOnClickListener(picItemOnClickListener);

        if (!fromCloud) {
            holder.bubbleImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.PIC_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pisition, long id) {
                            switch (pisition) {
                                case 0:
                                    TaskCreateForMsgActivity.showActivity(context, message);
                                    break;
                                case 1:
                                    SelectContactActivity.startSelectContactActivityByList(context, 102, null, null, null, "" + message.getId(), false);
                                    break;
                                case 2:
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                            }
                        }
                    }).show();
                    return true;
                }
            });
            // Only the outgoing holder has a retry button, so it is wired only for
            // PicItemHolderRight.
            if (holder instanceof PicItemHolderRight)
                holder.btn_error.setOnClickListener(picItemOnClickListener);
        }

    }

    public void loadLocationBubbleBitmap(Message message, BubbleImageView bubbleImageView) {

    }

    /**
     * Sizes the bubble from the picture's real dimensions before loading it, so the row is laid
     * out at the right size. It tries the local file for sent messages, then a size encoded in the
     * URLs, then the local file again.
     */
    public void loadBubbleBitmap(Message message, BubbleImageView bubbleImageView) {
        int w = 0;
        int h = 0;
        int[] width_height = null;
        // content holds the local file path for picture messages; a null content becomes "" so the
        // File can still be built.
        File imageFile = new File(message.getContent() == null ? "" : message.getContent());
        // A sent message whose local file exists and is not empty is measured from the file
        // itself.
        if (message.getSend_recv() == 0 && imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            width_height = BitmapUtil.getImgRectHandle(imageFile.getAbsolutePath());
            w = width_height[0];
            h = width_height[1];
        } else {
            try {
                if (!TextUtils.isEmpty(message.getMiddle_url())) {
                    // Otherwise the size is read from the URL between the last "_" and the last
                    // ".", e.g. ".../p_640x480.jpg" gives "640x480", so w 640 and h 480. Middle,
                    // origin and thumb URLs are tried in that order, and only the first non-empty
                    // one is parsed.
                    String wh = message.getMiddle_url().substring(message.getMiddle_url().lastIndexOf("_") + 1, message.getMiddle_url().lastIndexOf("."));
                    String[] wh_ = wh.split("x");
                    w = Integer.parseInt(wh_[0]);
                    h = Integer.parseInt(wh_[1]);
                } else if (!TextUtils.isEmpty(message.getOrigin_url())) {
                    String wh = message.getOrigin_url().substring(message.getOrigin_url().lastIndexOf("_") + 1, message.getOrigin_url().lastIndexOf("."));
                    String[] wh_ = wh.split("x");
                    w = Integer.parseInt(wh_[0]);
                    h = Integer.parseInt(wh_[1]);
                } else if (!TextUtils.isEmpty(message.getThumb_url())) {
                    String wh = message.getThumb_url().substring(message.getThumb_url().lastIndexOf("_") + 1, message.getThumb_url().lastIndexOf("."));
                    String[] wh_ = wh.split("x");
                    w = Integer.parseInt(wh_[0]);
                    h = Integer.parseInt(wh_[1]);
                }
            } catch (Exception e) {
                MyLogger.getLogger().w("loadBubbleBitmap exception ", e);
                if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                    width_height = BitmapUtil.getImgRectHandle(imageFile.getAbsolutePath());
                    w = width_height[0];
                    h = width_height[1];
                }
            }
        }
        ViewGroup.LayoutParams lp = bubbleImageView.getLayoutParams();
        // layoutImgRectHandle turns the source size into the bubble's on-screen width and height,
        // which are set before the image is requested.
        width_height = BitmapUtil.layoutImgRectHandle(context, w, h, true);
        lp.width = width_height[0];
        lp.height = width_height[1];
        bubbleImageView.setLayoutParams(lp);
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0)
            ImageLoader.getInstance().displayImage("file://" + message.getContent(), bubbleImageView, AVATARGROUPOPTIONS);
        else
            ImageLoader.getInstance().displayImage(TextUtils.isEmpty(message.getThumb_url()) ? "" : message.getThumb_url().trim(), bubbleImageView, AVATARGROUPOPTIONS);
    }


    /**
     * Binds an incoming voice message: unheard dot, sender, date, task padding, bubble width and
     * duration, then the voice listeners.
     */
    private void onBindVoiceItemHolderLeft(final Message message, final VoiceItemHolderLeft holder, int position) {

        // play 1 marks a voice not yet heard; the dot is never shown in the cloud view.
        if (message.getPlay() == 1 && !fromCloud) {
            holder.iv_playing_tip.setVisibility(View.VISIBLE);
        } else {
            holder.iv_playing_tip.setVisibility(View.GONE);
        }


        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        // Voice senders are always looked up by uid, even without "_"; split then returns the
        // whole address as the only element.
        holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick())
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                }
            });
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) holder.tv_tip_name.setText(holder.contact.getName());
        } else {
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) holder.tv_tip_name.setText("未知成员");
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        // An incoming tasked voice gets 5dp right padding for the tag; otherwise both sides are
        // zeroed.
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_duration.setPadding(holder.tv_duration.getPaddingLeft(), holder.tv_duration.getPaddingTop(), ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_duration.setPadding(0, holder.tv_duration.getPaddingTop(), 0, holder.tv_duration.getPaddingBottom());
        }
        // Same width rule as the jimao voice bubble, but the duration comes from the message's
        // duration string, which must be a decimal integer or parseInt throws.
        ViewGroup.LayoutParams lp = holder.tv_content.getLayoutParams();
        int screen_width = ScreenUtil.getScreenWidth(context);
        int max_width = (screen_width / 10) * 6;
        int voice_time = Integer.parseInt(message.getDuration());
        int rl_width = voice_time * 10 + (screen_width / 4);
        if (rl_width < max_width) {
            lp.width = rl_width;
        } else {
            lp.width = max_width;
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.tv_duration.setText(message.getDuration() + "''");
        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 1:// 发送中
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 2:// 发送成功
                holder.pb_loading.setVisibility(View.GONE);
                break;
            case 3:// 发送失败
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
        }
        onBindVoiceItemHolderListener(message, holder, position);
    }

    /**
     * Binds an incoming file card: sender, optional sender name, date, size text, file name and a
     * type icon chosen from its extension.
     */
    private void onBindFileItemHolderLeft(final Message message, final FileItemHolderLeft holder, int position) {
        // The sender is looked up by the uid before the first "_".
        holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        if (chat_type == 1) {
            holder.from_name.setVisibility(View.VISIBLE);
            // An unknown sender shows the fixed unknown-member text.
            holder.from_name.setText(holder.contact == null ? "未知成员" : holder.contact.getName());
        } else {
            holder.from_name.setVisibility(View.GONE);
        }
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick())
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                }
            });
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        holder.tv_size.setText(message.getScale());
        String lastName = "";
        String title = message.getTitle();
        holder.tv_title.setText(title);
        if (title == null) {
            holder.type_img.setImageResource(R.drawable.mail_unknown_icon);
        } else {
            // The extension is upper-cased for lookup: "report.pdf" gives "PDF". A name with no
            // "." or starting with it, such as ".bashrc", gives "" for getDrawableBySuffix; a null
            // title shows the unknown icon.
            if (title.lastIndexOf(".") > 0) {
                lastName = title.substring(title.lastIndexOf(".") + 1).toUpperCase();
            }
            holder.type_img.setImageResource(FileSuffix.getDrawableBySuffix(lastName));
        }
        onBindFileItemHolderListener(message, holder, position);
    }

    private void onBindFileItemHolderRight(final Message message, final FileItemHolderRight holder, int position) {
        // The outgoing file card also takes its contact from the message address, not from the
        // signed-in account.
        holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick())
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                }
            });
        } else {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        holder.tv_size.setText(message.getScale());
        String title = message.getTitle();
        holder.tv_title.setText(title);
        String lastName = "";
        if (title == null) {
            holder.type_img.setImageResource(R.drawable.mail_unknown_icon);
        } else {
            if (title.lastIndexOf(".") > 0) {
                lastName = title.substring(title.lastIndexOf(".") + 1).toUpperCase();
            }
            holder.type_img.setImageResource(FileSuffix.getDrawableBySuffix(lastName));
        }
        onBindFileItemHolderListener(message, holder, position);
    }


    /**
     * Binds an outgoing voice message. Spinner and retry are hidden first, then set from the
     * status below.
     */
    private void onBindVoiceItemHolderRight(final Message message, final VoiceItemHolderRight holder, int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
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
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_duration.setPadding(holder.tv_duration.getPaddingLeft(), holder.tv_duration.getPaddingTop(), ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_duration.setPadding(0, holder.tv_duration.getPaddingTop(), 0, holder.tv_duration.getPaddingBottom());
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_duration.setPadding(ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingTop(), holder.tv_duration.getPaddingRight(), holder.tv_duration.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_duration.setPadding(0, holder.tv_duration.getPaddingTop(), 0, holder.tv_duration.getPaddingBottom());
        }
        ViewGroup.LayoutParams lp = holder.tv_content.getLayoutParams();
        int screen_width = ScreenUtil.getScreenWidth(context);
        int max_width = (screen_width / 10) * 6;
        // duration must be a decimal integer string here as well, and the width follows the same
        // capped formula.
        int voice_time = Integer.parseInt(message.getDuration());
        int rl_width = voice_time * 10 + (screen_width / 4);
        if (rl_width < max_width) {
            lp.width = rl_width;
        } else {
            lp.width = max_width;
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.tv_duration.setText(message.getDuration() + "''");
        // 0 and 1 show the spinner, 2 hides it, and 3 hides it and shows retry.
        switch (message.getStatus()) {
            case 0:
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 1:// 发送中
                holder.pb_loading.setVisibility(View.VISIBLE);
                break;
            case 2:// 发送成功
                holder.pb_loading.setVisibility(View.GONE);
                break;
            case 3:// 发送失败
                holder.pb_loading.setVisibility(View.GONE);
                holder.btn_error.setVisibility(View.VISIBLE);
                break;
        }
        onBindVoiceItemHolderListener(message, holder, position);
    }


    /**
     * Tap opens the file. SkyDisk.fromMessage rebuilds the file record; a local copy under
     * ACCOUNT_SKYDISK opens directly, otherwise preview, image download or file download is chosen
     * by name.
     */
    private void onBindFileItemHolderListener(final Message message, final FileItemHolderBase holder, int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    SkyDisk skyDisk = SkyDisk.fromMessage(message);
                    // A null record or one with 0 bytes shows the empty-file toast instead of
                    // opening anything.
                    if (skyDisk != null && skyDisk.bytes != 0) {
                        File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
                        if (file.exists()) {//如果文件在本地存在，直接打开
                            FileSuffix.OpenFileIntent(file, context);
                        } else {//文件在本地不存在
                            // Order matters: a previewable name goes to preview even if it also
                            // ends in an image extension from fileEndingImage.
                            if (FileSuffix.canPreview(skyDisk.fileName, context)) {
                                SkyDiskPreviewActivity.showActivity(context, skyDisk);
                            } else if (FileSuffix.checkEndsWithInStringArray(skyDisk.fileName, context.getResources().getStringArray(R.array.fileEndingImage))) {
                                SkyDiskDownImageActivity.showActivity(context, skyDisk);
                            } else {//其他文件跳转到文件下载
                                SkyDiskDownFileActivity.showActivity(context, skyDisk);
                            }
                        }
                    } else {
                        Toast.makeText(context, "这是个空文件", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The file long press is attached even in the cloud view, unlike the other kinds.
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                    }
                }).show();
                return true;
            }
        });

    }


    /**
     * Tap handling branches on the bubble's id, so the same listener works for both sides: the
     * incoming id clears the unheard mark and checks for a call, the outgoing id just plays.
     */
    private void onBindVoiceItemHolderListener(final Message message, final VoiceItemHolderBase holder, final int position) {
        holder.tv_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_msg_list_item_voice_from_content:

                        // reload the voice file path from the database when it is missing
                        if (TextUtils.isEmpty(message.getContent())) {
                            // An empty content means the local path is not known yet; the stored
                            // copy found by packet id supplies it when it has one.
                            Message temp = MessageDaoHelper.getInstance().getDataByPacketId(message.getPacket_id());
                            if(temp != null && !TextUtils.isEmpty(temp.getContent())){
                                message.setContent(temp.getContent());
                            }
                        }

                        // An ongoing VoIP call blocks playback with a toast, and nothing else in
                        // this case runs.
                        if (VoIPManager.getInstance().getCallState()) {
                            Toast.makeText(RCSApp.getInstance(), "正在进行通话，请稍后再试", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // In the cloud view the cleared mark is not stored; notifyItemChanged
                        // re-binds the row so the dot disappears.
                        if (message.getPlay() == 1) {
                            message.setPlay(0);
                            if (!fromCloud) {
                                MessageDaoHelper.getInstance().updateData(message);
                            } else {
                                notifyItemChanged(position);
                            }

                        }

                        // true selects the incoming playing animation and icons.
                        checkAndPlayVoice(message, holder, true);
                        break;




                    case R.id.tv_msg_list_item_voice_to_content:

                        if (TextUtils.isEmpty(message.getContent())) {
                            Message temp = MessageDaoHelper.getInstance().getDataByPacketId(message.getPacket_id());
                            if(temp != null && !TextUtils.isEmpty(temp.getContent())){
                                message.setContent(temp.getContent());
                            }
                        }

                        // false selects the outgoing playing animation and icons.
                        checkAndPlayVoice(message, holder, false);
                        break;

                }
            }
        });


        if (!fromCloud) {
            // Cases follow VOICE_LONG_LIST_DATA: 0 creates a task, 1 forwards, 2 deletes.
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    DialogFactory.getListDialog((Activity) context, holder.VOICE_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            switch (position) {
                                case 0: //转事儿
                                    TaskCreateForMsgActivity.showActivity(context, message);
                                    break;
                                case 1: //转发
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


            if (holder instanceof VoiceItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Resend first sets status to 1 and persists it through
                                // updateResendData before any send is attempted; status later
                                // moves to 2 on success or 3 on failure.
                                message.setStatus(1);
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

                                                // On success the row takes the server's packet id
                                                // and guid, and its time is derived from the guid by
                                                // SdkUtils.restoreGuidToTime.
                                                message.setPacket_id(packet.getPacketId());
                                                message.setStatus(2);
                                                message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(packet.getGuid()))));
                                                message.setGuid(packet.getGuid());
                                                MessageDaoHelper.getInstance().updateData(message);
                                            }

                                            @Override
                                            public void onError(CMMessage packet, String error) {
                                                MyLogger.getLogger().d("MessageSender:send voice message fail:" + error);

                                                // A failed send keeps the old packet id unless the
                                                // callback brings a non-empty one.
                                                if (!TextUtils.isEmpty(packet.getPacketId())) {
                                                    message.setPacket_id(packet.getPacketId());
                                                }
                                                message.setStatus(3);
                                                MessageDaoHelper.getInstance().updateData(message);
                                                MessageSender.getInstance().checkErrorNotInGroupAndToast(error);
                                            }
                                        });
                            }
                        });
                        dialog.show();
                    }
                });

            }

        }

    }

    class VoiceItemHolderBase extends RecyclerView.ViewHolder {

        /**
         * Set on each bind; the portrait tap reads it when tapped.
         */
        protected Contact contact;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_content;
        protected ImageView iv_playing;
        protected ImageView iv_playing_tip;
        protected ImageView iv_task_tag;
        protected TextView tv_duration;
        protected TextView tv_tip_name;
        public final String[] VOICE_LONG_LIST_DATA = new String[]{"转事儿", "转发", "删除"};
        /**
         * The playing animations for each side; playVoice swaps them in on start and puts back the
         * static icons on stop.
         */
        protected int fromAnim = R.drawable.msg_from_playing_voice;
        protected int toAnim = R.drawable.msg_to_playing_voice;

        public VoiceItemHolderBase(View itemView) {
            super(itemView);

        }

    }

    /**
     * Empty content means no local file yet: origin_url is downloaded through DownloadManager to
     * the voice output path, the path is put into content in memory, and the voice plays. A failed
     * download does nothing.
     */
    private void checkAndPlayVoice(final Message message, final VoiceItemHolderBase holder, final boolean from) {
        if (TextUtils.isEmpty(message.getContent())) {
            DownloadTask task = new DownloadTask(message.getOrigin_url(), FileUtil.getVoiceOutPutPath(), new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    MyLogger.getLogger().d("MessageAdapter2:download file success:" + responseInfo.result.getAbsolutePath() + "," + Thread.currentThread().getName());
                    message.setContent(responseInfo.result.getAbsolutePath());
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

    /**
     * Hands the path to the shared VoicePlayer. onStart sets the side's AnimationDrawable as the
     * background and starts it; onStop stops any running animation and restores the static icon,
     * whether or not playback completed.
     */
    private void playVoice(final Message message, final VoiceItemHolderBase holder, final boolean from) {
        VoicePlayer.getInstance().playVoice(message.getContent(), false, new VoicePlayer.MediaPlayerCallback() {
            @Override
            public void onStart() {
                holder.iv_playing.setBackgroundResource(from ? holder.fromAnim : holder.toAnim);
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.iv_playing.getBackground();
                animationDrawable.start();
            }

            @Override
            public void onStop(boolean isComplete) {
                Drawable drawable = holder.iv_playing.getBackground();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).stop();
                }
                holder.iv_playing.setBackgroundResource(from ? R.drawable.msg_from_voice_play : R.drawable.msg_to_voice_play);
            }
        });
    }

    class TextItemHolderBase extends RecyclerView.ViewHolder {

        /**
         * Set on each bind; the portrait tap and resendTextMessage use it.
         */
        protected Contact contact;
        /**
         * 0 until a subclass constructor records the layout's real padding.
         */
        protected int default_padding_left = 0;
        protected int default_padding_right = 0;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_content;
        protected ImageView iv_task_tag;    // 任务消息标记图标

        /**
         * Indices used by onBindTextItemListener: 0 creates a task, 1 forwards, 2 copies, 3
         * deletes.
         */
        public final String[] TEXT_LONG_LIST_DATA = new String[]{"转事儿", "转发", "复制", "删除"};
        /**
         * A single entry; the call-record long press deletes on any index.
         */
        public final String[] VOIP_LONG_LIST_DATA = new String[]{"删除"};

        public TextItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows a fixed notice asking to upgrade, in place of the content, along with sender, avatar
     * and date.
     */
    private void onBindUnknowItemHolderLeft(final Message message, final TextItemHolderBase holder, int position) {
        Log.e("dd", "OnBindUnkowItemHolder");

        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        // The real content is never shown for unknown types.
        holder.tv_content.setText("你收到一条消息，当前版本无法支持，请升级至最新版本查看");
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
     * Outgoing unknown rows show the same fixed notice and the signed-in account's contact.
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

    /**
     * Binds an outgoing call record: text, the signed-in account's avatar, call icon, date, task
     * padding and the call listeners.
     */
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

        // Content type 101 selects the video icon; every other call type gets the call-off icon.
        holder.btn_icon.setImageResource(message.getContent_type() == 101 ? (message.getContent().contains(":") ? R.drawable.tel_status_video : R.drawable.tel_status_video) : (message.getContent().contains(":") ? R.drawable.tel_status_white_calloff : R.drawable.tel_status_white_calloff));

        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);

        // Untasked rows restore the recorded padding; tasked rows get 15dp on the left.
        if (message.getTask() == null || message.getTask() == 0) {
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());
        } else {
            holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15.0F), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        }

        onBindVoipItemListener(message, holder);
    }

    /**
     * Long press deletes the record on any menu index; a tap calls the contact back.
     */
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
                // The contact comes from the uid before the first "_". Type 101 starts a
                // one-to-one video call, any other an audio call, to "phone_corpId" of the
                // signed-in corporation.
                Contact contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
                if (contact != null) {
                    String name = contact.getName();
                    if (message.getContent_type() == 101) {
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
                // A non-null title is cleared along with read set to 0 and stored, so this write
                // happens only on the first tap after the title was set.
                if (message.getTitle() != null) {
                    message.setTitle(null);
                    message.setRead(0);
                    MessageDaoHelper.getInstance().updateData(message);
                }
            }
        });
    }

    /**
     * Attaches nothing in the cloud view. Otherwise the long press shows TEXT_LONG_LIST_DATA and
     * outgoing rows get the retry button.
     */
    private void onBindTextItemListener(final Message message, final TextItemHolderBase holder) {
        if (!fromCloud) {
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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

            // Only outgoing text rows, SMS included, get retry. On confirm the status goes back to
            // 0, is stored with updateResendData, and resendTextMessage sends it again.
            if (holder instanceof TextItemHolderRight) {
                holder.btn_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogFactory.getConfirmDialog((Activity) context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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

    /**
     * Binds an incoming call record like incoming text: optional sender name, emoji text, sender
     * avatar, grey call icon, date, task padding and call listeners.
     */
    private void onBindVoipItemHolderLeft(final Message message, final VoipItemHolderLeft holder,
                                          int position) {
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }

        holder.tv_content.setText(EmojiManager.getSmileySpan(
                message.getContent(), holder.tv_content.getTextSize()));
        // Same address rule: the uid before the first "_", else the whole address as a phone
        // number.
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
        holder.btn_icon.setImageResource(message.getContent_type() == 101 ? (message.getContent().contains(":") ? R.drawable.tel_status_video_grey : R.drawable.tel_status_video_grey) :
                (message.getContent().contains(":") ? R.drawable.tel_status_grey_calloff : R.drawable.tel_status_grey_calloff));
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);


        // A tasked record shows the tag with 15dp right padding; otherwise the recorded defaults
        // return.
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            holder.tv_content.setPadding(holder.tv_content.getPaddingLeft(), holder.tv_content.getPaddingTop(), ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());

        }

        onBindVoipItemListener(message, holder);
    }

    /**
     * Binds an outgoing text or SMS. Spinner and retry are hidden first so the status switch only
     * turns on what applies.
     */
    private void onBindTextItemHolderRight(final Message message, final TextItemHolderRight holder,
                                           int position) {
        holder.pb_loading.setVisibility(View.GONE);
        holder.btn_error.setVisibility(View.GONE);
        holder.tv_content.setText(EmojiManager.getSmileySpan(
                message.getContent(), holder.tv_content.getTextSize()));
        // The outgoing text row shows the signed-in account's contact, with a tap that opens its
        // details.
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


        // A tasked row gets 15dp left padding for the tag; untasked rows restore the padding
        // recorded at construction.
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);

            holder.tv_content.setPadding(ThemeUtil.dpToPx(context, 15), holder.tv_content.getPaddingTop(), holder.tv_content.getPaddingRight(), holder.tv_content.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_content.setPadding(holder.default_padding_left, holder.tv_content.getPaddingTop(), holder.default_padding_right, holder.tv_content.getPaddingBottom());

        }
        // Status 1 shows the spinner, 2 hides it, and 3 hides it and shows retry; 0 keeps both
        // hidden.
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
        // Only the SMS holder has tv_tip, so the hint is set only when the holder is that
        // subclass.
        if (holder instanceof SMSTypeTextItemHolderRight) {
            TextView tv_tip = ((SMSTypeTextItemHolderRight) holder).tv_tip;
            tv_tip.setText(message.getContent_type() == 17 ? "短信发送" : "短信发送");
        }//如果是短信样式,则添加相应提示
        onBindTextItemListener(message, holder);
    }

    /**
     * Binds an incoming text: optional sender name, mention background, emoji text, sender avatar,
     * date, link colours, task padding, then the text listeners.
     */
    private void onBindTextItemHolderLeft(final Message message, final TextItemHolderLeft holder,
                                          int position) {
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        // The highlighted background is used when the message's at-contacts string contains this
        // user's id or the at-all flag; otherwise the plain background is set, so a recycled row
        // loses the highlight.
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
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        LinkMovementClickMethod.getInstance().updateLinkColor(holder.tv_content);

        // A tasked incoming text gets 15dp right padding for the tag; otherwise the recorded
        // defaults return.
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

    //出错重新发送
    private void resendTextMessage(final Contact contact, final Message message) {
        // Three paths. chat_type 2 resends through sendGroupTeamMessage with the given contact's
        // uid and phone. Content type 12 whose play is not 1, null included, goes to
        // getUrlInfoAndSend with origin_url. Everything else resends content, extra and
        // at-contacts through sendTextMessage.
        if (chat_type == 2) {
            // Marks the message as sending (status 1) and stores it through updateResendData before
            // the send is started, so a failure reported at once keeps its status 3. The callbacks
            // below later move it to 2 on success or 3 on failure.
            message.setStatus(1);
            MessageDaoHelper.getInstance().updateResendData(message);
            MessageSender.getInstance().sendGroupTeamMessage(message, contact.getUid(), contact.getPhone(), new CMChatListener.CMCallBack() {
                @Override
                public void onSuccess(CMMessage message1) {

                    // Success takes the server's packet id and guid and derives the time from the
                    // guid.
                    message.setPacket_id(message1.getPacketId());
                    message.setStatus(2);
                    message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(message1
                            .getGuid()))));
                    message.setGuid(message1.getGuid());
                    MessageDaoHelper.getInstance().updateData(message);
                }

                @Override
                public void onError(CMMessage cmMessage, String s) {

                    // A failed send keeps the old packet id unless the callback brings a non-empty
                    // one.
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

        } else if (message.getContent_type() == 12 && !Integer.valueOf(1).equals(message.getPlay())) {
            // This path neither sets status 1 nor stores anything here; getUrlInfoAndSend receives
            // the message itself.
            MessageSender.getInstance().getUrlInfoAndSend(chat_type, mCurrentRecipient, message.getOrigin_url(), message);

        } else {

            message.setStatus(1);
            MessageDaoHelper.getInstance().updateResendData(message);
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
                            // This failure path also stores the callback's packet id and guid and
                            // stamps the current time, while the group path keeps the old time.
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

        }
    }

    /**
     * The view type encodes both the content type and the direction. An outgoing message
     * (send_recv 0) gets a positive code and an incoming one gets the negated code, e.g. content
     * type 1 gives 1 when sent and -1 when received. Content types -4, 4 and 8 return one code
     * whatever the direction. Content type 111 uses the pair 111 and 110 instead of a sign, and so
     * does any other content type.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = msgList.get(position);
        // send_recv is unboxed here; 0 means sent and any other value is treated as received.
        int send_recv = message.getSend_recv();//相对于自己。0：发；1：收

        // 根据消息发送方向,返回不同的消息view type
        switch (message.getContent_type()) {
            // -4 is the scheduled outgoing text (19), which has no incoming twin.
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
            // Content types 16 and 17 share the SMS pair.
            case 16:
            case 17:
                return send_recv == 0 ? 17 : -17;
            // 100 and 101 share the call pair; the binders tell them apart by content type when
            // choosing icons and call kind.
            case 100:
            case 101:
                return send_recv == 0 ? 15 : -15;
            case 111:
                return send_recv == 0 ? 111 : 110;
            // Any other content type falls back to the unknown pair, which shows the upgrade
            // notice.
            default:
                return send_recv == 0 ? ITEM_TYPE_UNKONW_RIGHT : ITEM_TYPE_UNKONW_LEFT;
        }
    }


    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it grows as soon as addAll changes the list.
        return msgList.size();
    }

    /**
     * 重新发送图片消息
     */
    private void resendPicMessage(final Message message) {
        // Any exception while starting a send, e.g. a scale that is not a float, lands in the
        // catch, which marks the message failed (3) and stores it.
        try {

            // Group chats resend with the signed-in account's own uid and phone.
            if (chat_type == 2) {
                final Contact contact = AccountManager.getInstance().getAccount().getContact();
                message.setStatus(1);
                MessageDaoHelper.getInstance().updateData(message);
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

            } else {
                // Status 1 is written before either send call is started, so a failure reported
                // at once keeps its status 3.
                message.setStatus(1);
                MessageDaoHelper.getInstance().updateData(message);
                // With origin, middle and thumb URLs all present the picture is already on the
                // server, so it is forwarded by URL; otherwise the local file in content is
                // uploaded again.
                if (!TextUtils.isEmpty(message.getOrigin_url()) && !TextUtils.isEmpty(message.getMiddle_url()) && !TextUtils.isEmpty(message.getThumb_url())) {

                    ImageMessageBody imageMessageBody = new ImageMessageBody("fixFileName", message.getOrigin_url(), message.getMiddle_url(), message.getMiddle_url(), message.getThumb_url());
                    // Width is fixed at 1000 and height derived from the stored scale, e.g. scale
                    // "0.75" gives 1000 by 750.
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


                            // The server's URLs are copied back; middle takes the large URI when
                            // there is one, else the middle URI.
                            ImageMessageBody imageMessageBody1 = (ImageMessageBody) message1.getMessageBody();
                            message.setOrigin_url(imageMessageBody1.getOriginalUri());
                            message.setThumb_url(imageMessageBody1.getSmallUri());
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
            }


        } catch (Exception e) {
            // Stores the failed state so the row shows retry again.
            MyLogger.getLogger().e("MessageSender resendPicMessage Error:" + e.toString(), e);
            message.setStatus(3);
            MessageDaoHelper.getInstance().updateData(message);
        }
    }

    class UnknowItemHolderLeft extends TextItemHolderBase {

        /**
         * Incoming unknown holder with the incoming text ids; extending TextItemHolderBase rather
         * than TextItemHolderLeft keeps it on the unknown binder.
         */
        public UnknowItemHolderLeft(View itemView) {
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

    // 定时消息， 在普通消息之上添加一个 tv_timing
    class TimingTextItemHolderRight extends TextItemHolderBase {
        /**
         * Shorter menu for scheduled texts: 0 copies, 1 deletes.
         */
        public final String[] TEXT_LIST_DATA = new String[]{"复制", "删除"};
        /**
         * Shows the planned send time when the guid differs from the message time.
         */
        protected TextView tv_timing;

        /**
         * Uses the outgoing text ids plus tv_timing, and records the layout padding like the other
         * text holders.
         */
        public TimingTextItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_to_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_text_to);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_text_to_retry);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_to_tag_task);
            tv_timing = (TextView) itemView.findViewById(R.id.tv_timing);
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
    }

    class VoipItemHolderRight extends TextItemHolderBase {
        /**
         * Call-type icon, set on every bind from the content type.
         */
        protected ImageView btn_icon;

        /**
         * Outgoing call records reuse the outgoing text ids, plus the icon.
         */
        public VoipItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_to_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_text_to);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_text_to_retry);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_text_to_tag_task);
            btn_icon = (ImageView) itemView.findViewById(R.id.icon);
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();

        }
    }

    class VoiceItemHolderLeft extends VoiceItemHolderBase {

        /**
         * Incoming voice holder; it also looks up the unheard dot and the sender name line, which
         * the outgoing one does not.
         */
        public VoiceItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_voice_from_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_from_date);
            tv_duration = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_from_durations);
            iv_playing = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_voice_from_playing);
            iv_playing_tip = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_voice_from_playing_tip);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_voice_from_tag_task);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_from_tip_name);

        }

    }

    class VoiceItemHolderRight extends VoiceItemHolderBase {

        /**
         * Outgoing voice holder with spinner and retry; it has no unheard dot or sender name line.
         */
        public VoiceItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_voice_to_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_to_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_voice_to);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_voice_to_retry);
            tv_duration = (TextView) itemView.findViewById(R.id.tv_msg_list_item_voice_to_durations);
            iv_playing = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_voice_to_playing);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_voice_to_tag_task);
        }

    }

    class LocationItemHolderRight extends LocationItemHolderBase {

        /**
         * Only the outgoing location holder finds the loading panel, spinner, percent text and
         * retry button.
         */
        public LocationItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_location_to_portrait);
            bubbleImageView = (BubbleImageView) itemView.findViewById(R.id.biv_msg_list_item_location_to_pic);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_to_date);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_location_to_loading);
            tv_percent = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_to_loading_persent);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_to_location_error);
            ll_msg_list_item_pic_to_loading_panel = (LinearLayout) itemView.findViewById(R.id.ll_msg_list_item_location_to_loading_panel);
            tv_address = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_to_address);
        }

    }

    class ApproveItemHolderLeft extends ApproveItemHolderBase {
        /**
         * Incoming approval holder. It has no retry or spinner; the listener method uses btn_error
         * only for the outgoing holder.
         */
        public ApproveItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_approve_from_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_date);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_url_from_tip_name);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_content);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_approve_from_container);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_from_action_layout);
            applyLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_from_apply_layout);
            applyRefuseTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_apply_refuse);
            applyAgreeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_apply_agree);
            createLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_from_create_layout);
            createWaitTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_create_wait);
            createEvokeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_create_evoke);
            evokeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_evoke);
            agreeIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_agree_iv);
            refuseIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_disagree_iv);
            loadingIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_loading);
        }
    }

    class ApproveItemHolderRight extends ApproveItemHolderBase {
        /**
         * Outgoing approval holder; it has no sender name line, and it adds retry and spinner.
         */
        public ApproveItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_approve_to_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_date);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_to_approve_error);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_content);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_approve_to_container);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_approve_to);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_to_action_layout);
            applyLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_to_apply_layout);
            applyRefuseTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_apply_refuse);
            applyAgreeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_apply_agree);
            createLayout = (LinearLayout) itemView.findViewById(R.id.tv_msg_list_item_approve_to_create_layout);
            createWaitTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_create_wait);
            createEvokeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_create_evoke);
            evokeTv = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_evoke);
            agreeIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_agree_iv);
            refuseIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_disagree_iv);
            loadingIv = (ImageView) itemView.findViewById(R.id.tv_msg_list_item_approve_to_loading);
        }
    }

    class RichTextItemHolderLeft extends RichTextItemHolderBase {
        /**
         * Incoming link card; its name line shares the url_from_tip_name id with the mail and
         * approval layouts.
         */
        public RichTextItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_rich_text_from_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_date);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_url_from_tip_name);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_content);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_rich_text_from_image);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_rich_text_from_container);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    class RichTextItemHolderRight extends RichTextItemHolderBase {

        /**
         * Outgoing link card with retry and spinner and no sender name line.
         */
        public RichTextItemHolderRight(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_rich_text_to_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_to_date);
            btn_error = (ImageView) itemView.findViewById(R.id.btn_msg_list_item_to_rich_text_error);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_to_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_to_content);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_rich_text_to_image);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_rich_text_to_container);
            pb_loading = (ProgressBar) itemView.findViewById(R.id.pb_msg_list_item_rich_text_to);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    class JiMaoItemHolderBase extends RecyclerView.ViewHolder{
        /**
         * One jimao row holds both a text layout and a voice layout; the binder shows exactly one
         * of them after decoding the message.
         */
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

        /**
         * Single delete entry, used by the jimao long press.
         */
        protected final String[] TEXT_LONG_LIST_DATA = new String[]{
                "删除"
        };

        public JiMaoItemHolderBase(View v) {
            super(v);
        }

        /**
         * Plays through the shared VoicePlayer. send_recv 1 uses the incoming animation and icon,
         * any other value the outgoing second-style ones, and onStop stops any running animation
         * before restoring the icon.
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
                    AnimationDrawable drawable = (AnimationDrawable) iv_playing.getBackground();
                    drawable.start();
                }

                @Override
                public void onStop(boolean isCompletePlay) {
                    Drawable drawable = iv_playing.getBackground();
                    if (drawable instanceof AnimationDrawable){
                        ((AnimationDrawable) drawable).stop();
                    }
                    iv_playing.setBackgroundResource(
                            message.getSend_recv() == 1 ? R.drawable.msg_from_voice_play
                                : R.drawable.msg_to_voice2_play
                    );

                }
            });
        }
    }

    class JiMaoItemHolderRight extends JiMaoItemHolderBase{
        /**
         * Voice-layout spinner and retry, separate from the text layout's pb_loading and
         * btn_error, since the two layouts are alternatives.
         */
        protected ProgressBar pb_loading_voice;
        protected ImageView btn_error_voice;
        /**
         * Looks up both layouts' views, including both read-status labels, so either form can be
         * shown on a reused holder.
         */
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

    class JiMaoItemHolderLeft extends JiMaoItemHolderBase{
        /**
         * Incoming jimao holder: no spinner, retry or read labels are looked up, and
         * iv_playing_tip marks a voice not yet heard.
         */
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

    class MailItemHolderRight extends MailItemHolderBase{
        /**
         * Sending indicator, animated while status is 1.
         */
        ImageView iv_loading;
        /**
         * Covers the mail while it is sending or has failed.
         */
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

    class ImageTextItemHolder extends RecyclerView.ViewHolder{
        /**
         * Each holder owns its own formatter, used on the UI thread when binding.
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

    class PicItemHolderRight extends PicItemHolderBase{
        public PicItemHolderRight(View v) {
            // Outgoing picture holder; it adds the loading panel, spinner, percent text and retry.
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

    class AudioItemHolderLeft extends RecyclerView.ViewHolder{
        /**
         * Looks up no views; onBindViewHolder has no branch for audio holders.
         */
        public AudioItemHolderLeft(View v) {
            super(v);
        }
    }

    class AudioItemHolderRight extends RecyclerView.ViewHolder{
        /**
         * Outgoing twin of the audio holder, likewise never bound.
         */
        public AudioItemHolderRight(View v) {
            super(v);
        }
    }

    class PicItemOnClickListener implements View.OnClickListener{
        private Message message;
        private List<Message> messageList;

        /**
         * The message is read from the list when the listener is built at bind time, so later
         * shifts in the list do not change which message it acts on.
         */
        public PicItemOnClickListener(List<Message> messageList, int position) {
            message = messageList.get(position);
            this.messageList = messageList;
        }

        @Override
        public void onClick(View v) {
            // Retry asks for confirmation, sets status 0, stores it and calls resendPicMessage;
            // either bubble id opens the gallery.
            switch(v.getId()){
                case R.id.btn_msg_list_item_to_pic_error:
                    Dialog dialog = DialogFactory.getConfirmDialog((Activity)context, "重发该消息?", "取消", "确认", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.setStatus(0);
                            MessageDaoHelper.getInstance().updateResendData(message);
                            resendPicMessage(message);
                        }
                    });
                    dialog.show();
                    break;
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

            for (Message messages : messageList) {
                if (messages.getContent_type() == 1) {
                    if(TextUtils.isEmpty(messages.getContent())){
                        // An empty content is refreshed from the stored copy found by packet id,
                        // as long as that copy is also a picture.
                        Message newMessage = MessageDaoHelper.getInstance().getDataByPacketId(messages.getPacket_id());//content 为空时从数据库取最新的消息
                        if(newMessage!=null&&!TextUtils.isEmpty(newMessage.getContent()) && newMessage.getContent_type() == 1){
                            messages.setContent(newMessage.getContent());
                            urls.add("file://" + messages.getContent());
                            bigUrls.add("");
                        }else{
                            // A picture with no local path is shown from its thumbnail, with the
                            // middle URL as the large version.
                            hasLoadBigImg = true;
                            urls.add(messages.getThumb_url());
                            bigUrls.add(messages.getMiddle_url());
                        }
                    }else{
                        urls.add("file://" + messages.getContent());
                        bigUrls.add("");
                    }
                    // currentPosition is the tapped message's index among pictures only, taken
                    // right after its URL was added.
                    if (messages.getPacket_id().equals(packetId)) {
                        currentPosition = urls.size() - 1;
                    }
                }
            }

            // Large URLs are passed only when at least one picture needed a remote load; an
            // all-local gallery gets null.
            ArrayList<String> bigUrlTmp = hasLoadBigImg?bigUrls:null;
            ImageShowActivity.showActivity(context, urls, bigUrlTmp, currentPosition);
        }
    }

}
