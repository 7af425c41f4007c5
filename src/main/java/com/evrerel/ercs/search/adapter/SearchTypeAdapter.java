/*
 * Shows search results of a single kind in a RecyclerView, optionally led by one title row, with
 * the search keyword tinted in matching text. getItemViewType chooses between the title layout and
 * the result layout. onBindViewHolder then sets the avatar from resultHeadInfo, fills and
 * highlights the title and content, and attaches a click handler. That handler opens a contact,
 * group chat, task, dynamic, message or mail screen, depending on the searchType fixed at
 * construction. The keyword is kept in a field and read only while binding, so a new keyword
 * affects only rows bound after setCurrentSearchStr is called.
 */
package com.evrerel.ercs.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.search.bean.SearchChildInfo;
import com.evrerel.ercs.search.manager.SearchMgr;
import com.evrerel.ercs.task.activity.TaskDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchTypeAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    private List<SearchChildInfo> list = null;
    /**
     * Keyword passed to spanHeightColor for every bound row; it stays null until
     * setCurrentSearchStr is called.
     */
    private String currentSearchStr = null;
    private Context mContext = null;
    /**
     * SearchMgr type constant fixed for the whole adapter; it decides title highlighting, content
     * layout and the screen each row click opens.
     */
    private int searchType = -1;

    public SearchTypeAdapter(List<SearchChildInfo> list,Context context,int searchType){
        this.list = list;
        this.mContext = context;
        this.searchType = searchType;
    }

    public void setCurrentSearchStr(String str){
        currentSearchStr = str;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the title layout; every other value inflates the result layout,
        // matching the two values getItemViewType returns.
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_head_item,parent,false);
            return new ViewHeadHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_child_item,parent,false);
            return new ViewItemHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        SearchChildInfo childInfo = list.get(position);
        // Only position 0 can be a title row, and only when its resultId is non-empty; a position
        // 0 with an empty resultId is bound as an ordinary result.
        if(!TextUtils.isEmpty(childInfo.resultId) && position == 0){
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SearchChildInfo seachChildInfo = list.get(position);
        if(holder instanceof  ViewHeadHolder){
            ViewHeadHolder headHolder = (ViewHeadHolder)holder;
            headHolder.search_type_tv.setText(seachChildInfo.resultTitle);
        }else {
            ViewItemHolder childHolder = (ViewItemHolder)holder;
            // Holders are recycled, so visibility, radius, padding and the listener are reset on
            // every bind rather than relying on earlier state.
            childHolder.search_result_rl.setVisibility(View.VISIBLE);
            if (seachChildInfo.resultHeadInfo != null) {
                // resultHeadInfo takes one of two forms: GROUP, id, title for groups, or id,
                // mobile, name for people.
                if (seachChildInfo.resultHeadInfo[0].equals("GROUP")) {//GROUP,id,title
                    childHolder.search_result_head_iv.setRect_adius(10);
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(seachChildInfo.resultHeadInfo[1]);
                    if (group != null) {
                        // A group whose type is 1 gets a fixed drawable, after
                        // cancelAvatarMultiBitmap is called on the view; any other type gets a
                        // composite avatar built from its id and members.
                        boolean type_all_member = (group.getType() != null && 1 == group.getType().intValue()) ? true : false;
                        if (type_all_member) {
                            HeadImgCreate.cancelAvatarMultiBitmap(childHolder.search_result_head_iv);
                            ImageLoader.getInstance().displayImage("drawable://2130838085", childHolder.search_result_head_iv);
                        } else {
                            HeadImgCreate.getAvatarMultiBitmap(childHolder.search_result_head_iv, group.getGroup_id(), group.getMembers());
                        }
                    } else {
                        // The group is not in the local database, so the composite avatar is built
                        // from the id in resultHeadInfo with no member list.
                        HeadImgCreate.getAvatarMultiBitmap(childHolder.search_result_head_iv, seachChildInfo.resultHeadInfo[1], null);
                    }
                } else {//id,mobile,name
                    childHolder.search_result_head_iv.setRect_adius(90);//headImage
                    // Index 1 goes through Long.parseLong, so a mobile field that is not numeric
                    // throws NumberFormatException while binding.
                    HeadImgCreate.getAvatarBitmap(childHolder.search_result_head_iv, seachChildInfo.resultHeadInfo[0], Long.parseLong(seachChildInfo.resultHeadInfo[1]), seachChildInfo.resultHeadInfo[2]);
                }
            }else {
                childHolder.search_result_head_iv.setRect_adius(90);//headImage
                // With no head info, a default avatar is requested using a null id, 0 and a null
                // name.
                HeadImgCreate.getAvatarBitmap(childHolder.search_result_head_iv, null,0, null);
            }
            // Only contact, task and group results highlight the keyword in the title; every other
            // type shows the title as plain text.
            if(searchType == SearchMgr.SEARCH_CONTACT || searchType == SearchMgr.SEARCH_TASK || searchType == SearchMgr.SEARCH_GROUP){
                childHolder.search_result_title_tv.setText(spanHeightColor(seachChildInfo.resultTitle,currentSearchStr));//title
            }else {
                childHolder.search_result_title_tv.setText(seachChildInfo.resultTitle);//title
            }
            // Content always passes through spanHeightColor, so null or empty content becomes an
            // empty string.
            childHolder.search_result_content_tv.setText(spanHeightColor(seachChildInfo.resultContent,currentSearchStr));//content
            if(searchType == SearchMgr.SEARCH_CONTACT || searchType == SearchMgr.SEARCH_TASK || searchType == SearchMgr.SEARCH_GROUP){
                // For the three highlighted types, empty content hides the content line and pushes
                // the title down 8dp (converted with dpToPx), so the title sits lower in the row.
                if(!TextUtils.isEmpty(seachChildInfo.resultContent)) {
                    childHolder.search_result_content_tv.setVisibility(View.VISIBLE);
                    childHolder.search_result_title_tv.setPadding(0,0,0,0);
                }else {
                    childHolder.search_result_content_tv.setVisibility(View.GONE);
                    childHolder.search_result_title_tv.setPadding(0, ThemeUtil.dpToPx(mContext,8),0,0);
                }
            }else {
                // Every other type always shows the content line and clears the title padding,
                // which may have been left at 8dp by an earlier bind of this holder.
                childHolder.search_result_content_tv.setVisibility(View.VISIBLE);
                childHolder.search_result_title_tv.setPadding(0,0,0,0);
            }
            childHolder.search_result_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is acted on only when ViewUtil.canClick returns true.
                    if (ViewUtil.canClick()){
                        if(searchType == SearchMgr.SEARCH_CONTACT) {
                            ContactDetailActivity.showDetailActivity(mContext, seachChildInfo.resultId);
                        }else if(searchType == SearchMgr.SEARCH_GROUP){
                            // The group is looked up again by resultId when clicked, so the chat
                            // opens with the group as stored at that moment.
                            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(seachChildInfo.resultId);
                            MessageActivity2.startMessageActivityFromCreateGroup(mContext,group);
                        }else if(searchType == SearchMgr.SEARCH_TASK){
                            // Task and dynamic results hold a numeric resultId; Long.parseLong
                            // throws on anything else.
                            TaskDetailActivity.showActivity(mContext, Long.parseLong(seachChildInfo.resultId), true);
                        }else if(searchType == SearchMgr.SEARCH_DYNAMIC){
                            TaskDetailActivity.showActivityByDynamicId(mContext, Long.parseLong(seachChildInfo.resultId), true);
                        }else if(searchType == SearchMgr.SEARCH_MESSAGE){
                            // For example, a resultId of "42#1500" opens the message screen with
                            // 42 and 1500; a value without "#" has no ids[1].
                            String[] ids = seachChildInfo.resultId.split("#");//id#time
                            MessageActivity2.startMessageActivityFromSearch(mContext, Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                        }else if(searchType == SearchMgr.SEARCH_MAIL){
                            MailDetailActivity.showMailDetailActivity(mContext, null, seachChildInfo.resultId,null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holder for the title row; it shows only resultTitle.
     */
    public static class ViewHeadHolder extends RecyclerView.ViewHolder{

        TextView search_type_tv;

        public ViewHeadHolder(View itemView) {
            super(itemView);
            search_type_tv = (TextView) itemView.findViewById(R.id.search_type_tv);
        }
    }

    /**
     * Holder for a result row, holding its clickable container, avatar, title and content views.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder{

        RelativeLayout search_result_rl;
        RoundImageView search_result_head_iv;
        TextView search_result_title_tv;
        TextView search_result_content_tv;

        public ViewItemHolder(View itemView) {
            super(itemView);
            search_result_rl = (RelativeLayout) itemView.findViewById(R.id.search_result_rl);
            search_result_head_iv = (RoundImageView) itemView.findViewById(R.id.search_result_head_iv);
            search_result_title_tv = (TextView) itemView.findViewById(R.id.search_result_title_tv);
            search_result_content_tv = (TextView) itemView.findViewById(R.id.search_result_content_tv);
        }
    }

    /**
     * highlight the first occurrence of the key text in a different font color
     * @param str original text
     * @param keyWord key text
     * @return
     */
    private CharSequence spanHeightColor(String str, String keyWord){
        CharSequence charSequence = null;
        // Null or empty text is returned as an empty string and no span is added.
        if(TextUtils.isEmpty(str)){
            str = "";
            charSequence = str;
        }else {
            // For example, str "Alice Smith" and keyword "Smith" give start 6, so the cor7 colour
            // covers characters 6 to 11; a keyword that is not found leaves the text plain.
            int start = str.indexOf(keyWord);
            if(start >= 0){
                Spannable spannable = new SpannableStringBuilder(str);
                ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor7));
                spannable.setSpan(span,start,start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                charSequence = spannable;
            } else
                charSequence = str;
        }
        return charSequence;
    }
}
