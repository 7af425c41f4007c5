/*
 * Binds a list of likers into RecyclerView rows, each showing an avatar and one colored line of
 * name plus first organization. For each row the liker is looked up in the local contact store by
 * the id part before the first underscore. A stored contact supplies the avatar's uid, time and
 * name; otherwise they come from the liker's own user info. setNameAndCorporation then builds the
 * colored name line.
 */
package com.evrerel.ercs.discover.workmoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.discover.workmoments.bean.LikerBean;

import java.util.List;

public class MomentLikedAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Held by reference, not copied, so changes callers make to this list show up only after they
     * notify the adapter.
     */
    private List<LikerBean> mDatas;

    public MomentLikedAdapter(List<LikerBean> data, Context context) {
        mDatas = data;
        mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.moment_liked_item, parent, false);
        return new LikerHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LikerHolder viewHolder = (LikerHolder) holder;
        LikerBean liker = mDatas.get(position);
        // Only the part before the first underscore is used as the lookup key, so an id of "12_ab"
        // becomes "12"; an empty id becomes an empty key.
        String uid = TextUtils.isEmpty(liker.getUserinfo().getId()) ? "" : liker.getUserinfo().getId().split("_")[0];
        Contact contact = ContactDaoHelper.getInstance().getDataById(uid);
        if (contact == null) {
            long time = 0l;
            try {
                // The 10 skips the length of "timestamp=", so an avatar ending "?timestamp=1500"
                // gives 1500; if the marker is absent or other text follows the digits, parsing
                // throws and time stays 0.
                time = Long.parseLong(liker.getUserinfo().getAvatar().substring(liker.getUserinfo().getAvatar().indexOf("timestamp=") + 10));
            } catch (Exception e) {

            }
            HeadImgCreate.getAvatarBitmap(viewHolder.avater, uid, time, liker.getUserinfo().getName());
        } else {
            // A stored contact takes precedence over the liker's own data for all three avatar
            // inputs.
            HeadImgCreate.getAvatarBitmap(viewHolder.avater, contact.getUid(), contact.getAvatarTime(), contact.getName());
        }
        setNameAndCorporation(viewHolder, liker);
    }


    /**
     * 设置名字和所属单位
     *
     * @param liker
     */
    private void setNameAndCorporation(LikerHolder holder, LikerBean liker) {
        String userName = liker.getUserinfo().getName();
        // Only the first organization is shown, after a " · " separator; a null or empty list adds
        // nothing.
        String org = (liker.getUserinfo().getOrgname() == null || liker.getUserinfo().getOrgname().size() == 0) ? "" : " · " + liker.getUserinfo().getOrgname().get(0);
        String text = userName + org;
        // The two spans split the text at the end of the name: "Li" plus " · Sales" colors 0–2
        // with cor1 and 2–10 with cor5; with no organization the second span is empty.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        //设置默认名字颜色
        style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor1)), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置单位名称颜色
        style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor5)), userName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.name.setText(style);

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class LikerHolder extends RecyclerView.ViewHolder {

        RoundImageView avater;
        TextView name;

        public LikerHolder(View itemView) {
            super(itemView);
            avater = (RoundImageView) itemView.findViewById(R.id.rv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

}
