package com.evrerel.ercs.message.jimao.deckview.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.utils.MsgUtils;

/**
 * One card of the {@link DeckView}. For a jimao it shows who sent it and when, then the text, or
 * for a voice a play button (R.id.content_btn) with the playing indicator and the length; the
 * button R.id.jimao_read below reads "我知道了" (text) or "稍后再听" (voice). Taps on the card
 * and on those two views go to the deck's callback.
 *
 * @param <T> the item type of the deck
 */
public class DeckChildView<T> extends FrameLayout {

    interface ClickHandler<T> {
        void onCardClick(DeckChildView<T> view);

        void onCardChildClick(DeckChildView<T> view, int viewId);
    }

    private T item;
    private ClickHandler<T> clickHandler;

    private final TextView fromTv;
    private final TextView textTv;
    private final LinearLayout voiceLayout;
    private final ImageView recordingIv;
    private final TextView durationTv;
    private final TextView readBtn;

    public DeckChildView(Context context) {
        super(context);
        int dp8 = ThemeUtil.dpToPx(context, 8);
        int dp16 = ThemeUtil.dpToPx(context, 16);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp16, dp16, dp16, dp8);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp8);
        background.setStroke(1, context.getResources().getColor(R.color.bgcor3));
        card.setBackground(background);
        addView(card, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleTv = new TextView(context);
        titleTv.setText("鸡毛信");
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setTextColor(context.getResources().getColor(R.color.jimao));
        card.addView(titleTv);

        fromTv = new TextView(context);
        fromTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        fromTv.setTextColor(context.getResources().getColor(R.color.cor3));
        fromTv.setPadding(0, dp8 / 2, 0, dp8);
        card.addView(fromTv);

        textTv = new TextView(context);
        textTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textTv.setTextColor(context.getResources().getColor(R.color.cor1));
        textTv.setMaxLines(12);
        textTv.setMovementMethod(new ScrollingMovementMethod());
        textTv.setMinHeight(ThemeUtil.dpToPx(context, 80));
        card.addView(textTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        voiceLayout = new LinearLayout(context);
        voiceLayout.setId(R.id.content_btn);
        voiceLayout.setOrientation(LinearLayout.HORIZONTAL);
        voiceLayout.setGravity(Gravity.CENTER_VERTICAL);
        voiceLayout.setPadding(dp16, dp16, dp16, dp16);
        GradientDrawable voiceBackground = new GradientDrawable();
        voiceBackground.setColor(context.getResources().getColor(R.color.bgcor1));
        voiceBackground.setCornerRadius(dp8);
        voiceLayout.setBackground(voiceBackground);
        recordingIv = new ImageView(context);
        recordingIv.setBackgroundResource(R.drawable.jimao_record_play);
        int iconSize = ThemeUtil.dpToPx(context, 32);
        voiceLayout.addView(recordingIv, new LinearLayout.LayoutParams(iconSize, iconSize));
        durationTv = new TextView(context);
        durationTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        durationTv.setTextColor(context.getResources().getColor(R.color.cor1));
        durationTv.setPadding(dp16, 0, 0, 0);
        voiceLayout.addView(durationTv);
        LinearLayout.LayoutParams voiceLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        voiceLp.topMargin = dp8;
        voiceLp.bottomMargin = dp8;
        card.addView(voiceLayout, voiceLp);

        readBtn = new TextView(context);
        readBtn.setId(R.id.jimao_read);
        readBtn.setGravity(Gravity.CENTER);
        readBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        readBtn.setTextColor(context.getResources().getColor(R.color.cor4));
        readBtn.setPadding(0, dp16 - dp8 / 2, 0, dp16 - dp8 / 2);
        card.addView(readBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        OnClickListener childClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHandler != null) {
                    clickHandler.onCardChildClick(DeckChildView.this, v.getId());
                }
            }
        };
        voiceLayout.setOnClickListener(childClick);
        readBtn.setOnClickListener(childClick);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHandler != null) {
                    clickHandler.onCardClick(DeckChildView.this);
                }
            }
        });
    }

    /** A card behind the front one takes no touches (the deck disables it). */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isEnabled() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isEnabled() || super.onTouchEvent(event);
    }

    void bind(T item, ClickHandler<T> clickHandler) {
        this.item = item;
        this.clickHandler = clickHandler;
    }

    public T getItem() {
        return item;
    }

    /** The view whose background shows the play and playing states of a voice. */
    public ImageView getRecordingIv() {
        return recordingIv;
    }

    /** Fills the card with the data of its item. */
    public void onDataLoaded(T data) {
        if (!(data instanceof JiMaoInfo)) {
            textTv.setText(data == null ? "" : data.toString());
            voiceLayout.setVisibility(GONE);
            readBtn.setText("我知道了");
            return;
        }
        JiMaoInfo info = (JiMaoInfo) data;
        fromTv.setText(sender(info));
        fromTv.setVisibility(TextUtils.isEmpty(fromTv.getText()) ? GONE : VISIBLE);
        if (JiMaoInfo.TYPE_AUDIO.equals(info.type)) {
            textTv.setVisibility(GONE);
            voiceLayout.setVisibility(VISIBLE);
            durationTv.setText(info.duration + "''");
            readBtn.setText("稍后再听");
        } else {
            textTv.setVisibility(VISIBLE);
            textTv.setText(info.content == null ? "" : info.content);
            voiceLayout.setVisibility(GONE);
            readBtn.setText("我知道了");
        }
    }

    /** "张三  10:05" from the message that carries the jimao, or empty. */
    private String sender(JiMaoInfo info) {
        if (info.messageId <= 0) {
            return "";
        }
        Message message = MessageDaoHelper.getInstance().getDataById(String.valueOf(info.messageId));
        if (message == null) {
            return "";
        }
        String name = "";
        String address = message.getAddress();
        if (!TextUtils.isEmpty(address)) {
            Contact contact = address.contains("_")
                    ? ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0])
                    : ContactDaoHelper.getInstance().getContactByNum(address);
            if (contact != null && contact.getName() != null) {
                name = contact.getName();
            }
        }
        String time = message.getTime() == null ? "" : MsgUtils.getDetailFormattedTime(getContext(), message.getTime().getTime());
        return (name + "  " + time).trim();
    }
}
