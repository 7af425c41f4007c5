package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.evrerel.ercs.R;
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
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownFileActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownImageActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskPreviewActivity;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.evrerel.ercs.task.activity.TaskCreateForMsgActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class MessageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Message> msgList;
    private int chat_type;
    private Context context;
    private boolean fromCloud = false;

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
         * Set when a large image is opened; not assigned in this class body.
         */
        protected int currentPicPositionInImgResource;//点击大图时，计算的ImageList的position
        protected String mCurrentRecipient;


        public final String[] PIC_LONG_LIST_DATA = {"转事儿", "转发", "删除"};


        public PicItemHolderBase(View view) {
            super(view);
        }
    }

    class FileItemHolderLeft extends FileItemHolderBase {
        private TextView from_name;

        public FileItemHolderLeft(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_msg_list_item_file_from_date);
            riv_portrait = (RoundImageView) view.findViewById(R.id.riv_msg_list_item_file_from_portrait);
            type_img = (ImageView) view.findViewById(R.id.head_iv);
            tv_title = (TextView) view.findViewById(R.id.name_tv);
            tv_size = (TextView) view.findViewById(R.id.size_tv);
            container = (RelativeLayout) view.findViewById(R.id.file_container);

            from_name = (TextView) view.findViewById(R.id.from_name);
        }
    }

    class FileItemHolderRight extends FileItemHolderBase {
        public FileItemHolderRight(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_msg_list_item_voice_to_date);
            riv_portrait = (RoundImageView) view.findViewById(R.id.riv_msg_list_item_voice_to_portrait);
            type_img = (ImageView) view.findViewById(R.id.head_iv);
            tv_title = (TextView) view.findViewById(R.id.name_tv);
            tv_size = (TextView) view.findViewById(R.id.size_tv);
            container = (RelativeLayout) view.findViewById(R.id.file_container);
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


        protected final String[] TEXT_LONG_LIST_DATA = {"删除"};

        public FileItemHolderBase(View view) {
            super(view);
        }
    }

    private void onBindPicItemHolderRight(final Message message, final PicItemHolderRight holder, int position) {
        // Right-hand items are the current account's own messages, so the avatar comes from the
        // account, not the message address.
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
            // Holders are recycled, so the placeholder avatar also clears any click listener left
            // from an earlier contact.
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        // A task id that is null or 0 means the message is not linked to a task.
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
        }
        loadBubbleBitmap(message, holder.bubbleImageView);
        // Status 0 and 1 show the loading cover, 2 clears it, and 3 shows the error button. Any
        // other value leaves the views as they were from the last bind of this holder.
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

    private void onBindPicItemHolderListener(final Message message, final PicItemHolderBase holder, int position) {
        // One listener serves both the bubble and the error button, built from the list and the
        // bound position.
        final PicItemOnClickListener picItemOnClickListener = new PicItemOnClickListener(msgList, position);

        holder.bubbleImageView.setOnClickListener(picItemOnClickListener);

        // Items shown from the cloud get no long-press menu and no error-button handler.
        if (!fromCloud) {
            holder.bubbleImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The list dialog needs an Activity, so this adapter must be created with an
                    // Activity context or the cast throws.
                    DialogFactory.getListDialog((Activity) context, holder.PIC_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pisition, long id) {
                            // Positions follow PIC_LONG_LIST_DATA order: 0 is 转事儿, 1 is 转发, 2 is
                            // 删除. Keep both in step when the menu changes.
                            switch (pisition) {
                                case 0:
                                    TaskCreateForMsgActivity.showActivity(context, message);
                                    break;
                                case 1:
                                    // 102 is the request code passed to the contact picker; the
                                    // message id is sent as a string.
                                    SelectContactActivity.startSelectContactActivityByList(context, 102, null, null, null, "" + message.getId(), false);
                                    break;
                                case 2:
                                    // The only action here is the DAO delete; the adapter's list
                                    // is not changed in this method.
                                    MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                                    break;
                            }
                        }
                    }).show();
                    // Consuming the long press keeps the picture click from opening after the
                    // menu.
                    return true;
                }
            });
            // Only sent (right-hand) pictures carry an error button, which reuses the picture
            // click listener.
            if (holder instanceof PicItemHolderRight)
                holder.btn_error.setOnClickListener(picItemOnClickListener);
        }

    }

    /**
     * The body is empty, so calling this changes nothing.
     */
    public void loadLocationBubbleBitmap(Message message, BubbleImageView bubbleImageView) {

    }

    public void loadBubbleBitmap(Message message, BubbleImageView bubbleImageView) {
        int w = 0;
        int h = 0;
        int[] width_height = null;
        // A null content becomes an empty path, so the exists() checks below are false and only
        // the URLs are used.
        File imageFile = new File(message.getContent() == null ? "" : message.getContent());
        // Sent messages (send_recv 0) that still have the local image use its real bounds.
        // Received messages, or sent ones whose file is gone, take their size from the server
        // URLs.
        if (message.getSend_recv() == 0 && imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            width_height = BitmapUtil.getImgRectHandle(imageFile.getAbsolutePath());
            w = width_height[0];
            h = width_height[1];
        } else {
            try {
                if (!TextUtils.isEmpty(message.getMiddle_url())) {
                    // The size is read from the file name in the URL: the text between the last
                    // "_" and the last "." is split on "x". For example ".../img_640x480.jpg"
                    // gives w=640 and h=480. A URL without those marks, or with non-numeric parts,
                    // throws here and falls into the catch below.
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
        // Maps the raw image size to the bubble's on-screen size. The layout params are replaced
        // on every bind because recycled views keep the previous message's size.
        width_height = BitmapUtil.layoutImgRectHandle(context, w, h, true);
        lp.width = width_height[0];
        lp.height = width_height[1];
        bubbleImageView.setLayoutParams(lp);
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0)
            ImageLoader.getInstance().displayImage("file://" + message.getContent(), bubbleImageView, AVATARGROUPOPTIONS);
        else
            ImageLoader.getInstance().displayImage(TextUtils.isEmpty(message.getThumb_url()) ? "" : message.getThumb_url().trim(), bubbleImageView, AVATARGROUPOPTIONS);
    }


    private void onBindVoiceItemHolderLeft(final Message message, final VoiceItemHolderLeft holder, int position) {

        if (message.getPlay() == 1 && !fromCloud) {
            holder.iv_playing_tip.setVisibility(View.VISIBLE);
        } else {
            holder.iv_playing_tip.setVisibility(View.GONE);
        }


        // chat_type 1 shows the sender's name above the bubble; other types hide it.
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        // The sender uid is the part of the address before the first "_". A null address throws
        // here.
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
            // The name is written only while the label is visible, which depends on the chat_type
            // check above.
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) holder.tv_tip_name.setText(holder.contact.getName());
        } else {
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) holder.tv_tip_name.setText("未知成员");
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知成员");
            holder.riv_portrait.setOnClickListener(null);
        }
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        if (message.getTask() != null && message.getTask() != 0) {
            holder.iv_task_tag.setVisibility(View.VISIBLE);
            // With the task tag shown, the duration text gets 5dp right padding so it clears the
            // tag. Without the tag, both sides are reset to 0.
            holder.tv_duration.setPadding(holder.tv_duration.getPaddingLeft(), holder.tv_duration.getPaddingTop(), ThemeUtil.dpToPx(context, 5), holder.tv_duration.getPaddingBottom());
        } else {
            holder.iv_task_tag.setVisibility(View.GONE);
            holder.tv_duration.setPadding(0, holder.tv_duration.getPaddingTop(), 0, holder.tv_duration.getPaddingBottom());
        }
        ViewGroup.LayoutParams lp = holder.tv_content.getLayoutParams();
        int screen_width = ScreenUtil.getScreenWidth(context);
        // Voice bubble width grows 10px per second on top of a quarter of the screen, capped at
        // 60%. For example, on a 1080px screen the cap is 108*6=648. A 10s clip gives 100+270=370,
        // and clips of 38s or more hit the cap. Integer division drops remainders.
        int max_width = (screen_width / 10) * 6;
        // Duration must be a numeric string; parseInt throws on null or other text.
        int voice_time = Integer.parseInt(message.getDuration());
        int rl_width = voice_time * 10 + (screen_width / 4);
        if (rl_width < max_width) {
            lp.width = rl_width;
        } else {
            lp.width = max_width;
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.tv_duration.setText(message.getDuration() + "''");
        // Status 0 and 1 show the spinner, and 3 also shows the error button. The error button is
        // not hidden for other values on this side.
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

    private void onBindFileItemHolderLeft(final Message message, final FileItemHolderLeft holder, int position) {
        holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        // In chat_type 1 the sender name is shown, falling back to "未知成员" when the uid has no
        // contact.
        if (chat_type == 1) {
            holder.from_name.setVisibility(View.VISIBLE);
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
        // Scale is shown as stored; no formatting is applied here.
        holder.tv_size.setText(message.getScale());
        String lastName = "";
        String title = message.getTitle();
        holder.tv_title.setText(title);
        // A null title gets the unknown-file icon. An empty suffix is still passed to FileSuffix
        // for its own default.
        if (title == null) {
            holder.type_img.setImageResource(R.drawable.mail_unknown_icon);
        } else {
            // The index must be greater than 0, so a name starting with its only dot (".profile")
            // or without a dot keeps an empty suffix. For example "report.pdf" gives "PDF".
            if (title.lastIndexOf(".") > 0) {
                lastName = title.substring(title.lastIndexOf(".") + 1).toUpperCase();
            }
            holder.type_img.setImageResource(FileSuffix.getDrawableBySuffix(lastName));
        }
        onBindFileItemHolderListener(message, holder, position);
    }

    private void onBindFileItemHolderRight(final Message message, final FileItemHolderRight holder, int position) {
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


    private void onBindVoiceItemHolderRight(final Message message, final VoiceItemHolderRight holder, int position) {
        // Spinner and error button are hidden first because a recycled holder may still show them;
        // the status switch below turns them back on as needed.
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
        // This second pass runs after the one above and sets left padding instead, so its values
        // are the ones that remain.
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


    private void onBindFileItemHolderListener(final Message message, final FileItemHolderBase holder, int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    SkyDisk skyDisk = SkyDisk.fromMessage(message);
                    // Zero bytes, or a message that cannot be turned into a SkyDisk, is reported
                    // as an empty file and nothing opens.
                    if (skyDisk != null && skyDisk.bytes != 0) {
                        // Downloaded files are looked for under the account's sky-disk folder
                        // using the stored relative path.
                        File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
                        if (file.exists()) {//如果文件在本地存在，直接打开
                            FileSuffix.OpenFileIntent(file, context);
                        } else {//文件在本地不存在
                            // Order matters: previewable files first, then image endings, and only
                            // then the generic download screen.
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

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The file menu has one entry, so any selection deletes the message.
                DialogFactory.getListDialog((Activity) context, holder.TEXT_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MessageDaoHelper.getInstance().deleteData(message.getId() + "");
                    }
                }).show();
                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        });

    }

}
