/*
 * Binds each GroupEQ row to an item view showing its subject, an avatar and, for groups whose type
 * is 1, an extra tip label. It also attaches a click handler whose action is chosen by the hosting
 * GroupListActivity's from_type. from_type 0 or 1 opens the group chat. 2 forwards the activity's
 * pending message into the group's conversation and closes the activity. 3 returns the group's
 * members to the caller. The adapter's context must be a GroupListActivity, because the click
 * handler casts it to that type.
 */
package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.message.activity.GroupListActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupListAdapter extends CommonAdapter<GroupEQ> {
    /**
     * Kept for the click listener, which casts it to GroupListActivity to read from_type and the
     * pending message, and to finish the activity.
     */
    private Context context;
    private List<GroupEQ> mDatas;

    public GroupListAdapter(Context context, List<GroupEQ> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public void convert(ViewHolder holder, GroupEQ group, int position) {
        ((RoundImageView) holder.getView(R.id.riv_group_portrait)).setRect_adius(10);
        holder.setText(R.id.tv_group_name, group.getSubject());
        boolean type_all_member;
        // A null type counts as not all-member. Type 1 gives true, while type 2 or null gives
        // false.
        if (group.getType() != null && 1 == group.getType().intValue()) {
            type_all_member = true;
        } else {
            type_all_member = false;
        }
        // Both branches set the tip visibility and the portrait explicitly, so an item view that
        // last showed the other kind of group is fully overwritten.
        if (type_all_member) {
            holder.getView(R.id.tv_conv_tip_all).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(
                    "drawable://2130838085", (RoundImageView) holder.getView(R.id.riv_group_portrait));
        } else {
            holder.getView(R.id.tv_conv_tip_all).setVisibility(View.GONE);
            // For other groups, the portrait is built by HeadImgCreate from the group id and its
            // member list.
            HeadImgCreate.getAvatarMultiBitmap((RoundImageView) holder.getView(R.id.riv_group_portrait), group.getGroup_id(), group.getMembers());
        }
        // A new listener is made on every bind, so a click always acts on the group shown in that
        // row at the time.
        holder.getView(R.id.rl_group_list_item).setOnClickListener(
                new GroupItemOnClickListener(group));
    }

    /**
     * Captures the GroupEQ of one row and acts on it when the row is tapped.
     */
    private class GroupItemOnClickListener implements View.OnClickListener {
        private GroupEQ group;

        public GroupItemOnClickListener(GroupEQ group) {
            this.group = group;
        }

        @Override
        public void onClick(View view) {
            // When ViewUtil.canClick() returns false, the tap does nothing.
            if (ViewUtil.canClick()) {
                // from_type is read from the activity at click time, not when the adapter is
                // built, so it reflects the activity's current value.
                int from_type = ((GroupListActivity) context).getFrom_type();

                switch (from_type) {
                    case 0:
                        //用于启动讨论组聊天页
                        Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                        // With no stored conversation for the group id, the chat is opened through
                        // the create-group path with the GroupEQ itself. Otherwise it opens the
                        // existing conversation by its id.
                        if (conversation == null) {
                            MessageActivity2.startMessageActivityFromCreateGroup(context, group);
                        } else {
                            MessageActivity2.startMessageActivityFromConversation(context, conversation.getId().longValue());
                    }
                        break;
                    case 1:
                        // Same lookup and branching as case 0.
                        Conversation mConversation = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                        if (mConversation == null) {
                            MessageActivity2.startMessageActivityFromCreateGroup(context, group);
                        } else {
                            MessageActivity2.startMessageActivityFromConversation(context, mConversation.getId().longValue());
                    }
                        break;
                    case 2:
                        //用于转发消息
                        Message message = ((GroupListActivity) context).getMessage();
                        // The group's conversation is fetched or created with type argument 1. The
                        // pending message is then moved to that conversation id, given as a
                        // string.
                        Conversation mConversation2 = MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1);
                        message.setConversation_id(mConversation2.getId() + "");
                        // The message is stored before forwardMessage is called with its id and
                        // the target conversation id, both passed as strings.
                        MessageDaoHelper.getInstance().addData(message);
                        MessageSender.getInstance().forwardMessage(message.getId() + "", mConversation2.getId() + "");
                        ((GroupListActivity) context).setResult(Activity.RESULT_OK);
                        ((GroupListActivity) context).finish();
                    break;
                    case 3:
                        //返回所选群组的成员
                        Intent intent = new Intent();
                        // The selected group's members go back to the caller under the key
                        // "groupmembers".
                        intent.putExtra("groupmembers", group.getMembers());
                        ((GroupListActivity)context).setResult(Activity.RESULT_OK,intent);
                        ((GroupListActivity)context).finish();
                    break;
                default:
                    break;
            }
        }
    }
}
}
