package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.widget.Switch;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.stub.XmppServer;
import com.selrilin.sdk.entity.CMMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {
    @Rule
    public final ImHost im = new ImHost();

    @Test
    public void muteSwitchSilencesTheGroupOnTheServer() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        Activity main = im.login("13800000001", "secret1");
        GroupEQ group = GroupManager.getInstance().creatGroupChat("项目组", "", "张三", ImHost.imUser(a, corp),
                Collections.singletonList(new CMMember(ImHost.imUser(b, corp), "李四")));

        ChatDetailActivity.startChatDetailActivityWithGroup(main, group.getGroup_id());
        Activity detail = AppHost.next(main);
        ((Switch) detail.findViewById(R.id.switch_msg_detail_mute)).setChecked(true);

        Set<String> silenced = im.xmpp.silenced.get(ImHost.jid(a, corp).toLowerCase());
        assertTrue(silenced.contains((group.getGroup_id() + "#" + BuildConfig.KEY_CMCC + "@" + XmppServer.GROUP_DOMAIN).toLowerCase()));
    }
}
