package com.evrerel.ercs.discover.skydisk.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SkyDiskActivityTest {
    private ApiServer api;
    private long uid;
    private long corp;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        DiscoverTabs.allowClicks();
        uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        corp = api.addCorp("示例公司", uid, other);
        api.discover.addDiskFile(corp, other, "/合同", null);
        api.discover.addDiskFile(corp, other, "/合同/租约.txt", "租期一年".getBytes(StandardCharsets.UTF_8));
        api.discover.addDiskFile(corp, other, "/readme.txt", "hello".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    static Activity openDisk() {
        Activity main = DiscoverTabs.open("13800000001", "secret1");
        AppHost.waitFor("the discover grid", () -> AppHost.screen(main).contains("云盘"));
        DiscoverTabs.tap(main, "云盘");
        Activity disk = AppHost.next(main);
        AppHost.waitFor("the root folder", () -> AppHost.screen(disk).contains("readme.txt"));
        return disk;
    }

    /** Taps the row of the list that shows {@code name}. */
    static void open(Activity disk, String name) {
        View row = DiscoverTabs.find(disk.getWindow().getDecorView(), name);
        while (row.getId() != R.id.main_rl) {
            row = (View) row.getParent();
        }
        DiscoverTabs.click(row);
    }

    /** Chooses {@code item} in the list dialog shown last. */
    public static void choose(String item) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** The first view of that type in the tree under {@code view}, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browseAFolderUploadAFileIntoItAndDeleteIt() throws Exception {
        Activity disk = openDisk();
        open(disk, "合同");
        AppHost.waitFor("the folder", () -> AppHost.screen(disk).contains("租约.txt"));
        assertTrue(AppHost.screen(disk).contains("返回上一级"));
        assertTrue(!AppHost.screen(disk).contains("readme.txt"));

        ((Toolbar) disk.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        ShadowLooper.idleMainLooper();
        choose("选择文件");
        Intent chooser = Shadows.shadowOf(disk).getNextStartedActivity();
        assertEquals(FileChooseActivity.class.getName(), chooser.getComponent().getClassName());
        File local = new File(disk.getCacheDir(), "报价单.txt");
        Files.write(local.toPath(), "单价 100".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(local.getPath());
        Shadows.shadowOf(disk).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pathlist", picked));

        AppHost.waitFor("the upload", () -> api.discover.findDiskFile(corp, "/合同/报价单.txt") != null);
        assertArrayEquals("单价 100".getBytes(StandardCharsets.UTF_8), api.discover.findDiskFile(corp, "/合同/报价单.txt").data);
        AppHost.waitFor("the uploaded row done", () -> AppHost.screen(disk).contains("报价单.txt") && !AppHost.screen(disk).contains("正在等待上传"));

        View row = DiscoverTabs.find(disk.getWindow().getDecorView(), "报价单.txt");
        while (row.getId() != R.id.main_rl) {
            row = (View) row.getParent();
        }
        DiscoverTabs.click(row.findViewById(R.id.delete_img));
        choose("删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        DiscoverTabs.click(DiscoverTabs.find(confirm.getWindow().getDecorView(), "删除"));
        AppHost.waitFor("the file to go", () -> !AppHost.screen(disk).contains("报价单.txt"));
        assertNull(api.discover.findDiskFile(corp, "/合同/报价单.txt"));
    }

    /** The device's photo gallery as MediaStore's provider answers it: the paths in {@code PHOTOS}. */
    public static class Gallery extends ContentProvider {
        static final List<String> PHOTOS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : PHOTOS) {
                rows.addRow(new Object[]{path});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo 合影.png in the device's gallery. */
    static File galleryPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/合影.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.PHOTOS.clear();
        Gallery.PHOTOS.add(photo.getPath());
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return photo;
    }

    /** Picks the gallery's one photo for the disk and hands the picker's answer back to the disk screen. */
    static void uploadPhoto(Activity disk) {
        ((Toolbar) disk.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        ShadowLooper.idleMainLooper();
        choose("选择相片");
        Intent started = Shadows.shadowOf(disk).peekNextStartedActivity();
        Activity chooser = AppHost.next(disk);
        GridView grid = (GridView) chooser.findViewById(R.id.gv_msg_image_chooser);
        AppHost.waitFor("the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_msg_image_chooser_item_image).performClick();
        DiscoverTabs.click(chooser.findViewById(R.id.tv_msg_image_chooser_title_bar_next));
        AppHost.waitFor("the space check", chooser::isFinishing);
        Shadows.shadowOf(disk).receiveResult(started, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
    }

    @Test
    public void pickAPhotoFromTheGalleryAndUploadIt() throws Exception {
        File photo = galleryPhoto();
        uploadPhoto(openDisk());
        AppHost.waitFor("the upload", () -> api.discover.findDiskFile(corp, "/合影.png") != null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), api.discover.findDiskFile(corp, "/合影.png").data);
    }

    @Test
    public void aPhotoIsRefusedWhenTheDiskIsFull() throws Exception {
        galleryPhoto();
        api.accounts.resourcesOf(corp).put("cloud_free", 20L);
        Activity disk = openDisk();
        uploadPhoto(disk);
        assertEquals("云盘空间不足，上传失败", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(disk), !AppHost.screen(disk).contains("合影.png"));
    }

    @Test
    public void downloadAFileAndOpenItAndPreviewADocument() throws Exception {
        api.discover.addDiskFile(corp, uid, "/资料.zip", new byte[]{80, 75, 3, 4, (byte) 0xff, 0, 7});
        Activity disk = openDisk();

        open(disk, "资料.zip");
        Activity download = AppHost.next(disk);
        DiscoverTabs.click(download.findViewById(R.id.download_btn));
        AppHost.waitFor("the download", () -> "打开".contentEquals(((Button) download.findViewById(R.id.download_btn)).getText()));
        File local = new File(FileUtil.ACCOUNT_SKYDISK + "/资料.zip");
        assertArrayEquals(new byte[]{80, 75, 3, 4, (byte) 0xff, 0, 7}, Files.readAllBytes(local.toPath()));
        DiscoverTabs.click(download.findViewById(R.id.download_btn));
        Intent view = Shadows.shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(local.getPath(), view.getData().getPath());

        open(disk, "readme.txt");
        Activity preview = AppHost.next(disk);
        ShadowWebView web = Shadows.shadowOf(find(preview.getWindow().getDecorView(), WebView.class));
        AppHost.waitFor("the preview page", () -> web.getLastLoadedUrl() != null);
        String id = api.discover.findDiskFile(corp, "/readme.txt").id;
        assertEquals(api.getBaseUrl() + "/disk_preview/" + id + "/1", web.getLastLoadedUrl());
    }

    @Test
    public void deletingAFileAlreadyGoneFromTheServerReloadsTheFolder() {
        api.discover.addDiskFile(corp, uid, "/旧版.txt", "v1".getBytes(StandardCharsets.UTF_8));
        Activity disk = openDisk();
        AppHost.waitFor("my file", () -> AppHost.screen(disk).contains("旧版.txt"));
        api.discover.disk.remove(api.discover.findDiskFile(corp, "/旧版.txt").id);

        View row = DiscoverTabs.find(disk.getWindow().getDecorView(), "旧版.txt");
        while (row.getId() != R.id.main_rl) {
            row = (View) row.getParent();
        }
        DiscoverTabs.click(row.findViewById(R.id.delete_img));
        choose("删除");
        DiscoverTabs.click(DiscoverTabs.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除"));
        AppHost.waitFor("the folder reloaded without it", () -> !AppHost.screen(disk).contains("旧版.txt"));
        assertEquals("删除失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(disk).contains("readme.txt"));
    }
}
