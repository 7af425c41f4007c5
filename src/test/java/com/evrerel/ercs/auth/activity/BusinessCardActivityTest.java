package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.message.Incoming;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BusinessCardActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    private String key;

    /** Opens the card screen of 何一, whose card on the server reads "甲公司 何一", once it shows. */
    private Activity openCard() {
        long uid = api.addUser("13900000131", "secret", "何一");
        long corp = api.addCorp("甲公司", uid);
        key = corp + ":" + uid;
        api.accounts.cards.put(key, new String[]{"7", "甲公司 何一"});
        Activity main = Steps.mainTabs("13900000131", "secret");
        Activity card = Steps.open(main, main.findViewById(R.id.ll_card));
        EditText text = card.findViewById(R.id.input_card_dynamic);
        AppHost.waitFor("the card", () -> "甲公司 何一".equals(text.getText().toString()));
        return card;
    }

    @Test
    public void theCardShownIsUpdatedOnTheServer() {
        Activity card = openCard();
        EditText text = card.findViewById(R.id.input_card_dynamic);

        text.setText("甲公司 销售部 何一");
        Steps.tap(card.findViewById(R.id.tv_title_bar_next));
        AppHost.waitFor("the update", card::isFinishing);
        assertEquals("甲公司 销售部 何一", api.accounts.cards.get(key)[1]);
        assertEquals("7", api.accounts.cards.get(key)[0]);
    }

    @Test
    public void aSymbolAloneIsDroppedFromTheTextAndBackAsksBeforeLeavingItUnsaved() {
        Activity card = openCard();
        EditText text = card.findViewById(R.id.input_card_dynamic);

        text.setText("甲公司 何一 \u260e13900000131 转 8");
        assertEquals("甲公司 何一 13900000131 转 8", text.getText().toString());

        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(card.isFinishing());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing() && Incoming.texts(tip.getWindow().getDecorView()).contains("你输入的工作名片还没有保存，是否退出？"));
        assertEquals("甲公司 何一 13900000131 转 8", text.getText().toString());
    }
}
