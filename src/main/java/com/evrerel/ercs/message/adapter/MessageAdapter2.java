package com.evrerel.ercs.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.message.activity.TeamDetailActivty;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.util.List;

public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

/****************************************************************************
 **************************** VideoView Holder *****************************
 ****************************************************************************/
    class VideoItemHolderRight extends RecyclerView.ViewHolder {

        public VideoItemHolderRight(View itemView) {
            super(itemView);
        }
    }

    class VideoItemHolderLeft extends RecyclerView.ViewHolder {

        public VideoItemHolderLeft(View itemView) {
            super(itemView);
        }
    }

/****************************************************************************
***************************** VOip ViewHolder *******************************
****************************************************************************/
    class VoipItemHolderLeft extends TextItemHolderBase{
        protected ImageView    btn_icon;

        public VoipItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            iv_task_tag = (ImageView) itemView.findViewById(R.id.plus_new_iv);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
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
    class SMSTypeTextItemHolderRight extends TextItemHolderRight {
        protected TextView tv_tip;

        public SMSTypeTextItemHolderRight(View itemView) {
            super(itemView);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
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
            // The default padding is read here, after tv_content has been found. It must stay
            // after that lookup or it would read a null view.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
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

    /**
     * This holder uses the outgoing text layout and its views, but its class sits outside the
     * TextItemHolderRight hierarchy. That keeps it off the text binding path in onBindViewHolder.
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
     * Incoming ("left") types are the negatives of the matching outgoing ("right") types. For
     * example, picture is -1 and 1, and text is -13 and 13. Notify, text-and-picture and timing
     * have only one value each. The two unknown types, 110 and 111, do not follow the sign rule.
     * Every value must be unique, because onCreateViewHolder switches on it.
     */
    public static final int ITEM_TYPE_PIC_LEFT = -1;
    public static final int ITEM_TYPE_PIC_RIGHT = 1;

    public static final int ITEM_TYPE_VOICE_LEFT = -2;
    public static final int ITEM_TYPE_VOICE_RIGHT = 2;

    public static final int ITEM_TYPE_VIDEO_LEFT = -3;
    public static final int ITEM_TYPE_VIDEO_RIGHT = 3;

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

    public static final int ITEM_TYPE_TIMING_RIGHT = 19;

    public static final int ITEM_TYPE_UNKONW_LEFT = 110;
    public static final int ITEM_TYPE_UNKONW_RIGHT = 111;


    private Context context;
    private List<Message> msgList;
    private int chat_type;
    private String mCurrentRecipient;
    /**
     * Loading, an empty URI and a failure all show the same colour placeholder, so the avatar
     * never flashes a blank area. RGB_565 uses two bytes per pixel and has no alpha channel.
     * IN_SAMPLE_INT decodes at a power-of-two subsample to save memory. Images are cached both in
     * memory and on disk.
     */
    private DisplayImageOptions AVATARGROUPOPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.cor5).showImageForEmptyUri(R.color.cor5)
            .showImageOnFail(R.color.cor5).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true).cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    private boolean fromCloud = false;


    private MessageAdapter2.OnMessageItemClickListener mOnMessageItemClickListener;
    private MessageAdapter2.OnApproveActionListener mOnApproveActionListener;

    /**
     * setHasStableIds may only be called before an observer is registered, which is why it is
     * called in the constructor. The message list is kept by reference, not copied.
     */
    public MessageAdapter2(Context context, List<Message> msgList,  int chat_type, String mCurrentRecipient) {
        this.msgList = msgList;
        this.context = context;
        this.chat_type = chat_type;
        this.mCurrentRecipient = mCurrentRecipient;
        setHasStableIds(true);
    }

    /**
     * This is the same as the other constructor, but it also sets fromCloud, which otherwise stays
     * false.
     */
    public MessageAdapter2(Context context, List<Message> msgList,  int chat_type, String mCurrentRecipient,boolean fromCloud) {
        this.msgList = msgList;
        this.context = context;
        this.chat_type = chat_type;
        this.mCurrentRecipient = mCurrentRecipient;
        this.fromCloud = fromCloud;
        setHasStableIds(true);
    }

    public void setOnMessageItemClickListener(MessageAdapter2.OnMessageItemClickListener onMessageItemClickListener) {
        this.mOnMessageItemClickListener = onMessageItemClickListener;
    }

    public void setOnApproveActionListener(MessageAdapter2.OnApproveActionListener onApproveActionListener) {
        this.mOnApproveActionListener = onApproveActionListener;
    }

    /**
     * Stable ids let RecyclerView keep item animations and view state across notifyDataSetChanged.
     * A message with a stored id uses that id. When the position is out of range, the list is null
     * or the id is null, the id is -position instead. For example, position 3 with no id gives -3.
     * Position 0 gives 0 in that case.
     */
    @Override
    public long getItemId(int position) {
        //位置越界或消息id为空时,用-position作为id
        return position < 0 || msgList == null || msgList.size() <= position ? -position : msgList.get(position).getId() == null ? -position : msgList.get(position).getId();
    }

    /**
     * The given list replaces the current one by reference, and the whole list is redrawn.
     * Positions and animations are not preserved, apart from what the stable ids give.
     */
    public void refreshAdapterWithNewDatas(List<Message> msgList) {
        this.msgList = msgList;
        notifyDataSetChanged();
    }

    /**
     * Inserts a page of messages and notifies only the inserted range, so existing rows are not
     * rebound. The list must hold at least one element, because the first element is read for the
     * log line before anything else. The notified positions come from the caller. When appending,
     * begin should be the old size and range should be message.size(). When prepending, range
     * should be message.size(). If they differ, RecyclerView's positions drift from msgList.
     */
    public List<Message> addAll(List<Message> message,int begin,int range,boolean direction){
        MyLogger.getLogger().e("dd add Message:" + message.get(0).getPacket_id());
        // true appends at the end. false prepends at index 0, so every existing row shifts down by
        // range.
        if(direction){
            msgList.addAll(message);
            notifyItemRangeInserted(begin,range);
        }else {
            msgList.addAll(0,message);
            notifyItemRangeInserted(0,range);
        }
        // This returns the same list object the adapter holds. Changes the caller makes to it
        // change the adapter's data without any notification.
        return msgList;
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView = null;
        switch (viewType) {
            case ITEM_TYPE_SMS_TEXT_RIGHT:
                itemView = LayoutInflater.from(context).inflate(R.layout.msg_list_item_to_sms, parent, false);
                holder = new SMSTypeTextItemHolderRight(itemView);
                break;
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The message is read by position from msgList. The list must still hold that position
        // when binding happens.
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

    /**
     * This holder is for centred system notices. It has no side, portrait or resend state, only a
     * date and the text.
     */
    class NotifyItemHolderBase extends RecyclerView.ViewHolder {
        private TextView tv_date;
        private TextView tv_content;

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

        void onTextItemResend(View v, Message message);

        void onJiMaoItemResend(View v, Message message);

        void onPicItemResend(View v, Message message);

        void onVoiceItemResend(View v, Message message);
    }

    /**
     * The body string is sent back together with the message it acts on.
     */
    public interface OnApproveActionListener {
        void approveAction(Message message, String body);
    }

    /**
     * The full list and the position are passed so the date view can be set relative to this row's
     * place in the list.
     */
    private void onBindNotifyItemHolderBase(Message message, NotifyItemHolderBase holder, int position) {
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        holder.tv_content.setText(message.getContent());
    }

    /**
     * The click listener is set again on every bind, so a recycled view always opens the message
     * it currently shows and not the one it showed before.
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
                // The detail screen opens only when ViewUtil.canClick() returns true.
                if (ViewUtil.canClick()) {
                    TeamDetailActivty.startTeamDetailActivity(context, message);
                }
            }
        });

    }

}
