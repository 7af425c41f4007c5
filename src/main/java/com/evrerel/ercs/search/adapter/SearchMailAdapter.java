/*
 * Shows mail search results as list rows, one per MailMessages. Each row shows the unread mark,
 * subject with a fallback, preview, attachment, star and task icons, a relative date and the
 * sender's name and avatar. While binding, onBindViewHolder adds up the dp width of the icons
 * shown, and this total caps the sender name's width. populateSendInfo resolves the sender through
 * the local contacts. A click opens MailDetailActivity with the mail's uid and a folder name
 * looked up at click time.
 */
package com.evrerel.ercs.search.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.mail.activity.MailDetailActivity;

import java.util.List;

public class SearchMailAdapter extends RecyclerView.Adapter<SearchMailAdapter.MyViewItemHolder> {

	private Context mContext;
	private List<MailMessages> mDatas;
	/**
	 * Read once in the constructor; every row uses the widthPixels from that moment.
	 */
	private DisplayMetrics densityMetrics;
	
	public SearchMailAdapter(List<MailMessages> data,Context context){
		this.mDatas = data;
		this.mContext = context;
		densityMetrics = mContext.getResources().getDisplayMetrics();
	}
	
	@Override
	public MyViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_item, parent,false);
        return new MyViewItemHolder(view);
	}

	@Override
	public void onBindViewHolder(MyViewItemHolder holder, int position) {
		// Dp width reserved for icons: each branch adds the width of a visible icon, or a smaller
		// gap when it is hidden, and 70dp more is added when the width is applied.
		int tempdp = 0;
		final MailMessages message = mDatas.get(position);
		// Any getRead() above 0 counts as read; 0 or less shows the unread mark.
		if(message.getRead() > 0){
            holder.unreadIv.setVisibility(View.GONE);
		}else{
            holder.unreadIv.setVisibility(View.VISIBLE);
			tempdp += 14;
		}
		if(!TextUtils.isEmpty(message.getSubject())){
            holder.subjectTv.setText(message.getSubject());
		}else{
            holder.subjectTv.setText("无主题");
		}
        holder.previewTv.setText(message.getPreview());

		if(message.getAttachment_count() > 0){
            holder.attachmentIv.setVisibility(View.VISIBLE);
			tempdp += 21;
		}else{
            holder.attachmentIv.setVisibility(View.GONE);
			tempdp += 5;
		}
		if(message.getFlagged() > 0){
            holder.starIv.setVisibility(View.VISIBLE);
			tempdp += 21;
		}else{
            holder.starIv.setVisibility(View.INVISIBLE);
		}
		// getIs_task() can be null, so it is checked before unboxing.
		if(message.getIs_task() != null && message.getIs_task() > 0){
            holder.taskIv.setVisibility(View.VISIBLE);
			tempdp += 38;
		}else{
            holder.taskIv.setVisibility(View.GONE);
			tempdp += 10;
		}
        holder.timeTv.setText(DateUtils.getRelativeTimeSpanString(message.getDate()));


        // Every row is reset to a white background with the selection mark hidden; this adapter
        // keeps no selection state of its own.
        holder.wholeItem.setBackgroundColor(Color.WHITE);
        holder.selectedIv.setVisibility(View.GONE);
		
		// Example: an unread mail with no attachment, no star and no task reserves 14+5+0+10 =
		// 29dp, so the sender is capped at screen width minus 99dp in pixels.
		holder.fromTv.setMaxWidth(densityMetrics.widthPixels - ThemeUtil.dpToPx(mContext, tempdp+70));
		
		// When the sender list is empty the name and avatar are cleared, so a recycled row
		// does not keep the previous mail's sender.
		if (!TextUtils.isEmpty(message.getSender_list())) {
            populateSendInfo(message.getSender_list(), holder);
         } else {
            HeadImgCreate.getAvatarBitmap(holder.headIv, "", 0, "");
            holder.fromTv.setText("");
         }
		
		// The listener captures this row's message and resolves the folder name only when clicked
		// and ViewUtil.canClick() allows it.
		holder.wholeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (ViewUtil.canClick()){
                    String folderName = FoldersDaoHelper.getInstance().getFolderNameById(message.getFolder_id());
                    MailDetailActivity.showMailDetailActivity(mContext, null, message.getUid(),folderName);
                }
			}
		});
	}
	
	/**
	 * Splits the sender on ';' and looks up part[0] as a local contact's mail. A match supplies
	 * the contact's uid, avatar time and name. Otherwise the second part is shown if present, else
	 * the first, and its first three characters at most become the avatar text. Example: "x;Sales
	 * Desk" with no contact shows "Sales Desk" and avatar text "Sal".
	 */
	private void populateSendInfo(String address, MyViewItemHolder holder) {
		String[] part = address.split(";");

        MyLogger.getLogger().d("MailListFragment:populateSendInfo:part[0]" +part[0] + ",address is :" + address);
		Contact localContact = ContactDaoHelper.getInstance().getLocalContactByMail(part[0]);
		
		if(localContact != null ){
			HeadImgCreate.getAvatarBitmap(holder.headIv,
					localContact != null ? localContact.getUid():"",
					localContact != null ? localContact.getAvatarTime():0,
					localContact != null ? localContact.getName():"");
			holder.fromTv.setText(localContact.getName());
		}else{
			if(part.length>1){
				HeadImgCreate.getAvatarBitmap(holder.headIv, "", 0,
						part[1].substring(0, part[1].length()<=3?part[1].length():3));
				
				holder.fromTv.setText(part[1]);
			}else{
				HeadImgCreate.getAvatarBitmap(holder.headIv, "", 0,
						part[0].substring(0, part[0].length()<=3?part[0].length():3));
				holder.fromTv.setText(part[0]);
			}
		}
	}
	
	@Override
	public int getItemCount() {
		return mDatas.size();
	}

    /**
     * Caches the views of mail_list_item so that binding does no lookups. The fields are public
     * and are set once in the constructor.
     */
    public static class MyViewItemHolder extends RecyclerView.ViewHolder{

        public MyViewItemHolder(View itemView) {
            super(itemView);
            unreadIv =  (ImageView) itemView.findViewById(R.id.iv_mail_unread);
            wholeItem = itemView.findViewById(R.id.rl_mail_list_item);
            headIv = (RoundImageView) itemView.findViewById(R.id.riv_mail_portrait);
            selectedIv = (RoundImageView) itemView.findViewById(R.id.riv_mail_select);
            attachmentIv = (ImageView) itemView.findViewById(R.id.iv_mail_attachment);
            taskIv = (ImageView) itemView.findViewById(R.id.iv_mail_task);
            starIv = (ImageView) itemView.findViewById(R.id.iv_mail_star);
            fromTv = (TextView) itemView.findViewById(R.id.tv_mail_sender);
            subjectTv = (TextView) itemView.findViewById(R.id.tv_mail_subject);
            previewTv = (TextView) itemView.findViewById(R.id.tv_mail_preview);
            timeTv = (TextView) itemView.findViewById(R.id.tv_mail_date);
        }

        public ImageView unreadIv;
        public View wholeItem;
        public RoundImageView headIv;
        public RoundImageView selectedIv;
        public ImageView attachmentIv;
        public ImageView taskIv;
        public ImageView starIv;
        public TextView fromTv;
        public TextView subjectTv;
        public TextView previewTv;
        public TextView timeTv;
    }
}
