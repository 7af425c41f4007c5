package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.DiscoverApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkMomentPublishActivityTest {
    private ApiServer api;
    private long uid;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        DiscoverTabs.allowClicks();
        uid = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", uid);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private Activity openPublish(Activity feed) {
        DiscoverTabs.click(feed.findViewById(R.id.ll_share_new_things));
        return AppHost.next(feed);
    }

    private DiscoverApi.Moment onlyMoment() {
        assertEquals(1, api.discover.moments.size());
        return api.discover.moments.values().iterator().next();
    }

    @Test
    public void publishesTextWithAPictureThatLandsInTheFeed() throws Exception {
        Activity feed = WorkMomentMainActivityTest.openFeed("13800000001", "secret1");
        Activity publish = openPublish(feed);
        ((EditText) publish.findViewById(R.id.et_comment)).setText("本周总结");

        GridView pics = (GridView) publish.findViewById(R.id.pic_grid);
        pics.performItemClick(null, 0, 0);
        Intent chooser = Shadows.shadowOf(publish).getNextStartedActivity();
        assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File picture = new File(publish.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        Shadows.shadowOf(publish).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_imgs", chosen));

        DiscoverTabs.click(publish.findViewById(R.id.tv_publish));
        AppHost.waitFor("the moment to be published", publish::isFinishing);
        DiscoverApi.Moment moment = onlyMoment();
        assertEquals("本周总结", moment.content);
        JSONArray img = JSON.parseArray(moment.img);
        assertEquals(1, img.size());
        assertTrue(img.getJSONObject(0).getString("real_link").startsWith(api.getBaseUrl() + "/pafs/files/"));
        AppHost.waitFor("the new moment in the feed", () -> AppHost.screen(feed).contains("本周总结"));
    }

    @Test
    public void aTypedLinkBecomesACardThatIsSentWithTheMoment() {
        String page = api.discover.addPage("news", "<html><head><title>季度新闻</title>"
                + "<meta name=\"description\" content=\"第三季度业绩\"></head></html>");
        Activity publish = openPublish(WorkMomentMainActivityTest.openFeed("13800000001", "secret1"));

        ((EditText) publish.findViewById(R.id.et_comment)).setText("看看 " + page + " ");
        AppHost.waitFor("the link card", () -> publish.findViewById(R.id.urlcard).isShown());
        assertTrue(AppHost.screen(publish).contains("季度新闻"));

        DiscoverTabs.click(publish.findViewById(R.id.tv_publish));
        AppHost.waitFor("the moment to be published", publish::isFinishing);
        assertEquals("季度新闻", JSON.parseObject(onlyMoment().hyperlink).getString("subject"));
        assertEquals(page, JSON.parseObject(onlyMoment().hyperlink).getString("source"));
    }
}
