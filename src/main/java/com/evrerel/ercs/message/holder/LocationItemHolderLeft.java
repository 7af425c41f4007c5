package com.evrerel.ercs.message.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.location.LocationDetailActivity;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.view.BubbleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Binds an incoming location message: sender avatar and name, address text, date, map thumbnail
 * and loading cover, then click and long-click actions.
 */
public class LocationItemHolderLeft extends RecyclerView.ViewHolder {
    private int chat_type;
    private String mCurrentRecipient;
    private boolean fromCloud;

    protected RoundImageView riv_portrait;
    protected BubbleImageView bubbleImageView;
    protected ProgressBar pb_loading;
    protected ImageView btn_error;
    protected TextView tv_date;
    protected TextView tv_tip_name;
    protected TextView tv_address;
    public final String[] LOCATION_LONG_LIST_DATA = new String[]{"转发" ,"删除"};
    private Context context;
    protected int currentPicPositionInImgResource;
    protected TextView tv_percent;
    protected LinearLayout ll_msg_list_item_pic_to_loading_panel;
    protected Contact contact;

    /**
     * Only the portrait, bubble, date, name and address views are looked up here; the other view
     * fields stay null and must not be used without being found first.
     */
    public LocationItemHolderLeft(final View itemView, Context cont, int chatType, String recipient, boolean isCloud) {
        super(itemView);
        this.context = cont;
        this.chat_type = chatType;
        this.mCurrentRecipient = recipient;
        this.fromCloud = isCloud;
        riv_portrait = (RoundImageView) itemView.findViewById(R.id.riv_msg_list_item_location_from_portrait);
        bubbleImageView = (BubbleImageView) itemView.findViewById(R.id.biv_msg_list_item_location_from_pic);
        tv_date = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_date);
        tv_tip_name = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_tip_name);
        tv_address = (TextView) itemView.findViewById(R.id.tv_msg_list_item_location_from_address);
    }

    public void onBindLocationItemHolderLeft(Message message, final LocationItemHolderLeft holder, final int position, List<Message> msgList) {
        // group chats show the sender's name above the bubble
        if (chat_type == 1) {
            holder.tv_tip_name.setVisibility(View.VISIBLE);
        } else {
            holder.tv_tip_name.setVisibility(View.GONE);
        }
        // An address holding "_" is read as uid plus suffix and only the part before the first "_"
        // is looked up by uid; any other address is treated as a number.
        if (message.getAddress().contains("_")) {
            holder.contact = ContactDaoHelper.getInstance().getContactByUid(message.getAddress().split("_")[0]);
        } else {
            holder.contact = ContactDaoHelper.getInstance().getContactByNum(message.getAddress());
        }
        // Every branch sets both the avatar and the portrait click listener, so a recycled holder
        // never keeps the previous sender's picture or action.
        if (holder.contact != null) {
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, holder.contact.getUid(), holder.contact.getAvatarTime(), holder.contact.getName());
            holder.riv_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.canClick()){
                        ContactDetailActivity.showDetailActivity(context, holder.contact);
                    }
                }
            });
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText(holder.contact.getName());
            }
        } else {
            // With no matching contact a placeholder avatar and name are shown and portrait clicks
            // are cleared.
            if (holder.tv_tip_name.getVisibility() == View.VISIBLE) {
                holder.tv_tip_name.setText("未知成员");
            }
            HeadImgCreate.getAvatarBitmap(holder.riv_portrait, "", 0, "未知");
            holder.riv_portrait.setOnClickListener(null);
        }
        holder.tv_address.setText(message.getTitle());
        MsgUtils.setDateElement(context, position, msgList, holder.tv_date);
        // An empty thumbnail url loads nothing and clears the image the recycled view last
        // displayed.
        if (!TextUtils.isEmpty(message.getThumb_url())) {
            ImageLoader.getInstance().displayImage(message.getThumb_url().trim(), holder.bubbleImageView);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.bubbleImageView);
            holder.bubbleImageView.setImageDrawable(null);
        }

        // Status 0 shows the loading cover, 2 and 3 remove it; any other status leaves the cover
        // as the recycled view had it.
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
     * Attaches the bubble's tap action, and a long-press menu for messages that are not from the
     * cloud.
     */
    private void onBindLocationItemHolderListener(final Message message, final LocationItemHolderLeft holder, final int position) {
        holder.bubbleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick()){
                    // the duration field carries the coordinates as "latitude_longitude"
                    String address = message.getDuration();
                    // Both halves of the duration are parsed on each tap; a value without "_" or
                    // with non-numeric parts throws here.
                    double lat = Double.parseDouble(address.split("_")[0]);
                    double lon = Double.parseDouble(address.split("_")[1]);
                    LocationDetailActivity.showActivity(context, lat, lon, message.getContent());
                }
            }
        });

        // Cloud messages get no long-press listener, so a recycled bubble can keep the listener
        // set by an earlier bind.
        if (!fromCloud) {
            holder.bubbleImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The cast requires the holder's context to be an Activity, since the list
                    // dialog is built on one.
                    DialogFactory.getListDialog((Activity) context, holder.LOCATION_LONG_LIST_DATA, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int pisition, long l) {
                            // Positions follow LOCATION_LONG_LIST_DATA: 0 opens contact selection
                            // with request code 102 and the message id, 1 deletes the message by
                            // id.
                            switch (pisition) {
                                case 0: {
                                    SelectContactActivity.startSelectContactActivityByList(context, 102,
                                            null, null, null,"" + message.getId(),false
                                    );
                                    break;
                                }
                                case 1: {
                                    MessageDaoHelper.getInstance().deleteData("" + message.getId());
                                    break;
                                }

                            }
                        }
                    }).show();
                    // Returning true consumes the long press so no tap is also delivered.
                    return true;
                }
            });
        }
    }

}
