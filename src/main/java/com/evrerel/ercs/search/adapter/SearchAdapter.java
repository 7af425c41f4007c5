/*
 * Binds a list of SearchInfo entries into RecyclerView rows. Each entry is one result category
 * with a type label, up to three child results and a hasMore flag. onBindViewHolder sets the
 * category labels and the "more" link, then calls onInitChildView once for each of the three fixed
 * child slots. onInitChildView picks an avatar, lays out the title and content lines, highlights
 * the search text through spanHeightColor, and attaches a click handler that opens the detail
 * screen for that result type. currentSearchStr is shared by all of these: it is read for
 * highlighting at bind time and again when a link or result is clicked.
 */
package com.evrerel.ercs.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.search.activity.SearchTypeActivity;
import com.evrerel.ercs.search.bean.SearchChildInfo;
import com.evrerel.ercs.search.bean.SearchInfo;
import com.evrerel.ercs.search.manager.SearchMgr;
import com.evrerel.ercs.task.activity.TaskDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewItemHolder> {

    /**
     * Search text to highlight and to pass on to SearchTypeActivity; it stays null until
     * setCurrentSearchStr is called.
     */
    private String currentSearchStr = null;
    private Context mContext = null;

    /**
     * Kept as given by the caller; getItemCount reads its size directly, so the adapter reflects
     * whatever the list holds when the RecyclerView asks.
     */
    private List<SearchInfo> list;
    public SearchAdapter(List<SearchInfo> list,Context context){
        this.list = list;
        mContext = context;
    }

    /**
     * Rows bound afterwards use the new text for highlighting, while rows already on screen keep
     * their old spans until rebound; click handlers read the field when clicked, so they always
     * pass the latest value.
     */
    public void setCurrentSearchStr(String currentSearchStr) {
        this.currentSearchStr = currentSearchStr;
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_main_item, parent, false);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewItemHolder holder, int position) {
        final SearchInfo searchInfo = list.get(position);
        holder.child1Holder.search_result_rl.setVisibility(View.GONE);
        holder.child1Holder.search_result_rl.setVisibility(View.GONE);
        holder.child1Holder.search_result_rl.setVisibility(View.GONE);

        //设置类型显示
        if (searchInfo.searchType == SearchMgr.SEARCH_MAIL){
            // Any searchType not matched by the branches below, including SEARCH_CONTACT, falls
            // through to the contact labels in the final else.
            holder.search_type_tv.setText("邮件");
            holder.search_more_tv.setText("更多邮件");
        }
        else if (searchInfo.searchType == SearchMgr.SEARCH_MESSAGE){
            holder.search_type_tv.setText("聊天记录");
            holder.search_more_tv.setText("更多聊天记录");
        }
        else if (searchInfo.searchType == SearchMgr.SEARCH_TASK){
            holder.search_type_tv.setText("事儿");
            holder.search_more_tv.setText("更多事儿");
        }
        else if (searchInfo.searchType == SearchMgr.SEARCH_DYNAMIC){
            holder.search_type_tv.setText("事儿评论");
            holder.search_more_tv.setText("更多评论");
        }

        else if (searchInfo.searchType == SearchMgr.SEARCH_GROUP){
            holder.search_type_tv.setText("群聊");
            holder.search_more_tv.setText("更多群聊");
        }
        else {
            holder.search_type_tv.setText("联系人");
            holder.search_more_tv.setText("更多联系人");
        }

        // The "more" link shows only when the category has results beyond the three slots.
        if (searchInfo.hasMore) {
            holder.search_more_tv.setVisibility(View.VISIBLE);
        }
        else {
            holder.search_more_tv.setVisibility(View.GONE);
        }

        // The listener captures this row's searchInfo but reads currentSearchStr at click time,
        // and does nothing unless ViewUtil.canClick() returns true.
        holder.search_more_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()){
                    SearchTypeActivity.showActivity(mContext,searchInfo.searchType,currentSearchStr);
                }
            }
        });

        // A slot's divider is shown only when something follows it: child1's when child2 exists,
        // child2's when child3 exists, child3's when hasMore is set. Example: two results and no
        // more gives child1 a line, child2 none, and hides slot 3 entirely.
        onInitChildView(holder.child1Holder,searchInfo.searchType,searchInfo.seachChild1Info);
        if (searchInfo.seachChild2Info != null){
            holder.child1Holder.search_line_v.setVisibility(View.VISIBLE);
        }
        else {
            holder.child1Holder.search_line_v.setVisibility(View.GONE);
        }

        onInitChildView(holder.child2Holder,searchInfo.searchType,searchInfo.seachChild2Info);
        if (searchInfo.seachChild3Info != null){
            holder.child2Holder.search_line_v.setVisibility(View.VISIBLE);
        }
        else {
            holder.child2Holder.search_line_v.setVisibility(View.GONE);
        }

        onInitChildView(holder.child3Holder,searchInfo.searchType,searchInfo.seachChild3Info);
        if (searchInfo.hasMore){
            holder.child3Holder.search_line_v.setVisibility(View.VISIBLE);
        }
        else {
            holder.child3Holder.search_line_v.setVisibility(View.GONE);
        }
    }

    /**
     * A null child hides the slot and removes its click listener, so a recycled row cannot open
     * the previous result. A non-null child gets its avatar, text layout, highlighted text and a
     * type-specific click handler.
     */
    private void onInitChildView(ViewChildHolder childHolder,final int searchType,final SearchChildInfo seachChildInfo){
        if (seachChildInfo != null) {
            childHolder.search_result_rl.setVisibility(View.VISIBLE);

            // resultHeadInfo is read in two shapes: {"GROUP", groupId} for groups, or three
            // entries passed to getAvatarBitmap as id, avatar time and name for everyone else.
            // Index 1 of the second shape must parse as a long.
            if (seachChildInfo.resultHeadInfo!= null) {
                if (seachChildInfo.resultHeadInfo[0].equals("GROUP")){
                    // Groups get a corner radius of 10 and people a radius of 90, so the same
                    // RoundImageView is reset on every bind.
                    childHolder.search_result_head_iv.setRect_adius(10.0F);
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(seachChildInfo.resultHeadInfo[1]);
                    if (group != null){
                        // A group whose type is exactly 1 shows a fixed drawable instead of a
                        // composed member avatar. The multi-avatar request for this view is
                        // cancelled first, then the drawable is loaded through ImageLoader.
                        boolean type_all_member = group.getType() != null && 1 == group.getType();
                        if (type_all_member) {
                            HeadImgCreate.cancelAvatarMultiBitmap(childHolder.search_result_head_iv);
                            ImageLoader.getInstance().displayImage("drawable://2130838085",childHolder.search_result_head_iv);
                        }
                        else {
                            HeadImgCreate.getAvatarMultiBitmap(childHolder.search_result_head_iv,group.getGroup_id(),group.getMembers());
                        }
                    }
                    else {
                        // When the group is not in the local database, the avatar is still
                        // composed from the id alone, with a null member list.
                        HeadImgCreate.getAvatarMultiBitmap(childHolder.search_result_head_iv,seachChildInfo.resultHeadInfo[1], null);
                    }
                }
                else {
                    childHolder.search_result_head_iv.setRect_adius(90.0F);
                    HeadImgCreate.getAvatarBitmap(childHolder.search_result_head_iv, seachChildInfo.resultHeadInfo[0],Long.parseLong(seachChildInfo.resultHeadInfo[1]), seachChildInfo.resultHeadInfo[2]);
                }
            }

            else {
                // No head info at all falls back to getAvatarBitmap with a null id, zero time and
                // a null name.
                childHolder.search_result_head_iv.setRect_adius(90.0F);
                HeadImgCreate.getAvatarBitmap(childHolder.search_result_head_iv,null, 0, null);
            }

            // For contact, task and group results the content line is optional. When it is empty
            // it is hidden and the title gets 8dp of top padding instead. All other types always
            // show the content line with no title padding.
            if (searchType == SearchMgr.SEARCH_CONTACT || searchType == SearchMgr.SEARCH_TASK || searchType == SearchMgr.SEARCH_GROUP){
                if (!TextUtils.isEmpty(seachChildInfo.resultContent)){
                    childHolder.search_result_content_tv.setVisibility(View.VISIBLE);
                    childHolder.search_result_title_tv.setPadding(0,0,0,0);
                }
                else {
                    childHolder.search_result_content_tv.setVisibility(View.GONE);
                    childHolder.search_result_title_tv.setPadding(0,ThemeUtil.dpToPx(mContext,8), 0, 0);
                }
            }

            else {
                childHolder.search_result_content_tv.setVisibility(View.VISIBLE);
                childHolder.search_result_title_tv.setPadding(0,0,0,0);
            }


            if (searchType == SearchMgr.SEARCH_CONTACT || searchType == SearchMgr.SEARCH_TASK || searchType == SearchMgr.SEARCH_GROUP){
                // Only contact, task and group titles are highlighted; other titles are set as
                // plain text. The content line is highlighted for every type.
                childHolder.search_result_title_tv.setText(spanHeightColor(seachChildInfo.resultTitle,currentSearchStr));
            }
            else {
                childHolder.search_result_title_tv.setText(seachChildInfo.resultTitle);
            }

            childHolder.search_result_content_tv.setText(spanHeightColor(seachChildInfo.resultContent,currentSearchStr));

            // resultId is read differently per type. Contacts pass it as is, and groups are looked
            // up again at click time. Tasks and dynamics parse it as a long. Messages split it on
            // '#' into two longs, so "12#345" gives 12 and 345. Mail passes it as the uid, with
            // the folder name resolved from mailExtraFolderId.
            childHolder.search_result_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ViewUtil.canClick()){
                        if (searchType == SearchMgr.SEARCH_CONTACT) {
                            ContactDetailActivity.showDetailActivity(mContext,seachChildInfo.resultId);
                        }
                        else if (searchType == SearchMgr.SEARCH_GROUP) {
                            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(seachChildInfo.resultId);
                            MessageActivity2.startMessageActivityFromCreateGroup(mContext,group);
                        }
                        else if (searchType == SearchMgr.SEARCH_TASK){
                            TaskDetailActivity.showActivity(mContext,Long.parseLong(seachChildInfo.resultId), true);
                        }
                        else if (searchType == SearchMgr.SEARCH_DYNAMIC){
                            TaskDetailActivity.showActivityByDynamicId(mContext,Long.parseLong(seachChildInfo.resultId), true);
                        }
                        else if (searchType == SearchMgr.SEARCH_MESSAGE){
                            String[] ids = seachChildInfo.resultId.split("#");
                            MessageActivity2.startMessageActivityFromSearch(mContext,Long.parseLong(ids[0]),Long.parseLong(ids[1]));
                        }
                        else if (searchType == SearchMgr.SEARCH_MAIL){
                            String folderName = FoldersDaoHelper.getInstance().getFolderNameById(seachChildInfo.mailExtraFolderId);
                            MailDetailActivity.showMailDetailActivity(mContext,null,seachChildInfo.resultId,folderName);
                        }
                    }
                }
            });
        }
        else {
            childHolder.search_result_rl.setVisibility(View.GONE);
            childHolder.search_result_rl.setOnClickListener(null);
        }
    }

    /**
     * Returns "" for null or empty text. It colors only the first, case-sensitive occurrence of
     * strToSpan with bgcor3, and returns the original String unchanged when there is no match.
     * Example: text "project plan" and "plan" give start 8 and end 12.
     */
    private CharSequence spanHeightColor(String text,String strToSpan){
        CharSequence spanned = text;
        if (TextUtils.isEmpty(text)){
            spanned = "";
        }
        else {
            int start = text.indexOf(strToSpan);
            if (start >= 0){
                spanned = new SpannableStringBuilder(text);
                int end = start + strToSpan.length();
                ((SpannableStringBuilder)spanned).setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.bgcor3)),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spanned;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * One category card: the type label, the "more" link and three child slots. The inflated
     * layout must contain search_result1_rl through search_result3_rl as RelativeLayouts.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder{
        TextView search_type_tv;
        TextView search_more_tv;

        ViewChildHolder child1Holder;
        ViewChildHolder child2Holder;
        ViewChildHolder child3Holder;

        public ViewItemHolder(View view) {
            super(view);
            search_type_tv = (TextView) view.findViewById(R.id.search_type_tv);
            search_more_tv = (TextView) view.findViewById(R.id.search_more_tv);

            child1Holder = new ViewChildHolder((RelativeLayout) view.findViewById(R.id.search_result1_rl));
            child2Holder = new ViewChildHolder((RelativeLayout) view.findViewById(R.id.search_result2_rl));
            child3Holder = new ViewChildHolder((RelativeLayout) view.findViewById(R.id.search_result3_rl));
        }
    }

    /**
     * A plain per-slot cache rather than a RecyclerView.ViewHolder. Its lookups run inside the
     * slot's own RelativeLayout, so all three slots can reuse the same child ids.
     */
    private static class ViewChildHolder {
        RelativeLayout search_result_rl;
        RoundImageView search_result_head_iv;
        TextView search_result_title_tv;
        TextView search_result_content_tv;
        View search_line_v;

        ViewChildHolder(RelativeLayout relativeLayout){
            search_result_rl = relativeLayout;
            search_result_head_iv = (RoundImageView) relativeLayout.findViewById(R.id.search_result_head_iv);
            search_result_title_tv = (TextView) relativeLayout.findViewById(R.id.search_result_title_tv);
            search_result_content_tv = (TextView) relativeLayout.findViewById(R.id.search_result_content_tv);
            search_line_v = relativeLayout.findViewById(R.id.search_line_v);
        }
    }
}
