package com.evrerel.ercs.message;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.manager.MessageManager;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Test helper: stores messages from another user the way MessageService's receive callback does
 * (MessageReceiver builds the row, MessageDaoHelper writes it and the conversation), and reads rows of lists.
 */
public final class Incoming {
    private static int packets;

    private Incoming() {
    }

    /**
     * Clears what the app keeps in static state from an earlier test in the same JVM (one app process would
     * start without it): the open database, the open chat, the address-to-conversation cache, the last tap time.
     */
    public static void reset() throws Exception {
        if (DbManager.isDbExist()) {
            DbManager.getInstance().release();
        }
        MessageManager.getInstance().getMessageReceiver().clearCurrentRecipient();
        MsgUtils.clearConvertionId();
        java.lang.reflect.Field last = ViewUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    public static String me() {
        return AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
    }

    public static String address(long uid) {
        return uid + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
    }

    public static com.evrerel.ercs.app.db.bean.Message chat(long uid, MessageBody body, String extra, long time) {
        CMMessage cm = new CMMessage(0, me(), body);
        cm.setFrom(address(uid));
        cm.setSendOrRecv(1);
        cm.setPacketId("pkt" + (++packets));
        cm.setTime(time);
        cm.setGuid(time);
        cm.setExtra(extra);
        com.evrerel.ercs.app.db.bean.Message message = MessageManager.getInstance().getMessageReceiver().onReceivedChatMessage(cm, false);
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    public static com.evrerel.ercs.app.db.bean.Message text(long uid, String text, long time) {
        return chat(uid, new TextMessageBody(text), null, time);
    }

    /** Adds a contact once the first contact sync is stored (its full reload clears the table). */
    public static void contact(long uid, String name) {
        com.evrerel.ercs.AppHost.waitFor("the first contact sync", () -> AccountManager.getInstance().getAccount().getCorpContactUpdateTime() > 0);
        ContactDaoHelper.getInstance().addData(new Contact(String.valueOf(uid), name, "1390000" + uid, "", "", 0L, "", "", "", "", false, "1"));
    }

    /** A person's tap: some time after the last one (ViewUtil.canClick ignores quick repeats). */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the visible view of {@code root} (a dialog's window, say) that shows {@code text}. */
    public static void tapText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        tap(found);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list laid out on a phone-sized area. */
    public static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The visible texts of a view, each followed by "|". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
