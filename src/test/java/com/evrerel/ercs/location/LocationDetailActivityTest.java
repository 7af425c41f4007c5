package com.evrerel.ercs.location;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ApiServer;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Incoming.reset();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void aReceivedLocationOpensOnItsPlace() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", uid);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        Incoming.contact(20001, "李四");
        Incoming.chat(20001, new TextMessageBody("{\"latitude\":\"39.9\",\"longitude\":\"116.4\",\"title\":\"天安门广场\","
                + "\"address\":\"北京市东城区东长安街\",\"url\":\"" + api.getBaseUrl() + "/none.png\"}"), "location", 1300000L);
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);

        RecyclerView list = Incoming.laidOut(chat, R.id.lv_message);
        Incoming.tap(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.biv_msg_list_item_location_from_pic));
        Activity place = AppHost.next(chat);
        assertEquals(LocationDetailActivity.class, place.getClass());
        assertEquals(39.9, place.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertTrue(AppHost.screen(place), AppHost.screen(place).contains("天安门广场\n北京市东城区东长安街"));
    }
}
