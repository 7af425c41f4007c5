package com.evrerel.ercs.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.message.view.BubbleImageView;

/**
 * Adapter for the chat message list. Each message kind has a Left holder (incoming, "from" layout
 * ids) and a Right holder (outgoing, "to" layout ids). Holders only look up their views in the
 * constructor, so a view a holder never assigns stays null for that holder's whole life.
 */
public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback for the approve or refuse buttons of approve messages. The action string is passed
     * through as given, and the receiver decides what each value means.
     */
    public interface OnApproveActionListener {
        public void approveAction(Message message, String action);
    }

    /**
     * Base for all text-like holders. Subclasses fill in the fields their layout has. pb_loading
     * and btn_error are set only by the Right holders, and tv_tip_name only by the Left and
     * Timing-free left holders, so shared binding code has to null-check or branch on direction.
     */
    class TextItemHolderBase extends RecyclerView.ViewHolder {

        /**
         * The contact field is not set in any constructor. It is null until binding assigns it.
         */
        protected Contact contact;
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
         * Long-press menu labels, in display order. Each holder instance allocates its own arrays.
         * Because they are final only by reference, writing into an element changes the menu for
         * that holder alone.
         */
        public final String[] TEXT_LONG_LIST_DATA = new String[]{"转事儿", "转发", "复制", "删除"};
        public final String[] VOIP_LONG_LIST_DATA = new String[]{"删除"};

        public TextItemHolderBase(View itemView) {
            super(itemView);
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
            // The padding is read right after the views are looked up, so it holds the layout's
            // own values before any binding changes it. Binding code can then put these values
            // back when a recycled holder is reused. This must come after tv_content is assigned,
            // or the call throws a NullPointerException.
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
        }
    }

    /**
     * It looks up the same ids as TextItemHolderLeft, so it has the same null fields: pb_loading
     * and btn_error. Only the holder type differs, which lets binding treat unknown messages
     * separately.
     */
    class UnknowItemHolderLeft extends TextItemHolderBase {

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

    /**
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

    // 短信类型消息， 在普通发送消息之上添加一个 tv_tip
    class SMSTypeTextItemHolderRight extends TextItemHolderRight {
        protected TextView tv_tip;

        public SMSTypeTextItemHolderRight(View itemView) {
            super(itemView);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    // 定时消息， 在普通消息之上添加一个 tv_timing
    class TimingTextItemHolderRight extends TextItemHolderBase {
        public final String[] TEXT_LIST_DATA = new String[]{"复制", "删除"};
        protected TextView tv_timing;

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

    /**
     * Incoming voip holder. It reuses the text "from" ids, so its layout must keep them. btn_icon
     * is the extra view, and the menu for it is VOIP_LONG_LIST_DATA, which holds only delete.
     */
    class VoipItemHolderLeft extends TextItemHolderBase {
        protected ImageView btn_icon;

        public VoipItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_text_from_portrait);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_content);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_date);
            // The task tag here is looked up under plus_new_iv, not the text layout's tag_task id.
            // The voip layout must therefore provide that id, or iv_task_tag stays null.
            iv_task_tag = (ImageView) itemView.findViewById(R.id.plus_new_iv);
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_text_from_tip_name);
            default_padding_left = tv_content.getPaddingLeft();
            default_padding_right = tv_content.getPaddingRight();
            btn_icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    class VoipItemHolderRight extends TextItemHolderBase {
        protected ImageView btn_icon;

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


    /**
     * These holders look up no views and keep only itemView. Any binding of video content has to
     * go through itemView directly.
     */
    class VideoItemHolderLeft extends RecyclerView.ViewHolder {

        public VideoItemHolderLeft(View itemView) {
            super(itemView);

        }
    }

    class VideoItemHolderRight extends RecyclerView.ViewHolder {

        public VideoItemHolderRight(View itemView) {
            super(itemView);

        }
    }

    class VoiceItemHolderBase extends RecyclerView.ViewHolder {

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
         * These are drawable resource ids for the playing animation, one per direction. They are
         * ints, not drawables, and must be resolved against a Context when used.
         */
        protected int fromAnim = R.drawable.msg_from_playing_voice;
        protected int toAnim = R.drawable.msg_to_playing_voice;

        public VoiceItemHolderBase(View itemView) {
            super(itemView);

        }

    }

    /**
     * Incoming voice holder. It never sets pb_loading or btn_error, so both stay null.
     */
    class VoiceItemHolderLeft extends VoiceItemHolderBase {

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

    /**
     * Outgoing voice holder. It never sets iv_playing_tip or tv_tip_name, so both stay null.
     * Binding must not touch them for this holder.
     */
    class VoiceItemHolderRight extends VoiceItemHolderBase {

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

    class LocationItemHolderBase extends RecyclerView.ViewHolder {

        protected Contact contact;

        protected RoundImageView riv_portrait;
        protected TextView tv_date;
        protected TextView tv_tip_name;
        protected ImageView btn_error;
        protected ProgressBar pb_loading;
        protected TextView tv_percent;
        protected BubbleImageView bubbleImageView;
        /**
         * Nothing here assigns currentPicPositionInImgResource or mCurrentRecipient. They start at
         * 0 and null until binding sets them.
         */
        protected int currentPicPositionInImgResource;
        protected String mCurrentRecipient;
        protected LinearLayout ll_msg_list_item_pic_to_loading_panel;
        protected TextView tv_address;
        public final String[] LOCATION_LONG_LIST_DATA = new String[]{"转发", "删除"};

        public LocationItemHolderBase(View itemView) {
            super(itemView);

        }

    }

    /**
     * Incoming location holder. It has no loading views: pb_loading, tv_percent, btn_error and
     * ll_msg_list_item_pic_to_loading_panel all stay null.
     */
    class LocationItemHolderLeft extends LocationItemHolderBase {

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
     * Outgoing location holder. Only this side sets the upload progress views, tv_percent and the
     * loading panel.
     */
    class LocationItemHolderRight extends LocationItemHolderBase {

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

    /**
     * Approval holders show either the apply layout (agree and refuse buttons) or the create
     * layout (wait and remind). The result icons agreeIv, refuseIv and loadingIv are meant to be
     * toggled by binding.
     */
    class ApproveItemHolderBase extends RecyclerView.ViewHolder {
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

        public final String[] APPROVE_LONG_LIST_DATA = new String[]{"删除"};

        public ApproveItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    /**
     * Incoming approve holder. It never sets btn_error or pb_loading.
     */
    class ApproveItemHolderLeft extends ApproveItemHolderBase {
        public ApproveItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_approve_from_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_approve_from_date);
            // The tip name is looked up under the url "from" id, not an approve id. The approve
            // layout must contain that id, or tv_tip_name is null.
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

    /**
     * Outgoing approve holder. It never sets tv_tip_name, so that field stays null.
     */
    class ApproveItemHolderRight extends ApproveItemHolderBase {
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

    class RichTextItemHolderBase extends RecyclerView.ViewHolder {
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
         * The "复制链接" entry makes this menu differ from the text menu. Handlers must index by this
         * array, not by TEXT_LONG_LIST_DATA.
         */
        public final String[] RICH_TEXT_LONG_LIST_DATA = new String[]{"转发", "复制链接", "删除"};

        public RichTextItemHolderBase(View itemView) {
            super(itemView);
        }
    }

    /**
     * Incoming rich text holder. It never sets btn_error or pb_loading.
     */
    class RichTextItemHolderLeft extends RichTextItemHolderBase {
        public RichTextItemHolderLeft(View itemView) {
            super(itemView);
            riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_rich_text_from_portrait);
            tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_date);
            // As in the approve holder, the tip name here uses the url "from" id. The rich text
            // layout must contain it.
            tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_url_from_tip_name);
            tv_title = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_msg_list_item_rich_text_from_content);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_msg_list_item_rich_text_from_image);
            rv_container = (RelativeLayout) itemView.findViewById(R.id.rl_msg_list_item_rich_text_from_container);
            tv_tip = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    /**
     * Outgoing rich text holder. It never sets tv_tip_name.
     */
    class RichTextItemHolderRight extends RichTextItemHolderBase {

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
}
