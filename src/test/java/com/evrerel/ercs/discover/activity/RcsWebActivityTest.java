package com.evrerel.ercs.discover.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.location.GaoDeLocationActivity;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RcsWebActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        DiscoverTabs.allowClicks();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The page's script calls the bridge as window.WebContainer.x(...) would; the app answers with javascript: urls. */
    @Test
    public void pluginPageGetsTheAccountAndItsBridgeCallsAnswerBack() throws Exception {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        String link = api.discover.addPage("approve", "<html><title>审批</title><body>审批</body></html>");
        api.discover.addPlug(corp, "shenpi", "审批", link, 0);
        Activity main = DiscoverTabs.open("13800000001", "secret1");
        AppHost.waitFor("the plug-in", () -> AppHost.screen(main).contains("审批"));
        DiscoverTabs.tap(main, "审批");
        Activity page = AppHost.next(main);

        ShadowWebView web = Shadows.shadowOf((WebView) page.findViewById(R.id.rcs_web));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(link + "?token="));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("&userId=" + uid + "&admin=true&corpId=" + corp + "&h5Ver=2"));
        RcsWebActivity.WebContainer bridge = (RcsWebActivity.WebContainer) web.getJavascriptInterface("WebContainer");

        bridge.setAppTitle("我的审批");
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.screen(page).contains("我的审批"));

        bridge.setRightTextButton("提交", "#336699", "submitForm()", "");
        ShadowLooper.idleMainLooper();
        DiscoverTabs.click(DiscoverTabs.find(page.getWindow().getDecorView(), "提交"));
        assertEquals("javascript:submitForm()", web.getLastLoadedUrl());

        bridge.setMenusButton("[{menutext:'刷新',menuFunc:'reload()'}]");
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.menu_right_more).performClick();
        android.view.View menu = page.findViewById(R.id.menu_list_layout);
        assertNull(com.evrerel.ercs.discover.skydisk.activity.SkyDiskActivityTest.find(menu, com.evrerel.ercs.task.widget.DateTimePicker.class));
        DiscoverTabs.click(DiscoverTabs.find(menu, "刷新"));
        assertEquals("javascript:reload()", web.getLastLoadedUrl());

        bridge.selectContact("选择审批人", "onPicked");
        Intent pick = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
        Contact chosen = new Contact();
        chosen.setUid("10042");
        chosen.setName("李四");
        chosen.setAvatarTime(0L);
        Shadows.shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(SelectContactActivity.INTENT_REQUEST_FROM_KEY, 106).putExtra(SelectContactActivity.INTENT_TEMP, "onPicked").putExtra("list_contact", chosen));
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:onPicked(\"10042\", \"{"));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("李四"));

        bridge.getImage(1, "pic1", "onImage");
        Intent choose = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(ImageChooserActivity.class.getName(), choose.getComponent().getClassName());
        File photo = new File(page.getCacheDir(), "sign.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo.getPath());
        Shadows.shadowOf(page).receiveResult(choose, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(ImageChooserActivity.RESPONSE_TAKE_PIC_DATA, photos)
                .putExtra(ImageChooserActivity.RESPONSE_BACK_INFO_DATA, choose.getStringExtra(ImageChooserActivity.INTENT_BACK_INFO)));
        AppHost.waitFor("the uploaded picture's links", () -> web.getLastLoadedUrl().startsWith("javascript:onImage(\"pic1\","));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains(api.getBaseUrl() + "/pafs/files/"));

        bridge.shareToWeixin("", "审批单", "请审批", link);
        ShadowLooper.idleMainLooper();
        assertEquals(page.getString(R.string.share_no_install_wx), ShadowToast.getTextOfLatestToast());

        bridge.closeApp();
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    /** The page asks for a place, a person's card and a chat with that person. */
    @Test
    public void pageAsksForAPlaceAndOpensAContactAndAChat() throws Exception {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", uid, other);
        String link = api.discover.addPage("visit", "<html><title>拜访</title><body>拜访</body></html>");
        api.discover.addPlug(corp, "visit", "拜访", link, 0);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        main.findViewById(R.id.discover_tab_layout).performClick();
        AppHost.waitFor("the plug-in", () -> AppHost.screen(main).contains("拜访"));
        DiscoverTabs.tap(main, "拜访");
        Activity page = AppHost.next(main);
        ShadowWebView web = Shadows.shadowOf((WebView) page.findViewById(R.id.rcs_web));
        RcsWebActivity.WebContainer bridge = (RcsWebActivity.WebContainer) web.getJavascriptInterface("WebContainer");

        bridge.openContact(String.valueOf(other), "");
        ShadowLooper.idleMainLooper();
        Intent card = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), card.getComponent().getClassName());

        bridge.openMessage("", "13800000002");
        ShadowLooper.idleMainLooper();
        Intent chat = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(MessageActivity2.class.getName(), chat.getComponent().getClassName());
        assertEquals("李四", ((Contact) chat.getSerializableExtra("contact")).getName());

        // The map screen's answer (its pick needs Amap's search servers) comes back as it would send it.
        bridge.getLoction("place1", "onPlace");
        Intent map = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(GaoDeLocationActivity.class.getName(), map.getComponent().getClassName());
        Shadows.shadowOf(page).receiveResult(map, Activity.RESULT_OK, new Intent()
                .putExtra(GaoDeLocationActivity.TITLE, "中关村").putExtra(GaoDeLocationActivity.ADDRESS, "北京市海淀区中关村大街1号")
                .putExtra(GaoDeLocationActivity.LATITUDE, 39.98).putExtra(GaoDeLocationActivity.LONGITUDE, 116.31)
                .putExtra(GaoDeLocationActivity.BACKINFO, map.getStringExtra("backinfo")));
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:onPlace(\"place1\","));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("中关村大街1号") && web.getLastLoadedUrl().contains("39.98"));
    }
}
