package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskEditDesActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void descriptionWithTextAndAPictureIsUploadedAndSaved() throws Exception {
        long me = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", me);
        long task = api.tasks.addTask(corp, me, "写周报");
        Activity detail = TaskDetailActivityTest.openDetail("写周报");
        waitFor("the header", () -> ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);
        ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildAt(0).findViewById(R.id.description_tv).performClick();
        Activity edit = AppHost.awaitNext(detail);
        assertEquals(TaskEditDesActivity.class, edit.getClass());

        ListView list = (ListView) edit.findViewById(R.id.task_rv);
        waitFor("the text field", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.content_et) != null);
        ((EditText) list.getChildAt(0).findViewById(R.id.content_et)).setText("周五前交给经理");
        File picture = new File(edit.getCacheDir(), "chart.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // taps closer than ViewUtil.canClick allows are dropped
        edit.findViewById(R.id.image_ib).performClick();
        Intent chooser = Shadows.shadowOf(edit).getNextStartedActivity();
        Shadows.shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_imgs", new ArrayList<>(Collections.singletonList(picture.getAbsolutePath()))));
        edit.findViewById(R.id.title_ok_btn).performClick();

        waitFor("the description on the server", () -> !api.tasks.task(task).comment.isEmpty());
        JSONArray saved = JSON.parseArray(api.tasks.task(task).comment);
        assertEquals("周五前交给经理", saved.getJSONObject(0).getString("content"));
        assertTrue(saved.toJSONString(), saved.stream().anyMatch(o -> "image".equals(((com.alibaba.fastjson.JSONObject) o).getString("type"))
                && ((com.alibaba.fastjson.JSONObject) o).getString("content").startsWith(api.getBaseUrl() + "/pafs/files/")));
        waitFor("the editor to close", edit::isFinishing);
    }
}
