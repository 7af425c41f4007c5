package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.k9mail_library.Address;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Header of a shown mail: subject, sender, recipients, date and whether it became a task.
 */
public class MailHeaderView extends LinearLayout {
    private TextView mSubjectView;
    private TextView mSenderView;
    private TextView mToView;
    private TextView mCcView;
    private TextView mDateView;
    private TextView mTaskFlagView;
    private MailMessages mMessage;

    public MailHeaderView(Context context) {
        super(context);
        init(context);
    }

    public MailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding / 2);
        mSubjectView = addText(context, 18);
        mSubjectView.setTypeface(Typeface.DEFAULT_BOLD);
        mSenderView = addText(context, 14);
        mToView = addText(context, 13);
        mCcView = addText(context, 13);
        mDateView = addText(context, 12);
        mTaskFlagView = addText(context, 12);
        mTaskFlagView.setText("已转为事儿");
        mTaskFlagView.setVisibility(GONE);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView addText(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(0, dp(2), 0, dp(2));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Shows the mail's header fields; with null everything is cleared.
     */
    public void populate(MailMessages message) {
        mMessage = message;
        if (message == null) {
            mSubjectView.setText("");
            mSenderView.setText("");
            mToView.setText("");
            mCcView.setVisibility(GONE);
            mDateView.setText("");
            mTaskFlagView.setVisibility(GONE);
            return;
        }
        mSubjectView.setText(TextUtils.isEmpty(message.getSubject()) ? "无主题" : message.getSubject());
        List<String> senders = getReceiverList(message.getSender_list(), getContext());
        mSenderView.setText("发件人：" + (senders.isEmpty() ? "未知" : TextUtils.join("、", senders)));
        mToView.setText("收件人：" + TextUtils.join("、", getReceiverList(message.getTo_list(), getContext())));
        List<String> cc = getReceiverList(message.getCc_list(), getContext());
        if (cc.isEmpty()) {
            mCcView.setVisibility(GONE);
        } else {
            mCcView.setVisibility(VISIBLE);
            mCcView.setText("抄送：" + TextUtils.join("、", cc));
        }
        Long date = message.getDate() != null ? message.getDate() : message.getInternal_date();
        mDateView.setText(date != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(date)) : "");
        mTaskFlagView.setVisibility(message.getIs_task() != null && message.getIs_task() > 0 ? VISIBLE : GONE);
    }

    /**
     * The stored sender of the shown mail ("address;name"), or "".
     */
    public String getSender() {
        return mMessage != null && mMessage.getSender_list() != null ? mMessage.getSender_list() : "";
    }

    public void showTaskFlag() {
        mTaskFlagView.setVisibility(View.VISIBLE);
        if (mMessage != null) {
            mMessage.setIs_task(1);
        }
    }

    /**
     * Display names for a stored address list: the contact's name when the address belongs to a
     * contact, else the name in the mail, else the part before '@'.
     */
    public static List<String> getReceiverList(String addressList, Context context) {
        List<String> names = new ArrayList<String>();
        for (Address address : Address.unpack(addressList)) {
            String mail = address.getAddress();
            Contact contact = TextUtils.isEmpty(mail) ? null : ContactDaoHelper.getInstance().getLocalContactByMail(mail);
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                names.add(contact.getName());
            } else if (!TextUtils.isEmpty(address.getPersonal())) {
                names.add(address.getPersonal());
            } else {
                int at = mail.indexOf('@');
                names.add(at > 0 ? mail.substring(0, at) : mail);
            }
        }
        return names;
    }
}
