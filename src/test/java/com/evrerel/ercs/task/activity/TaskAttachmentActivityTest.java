package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskPreviewActivity;
import com.evrerel.ercs.discover.skydisk.activity.FileChooseActivity;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.DiscoverApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static com.evrerel.ercs.discover.skydisk.activity.SkyDiskActivityTest.choose;
import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskAttachmentActivityTest {
    private ApiServer api;
    private long me;
    private long corp;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        me = api.addUser("13800000001", "secret1", "张三");
        corp = api.addCorp("示例公司", me, api.addUser("13800000002", "secret2", "李四"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Opens the detail of {@code name} and taps its attachment row. */
    static Activity openAttachments(String name) {
        Activity detail = TaskDetailActivityTest.openDetail(name);
        waitFor("the header", () -> ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);
        DiscoverTabs.click(((RecyclerView) detail.findViewById(R.id.task_rv)).getChildAt(0).findViewById(R.id.attachment_tr));
        return AppHost.next(detail);
    }

    @Test
    public void aFileUploadedFromTheDetailBecomesAnAttachmentOfTheTask() throws Exception {
        long task = api.tasks.addTask(corp, me, "写周报");
        Activity attachments = openAttachments("写周报");
        assertEquals(TaskAttachmentActivity.class, attachments.getClass());

        choose("选择文件"); // no attachment yet: the screen opens with the chooser
        Intent chooser = Shadows.shadowOf(attachments).getNextStartedActivity();
        assertEquals(FileChooseActivity.class.getName(), chooser.getComponent().getClassName());
        File local = new File(attachments.getCacheDir(), "报价单.txt");
        Files.write(local.toPath(), "单价 100".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(attachments).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("pathlist", new ArrayList<>(Collections.singletonList(local.getPath()))));

        waitFor("the upload", () -> api.discover.findDiskFile(corp, "/报价单.txt") != null);
        assertEquals(String.valueOf(task), api.discover.findDiskFile(corp, "/报价单.txt").taskId);
        waitFor("the listed attachment", () -> AppHost.screen(attachments).contains("报价单.txt")
                && !AppHost.screen(attachments).contains("正在等待上传"));
    }

    @Test
    public void anAttachmentPreviewsAndItsUploaderDeletesIt() {
        long task = api.tasks.addTask(corp, me, "写周报");
        api.discover.addDiskFile(corp, me, "/readme.txt", "hello".getBytes(StandardCharsets.UTF_8)); // on the disk, not the task
        DiscoverApi.DiskFile file = api.discover.disk.get(api.discover.addDiskFile(corp, me, "/纪要.txt", "三点开会".getBytes(StandardCharsets.UTF_8)));
        file.taskId = String.valueOf(task);
        Activity attachments = openAttachments("写周报");
        waitFor("the attachment", () -> AppHost.screen(attachments).contains("纪要.txt"));
        assertEquals(false, AppHost.screen(attachments).contains("readme.txt"));

        View row = DiscoverTabs.find(attachments.getWindow().getDecorView(), "纪要.txt");
        while (row.getId() != R.id.main_rl) {
            row = (View) row.getParent();
        }
        DiscoverTabs.click(row);
        assertEquals(SkyDiskPreviewActivity.class.getName(),
                Shadows.shadowOf(attachments).getNextStartedActivity().getComponent().getClassName());

        DiscoverTabs.click(row.findViewById(R.id.delete_img));
        choose("删除");
        DiscoverTabs.click(DiscoverTabs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除"));
        waitFor("the attachment to go", () -> !AppHost.screen(attachments).contains("纪要.txt"));
        assertEquals(null, api.discover.findDiskFile(corp, "/纪要.txt"));
    }
}
