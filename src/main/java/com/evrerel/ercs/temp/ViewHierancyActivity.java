/*
 * Fills a RecyclerView with 200 generated mail messages to exercise a mail list item layout.
 * onCreate builds the data with loadData, then attaches a vertical LinearLayoutManager and the
 * adapter, which reads mailList by position. Each bind sets the status icons, subject, preview and
 * relative date from the message's integer flags.
 */
package com.evrerel.ercs.temp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.view.widget.RoundImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ViewHierancyActivity extends Activity {

    private List<Contact> contacts;
    /**
     * Sole data source for the adapter. It is filled once in onCreate and not changed afterwards.
     */
    private List<MailMessages> mailList = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_view);
        contacts = new ArrayList<Contact>();

        // Data is loaded before the adapter is set, so the first layout already sees all 200
        // items.
        loadData();

        recyclerView = (RecyclerView) findViewById(R.id.test_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MyAdapter());
    }

    /**
     * Launches this screen with an explicit intent from the given context.
     */
    public static void showActivity(final Context context) {
        Intent i = new Intent(context, ViewHierancyActivity.class);
        context.startActivity(i);
    }

    private void loadData() {
        for (int i = 0 ; i< 200; i++) {
            MailMessages temp = createMailMessage();
            mailList.add(temp);
        }
    }

    /**
     * Builds one sample message with fixed text and addresses. The id, the attachment count (0 to
     * 4) and the read, flagged, answered, forwarded and task flags (each 0 or 1) are random.
     */
    private MailMessages createMailMessage() {
        MailMessages temp = new MailMessages();

        temp.setId(new Random().nextInt());
        temp.setDate(System.currentTimeMillis());
        temp.setDeleted(0);
        temp.setFolder_id(0);
        temp.setUid("123456");
        temp.setSubject("随机的地方");
        // This second setDate overwrites the first with another current-time value in
        // milliseconds.
        temp.setDate(new Date().getTime());
        temp.setFlags("flag");
        temp.setSender_list("sender@mail.example");
        temp.setTo_list("receiver@mail.example");
        temp.setCc_list("");
        temp.setAttachment_count(new Random().nextInt(5));
        temp.setPreview("演戏啊，是雷锋精神老地方失联飞机杀跌放量失联飞机是来得及发收代理费收到了");
        temp.setRead(new Random().nextInt(2));
        temp.setFlagged(new Random().nextInt(2));
        temp.setAnswered(new Random().nextInt(2));
        temp.setForwarded(new Random().nextInt(2));
        temp.setIs_task(new Random().nextInt(2));

        return temp;
    }



    /**
     * Caches each inflated row's child views once, so binding avoids repeated findViewById calls.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView unreadIv;
        public View wholeItem;
        public RoundImageView headIv, selectedIv; //头像, 选中
        public ImageView attachmentIv, taskIv, starIv; //附件, 日程, 收藏

        public TextView fromTv, subjectTv, previewTv, timeTv; //发件人, 主题, 摘要, 时间

        public MyViewHolder(View itemView) {
            super(itemView);

            unreadIv = (ImageView) itemView.findViewById(R.id.iv_mail_unread);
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
    }

    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params but with attachToRoot false, since
            // RecyclerView attaches the view itself.
            View view = LayoutInflater.from(ViewHierancyActivity.this).inflate(R.layout.mail_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Holders are recycled, so every branch below sets each view's visibility or content
            // explicitly instead of relying on the inflated defaults.
            MailMessages message = mailList.get(position);

            holder.wholeItem.setBackgroundResource(R.drawable.public_mail_list_item_slt);

            // 判断邮件 已读 未读 已回复 已转发
            if (message.getAnswered() > 0 || message.getForwarded() > 0) {
                // Answered takes precedence over forwarded: a message with answered 1 and
                // forwarded 1 shows the reply icon.
                holder.unreadIv.setVisibility(View.VISIBLE);
                if (message.getAnswered() > 0) {
                    holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_reply_icon));
                } else if (message.getForwarded() > 0) {
                    holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_forward_icon));
                }
            } else {
                // For messages neither answered nor forwarded, the unread icon is set and then
                // hidden when read > 0. For example, read 1 gives GONE and read 0 gives VISIBLE.
                holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_unread_icon));
                if (message.getRead() > 0) {
                    holder.unreadIv.setVisibility(View.GONE);
                } else {
                    holder.unreadIv.setVisibility(View.VISIBLE);
                }
            }

            //主题
            if (!TextUtils.isEmpty(message.getSubject())) {
                holder.subjectTv.setText(message.getSubject());
            } else {
                // An empty or null subject falls back to a placeholder.
                holder.subjectTv.setText("无主题");
            }
            holder.previewTv.setText(message.getPreview());

            if (message.getAttachment_count() > 0) {
                holder.attachmentIv.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIv.setVisibility(View.GONE);
            }

            //收藏
            if (message.getFlagged() > 0) {
                holder.starIv.setVisibility(View.VISIBLE);
            } else {
                // The star uses INVISIBLE rather than GONE, so its space is kept while the
                // attachment and task icons collapse.
                holder.starIv.setVisibility(View.INVISIBLE);
            }

            if (message.getIs_task()>0) {
                holder.taskIv.setVisibility(View.VISIBLE);
            } else {
                holder.taskIv.setVisibility(View.GONE);
            }

            // getDate is the millisecond timestamp set in createMailMessage, shown as a relative
            // time span.
            holder.timeTv.setText(DateUtils.getRelativeTimeSpanString(message.getDate()));
            // The max width is in pixels, and the sender text is a fixed placeholder.
            holder.fromTv.setMaxWidth(600);
            holder.fromTv.setText("我是测试用户");

        }

        @Override
        public int getItemCount() {
            // The item count follows mailList, so all 200 generated messages are shown.
            return mailList.size();
        }
    }




}
