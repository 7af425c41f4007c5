package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.task.fragment.TaskTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evrerel.ercs.task.TaskHost.rows;
import static com.evrerel.ercs.task.TaskHost.titles;
import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = com.evrerel.ercs.message.activity.MessageActivity2Test.Microphone.class)
public class TaskDetailActivityTest {
    private ApiServer api;
    private long me;
    private long other;
    private long corp;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        me = api.addUser("13800000001", "secret1", "张三");
        other = api.addUser("13800000002", "secret2", "李四");
        corp = api.addCorp("示例公司", me, other);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Logs in, opens the task tab and taps the row of the task {@code name}. */
    static Activity openDetail(String name) {
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task row", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains(name));
        rows(main, TaskTabFragment.Tab.ONGOING).get(titles(main, TaskTabFragment.Tab.ONGOING).indexOf(name)).performClick();
        return AppHost.awaitNext(main);
    }

    static EditText titleField(Activity detail) {
        RecyclerView rv = (RecyclerView) detail.findViewById(R.id.task_rv);
        return (EditText) rv.getChildAt(0).findViewById(R.id.title_tv);
    }

    @Test
    public void editingTheTitleRenamesTheTaskOnTheServer() {
        long task = api.tasks.addTask(corp, me, "写周报", other);
        Activity detail = openDetail("写周报");
        assertEquals(TaskDetailActivity.class, detail.getClass());

        waitFor("the header", () -> ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);
        EditText title = titleField(detail);
        title.requestFocus();
        title.setText("写季度报告");
        detail.findViewById(R.id.title_ok_btn).performClick();

        waitFor("the new title", () -> "写季度报告".contentEquals(detail.getTitle()));
        assertEquals("写季度报告", api.tasks.task(task).name);
    }

    /** The texts of the dynamic rows (content_tv) in the detail list. */
    static java.util.List<String> dynamicTexts(Activity detail) {
        java.util.List<String> out = new java.util.ArrayList<>();
        RecyclerView rv = (RecyclerView) detail.findViewById(R.id.task_rv);
        for (int i = 1; i < rv.getChildCount(); i++) {
            android.view.View tv = rv.getChildAt(i).findViewById(R.id.content_tv);
            if (tv instanceof android.widget.TextView) out.add(((android.widget.TextView) tv).getText().toString());
        }
        return out;
    }

    @Test
    public void textCommentsGoToTheServerAndOtherMembersCommentsShow() {
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        api.tasks.addDynamic(task, other, "text", "场地定了吗");
        Activity detail = openDetail("准备发布会");
        waitFor("the other member's comment", () -> dynamicTexts(detail).contains("场地定了吗"));

        ((EditText) detail.findViewById(R.id.send_et)).setText("定了，在三楼");
        detail.findViewById(R.id.send_btn).performClick();

        waitFor("the comment on the server", () -> api.tasks.task(task).dynamics.stream()
                .anyMatch(d -> "定了，在三楼".equals(d.getString("content")) && String.valueOf(me).equals(d.getString("creator_id"))));
        waitFor("the sent comment", () -> dynamicTexts(detail).contains("定了，在三楼"));
    }

    @Test
    public void pickingADeadlineSetsItOnTheServer() {
        long task = api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        waitFor("the header", () -> ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);

        ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildAt(0).findViewById(R.id.time_tr).performClick();
        com.evrerel.ercs.task.TaskHost.clickInDialog(detail.getString(R.string.task_make_ok));

        waitFor("the deadline on the server", () -> api.tasks.task(task).deadline > 0);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(api.tasks.task(task).deadline);
        assertEquals(0, c.get(java.util.Calendar.MINUTE));
        org.junit.Assert.assertTrue(api.tasks.task(task).deadline > System.currentTimeMillis());
    }

    @Test
    public void confirmingTheDeadlineDialogKeepsTheTasksDeadline() {
        long task = api.tasks.addTask(corp, me, "写周报");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 3);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        api.tasks.task(task).deadline = c.getTimeInMillis();
        Activity detail = openDetail("写周报");
        waitFor("the header", () -> ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);

        ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildAt(0).findViewById(R.id.time_tr).performClick();
        com.evrerel.ercs.task.TaskHost.clickInDialog(detail.getString(R.string.task_make_ok));

        waitFor("the update answered", () -> detail.getString(R.string.update_task_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(c.getTimeInMillis(), api.tasks.task(task).deadline);
    }

    @Test
    public void pictureCommentIsUploadedThenPosted() throws Exception {
        long task = api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        java.io.File picture = new java.io.File(detail.getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }

        detail.findViewById(R.id.plus_btn).performClick();
        detail.findViewById(R.id.send_plus_image_btn).performClick();
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(com.evrerel.ercs.message.activity.ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        android.content.Intent chosen = new android.content.Intent()
                .putStringArrayListExtra("select_imgs", new java.util.ArrayList<>(java.util.Collections.singletonList(picture.getAbsolutePath())));
        org.robolectric.Shadows.shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, chosen);

        waitFor("the picture comment on the server", () -> api.tasks.task(task).dynamics.stream()
                .anyMatch(d -> "picture".equals(d.getString("content_type"))));
        String content = api.tasks.task(task).dynamics.stream().filter(d -> "picture".equals(d.getString("content_type")))
                .findFirst().get().getString("content");
        org.junit.Assert.assertTrue(content, content.startsWith(api.getBaseUrl() + "/pafs/files/") && content.contains("w=") && content.contains("h="));
    }

    @Test
    public void picturesWithoutASizeQueryShowAndOpen() {
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        String link = api.getBaseUrl() + "/pafs/files/1"; // as another client stores a picture: no "?h=..&w=.."
        api.tasks.task(task).comment = "[{\"type\":\"image\",\"content\":\"" + link + "\"}]";
        api.tasks.task(task).quote = "{\"type\":\"message\",\"list\":[{\"createId\":\"" + other + "\",\"time\":1000000,\"content\":\"" + link + "\",\"content_type\":\"picture\"}]}";
        api.tasks.addDynamic(task, other, "picture", link);
        Activity detail = openDetail("准备发布会");
        RecyclerView rv = (RecyclerView) detail.findViewById(R.id.task_rv);
        waitFor("the picture comment", () -> pictureRow(rv) != null);

        android.view.View described = ((android.view.ViewGroup) rv.getChildAt(0).findViewById(R.id.description_ll)).getChildAt(0).findViewById(R.id.content_iv);
        org.junit.Assert.assertNotEquals(0, described.getLayoutParams().width);
        pictureRow(rv).findViewById(R.id.content_iv).performClick();
        assertEquals(com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        rv.getChildAt(0).findViewById(R.id.description_ll).performClick();
        Activity edit = AppHost.awaitNext(detail);
        android.widget.ListView list = (android.widget.ListView) edit.findViewById(R.id.task_rv);
        waitFor("the description's picture", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.content_iv) != null);
    }

    /** The first row of the detail list below the header that shows a picture, or null. */
    private static android.view.View pictureRow(RecyclerView rv) {
        for (int i = 1; i < rv.getChildCount(); i++) {
            if (rv.getChildAt(i).findViewById(R.id.content_iv) != null) return rv.getChildAt(i);
        }
        return null;
    }

    /** The row of the detail list whose content_tv shows {@code text}, or null. */
    static android.view.View dynamicRow(Activity detail, String text) {
        RecyclerView rv = (RecyclerView) detail.findViewById(R.id.task_rv);
        for (int i = 1; i < rv.getChildCount(); i++) {
            android.view.View tv = rv.getChildAt(i).findViewById(R.id.content_tv);
            if (tv instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) tv).getText())) return rv.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aRefusedCommentCanBeResent() {
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        Activity detail = openDetail("准备发布会");
        api.tasks.task(task).complete = true; // closed meanwhile by the other member: the server refuses comments

        ((EditText) detail.findViewById(R.id.send_et)).setText("定了，在三楼");
        detail.findViewById(R.id.send_btn).performClick();
        String resend = detail.getString(R.string.task_click_resend);
        waitFor("the failed comment", () -> dynamicRow(detail, "定了，在三楼") != null
                && resend.contentEquals(((android.widget.TextView) dynamicRow(detail, "定了，在三楼").findViewById(R.id.time_tv)).getText()));

        api.tasks.task(task).complete = false; // reopened
        dynamicRow(detail, "定了，在三楼").findViewById(R.id.time_tv).performClick();

        waitFor("the resent comment on the server", () -> api.tasks.task(task).dynamics.stream()
                .anyMatch(d -> "定了，在三楼".equals(d.getString("content"))));
        waitFor("the row marked sent", () -> sent(detail, "定了，在三楼"));
    }

    /** The comment's row shows its time: neither "sending" nor "resend" (after a failure). */
    private boolean sent(Activity detail, String text) {
        android.view.View row = dynamicRow(detail, text);
        return row != null && !java.util.Arrays.asList(detail.getString(R.string.task_click_resend), detail.getString(R.string.task_sending))
                .contains(((android.widget.TextView) row.findViewById(R.id.time_tv)).getText().toString());
    }

    @Test
    public void addingAPersonFromTheMemberListMakesThemAMember() {
        long third = api.addUser("13800000003", "secret3", "王五");
        api.addMember(corp, third, 1);
        long task = api.tasks.addTask(corp, me, "写周报", other);
        Activity detail = openDetail("写周报");
        waitFor("the contacts", () -> com.evrerel.ercs.main.manager.AccountManager.getInstance().getAccount().getCorpContactUpdateTime() > 0
                && ((RecyclerView) detail.findViewById(R.id.task_rv)).getChildCount() > 0);

        com.evrerel.ercs.discover.DiscoverTabs.click(((RecyclerView) detail.findViewById(R.id.task_rv)).getChildAt(0).findViewById(R.id.member_tr));
        Activity members = AppHost.next(detail);
        waitFor("the members", () -> AppHost.screen(members).contains("李四"));
        com.evrerel.ercs.discover.DiscoverTabs.click(members.findViewById(R.id.tv_title_bar_next)); // 添加
        Activity picker = AppHost.next(members);
        waitFor("the picker", () -> AppHost.screen(picker).contains("王五"));
        android.widget.ListView list = (android.widget.ListView) picker.findViewById(R.id.main_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (com.evrerel.ercs.message.Incoming.texts(list.getChildAt(i)).contains("王五")) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        com.evrerel.ercs.discover.DiscoverTabs.click(picker.findViewById(R.id.tv_title_bar_next));

        waitFor("the new member on the server", () -> api.tasks.task(task).members.contains(third));
        waitFor("the member list", () -> AppHost.screen(members).contains("王五"));
    }

    @Test
    public void voiceCommentHeldOnTheTalkButtonIsUploadedPostedAndPlaysWhenTapped() throws Exception {
        long task = api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        detail.findViewById(R.id.voice_btn).performClick();
        com.evrerel.ercs.message.activity.MessageActivity2Test.record(detail.findViewById(R.id.voice_working_btn), 2);

        waitFor("the voice comment on the server", () -> api.tasks.task(task).dynamics.stream()
                .anyMatch(d -> "audio".equals(d.getString("content_type"))));
        String content = api.tasks.task(task).dynamics.stream().filter(d -> "audio".equals(d.getString("content_type")))
                .findFirst().get().getString("content");
        org.junit.Assert.assertTrue(content, content.startsWith(api.getBaseUrl() + "/pafs/files/") && content.endsWith("?l=2"));
        waitFor("the voice row marked sent", () -> sent(detail, "2\""));

        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        dynamicRow(detail, "2\"").findViewById(R.id.content_btn).performClick();
        org.junit.Assert.assertTrue(com.evrerel.ercs.common.utils.VoicePlayer.getInstance().isPlaying());
    }

    @Test
    public void releasingTheTalkButtonBeforeThePostedStartRunsRecordsNothing() throws Exception {
        api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        detail.findViewById(R.id.voice_btn).performClick();
        android.view.View talk = detail.findViewById(R.id.voice_working_btn);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(600); // the 200 ms timer has fired and posted the start, which has not run yet
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        org.junit.Assert.assertFalse(com.evrerel.ercs.common.utils.VoiceRecorder.getInstance().isRecording());
    }

    @Test
    public void aMentionKeepsItsPlaceInTheSavedDraftWhenTextIsTypedBeforeIt() {
        api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        com.evrerel.ercs.task.widget.DynamicSendView send = (com.evrerel.ercs.task.widget.DynamicSendView) detail.findViewById(R.id.dynamic_send_dsv);
        EditText box = (EditText) detail.findViewById(R.id.send_et);
        box.setText("@");
        box.setSelection(1);
        com.evrerel.ercs.app.db.bean.Contact li = new com.evrerel.ercs.app.db.bean.Contact(String.valueOf(other));
        li.setName("李四");
        send.addAtContact(li);
        box.getText().insert(0, "请");
        send.finish(); // as the screen does when it closes

        Activity again = org.robolectric.Robolectric.buildActivity(TaskDetailActivity.class, detail.getIntent()).setup().get();
        EditText restored = (EditText) again.findViewById(R.id.send_et);
        waitFor("the draft", () -> restored.length() > 0);
        com.evrerel.ercs.common.utils.AtContactSpan span = restored.getText().getSpans(0, restored.length(), com.evrerel.ercs.common.utils.AtContactSpan.class)[0];
        assertEquals("@李四 ", restored.getText().subSequence(restored.getText().getSpanStart(span), restored.getText().getSpanEnd(span)).toString());
    }

    @Test
    public void afterTheSendViewIsFinishedTheEmojiButtonAndBackKeySkipTheListener() {
        api.tasks.addTask(corp, me, "写周报");
        Activity detail = openDetail("写周报");
        com.evrerel.ercs.task.widget.DynamicSendView send = (com.evrerel.ercs.task.widget.DynamicSendView) detail.findViewById(R.id.dynamic_send_dsv);
        send.finish();

        detail.findViewById(R.id.emoji_btn).performClick();
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.rl_emoji_container).getVisibility());
        org.junit.Assert.assertTrue(send.onKeyBack());
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.rl_emoji_container).getVisibility());
    }

    @Test
    public void draggingTheListOfACompletedTaskKeepsTheScreen() {
        long task = api.tasks.addTask(corp, me, "订会议室");
        api.tasks.task(task).complete = true;
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the closed task", () -> titles(main, TaskTabFragment.Tab.CLOSED).contains("订会议室"));
        rows(main, TaskTabFragment.Tab.CLOSED).get(0).performClick();
        Activity detail = AppHost.awaitNext(main);
        android.view.View list = detail.findViewById(R.id.task_rv);

        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 450; y += 50) { // the list takes the drag over from the row touched first
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 500, android.view.MotionEvent.ACTION_UP, 100, 450, 0));
        assertEquals("订会议室", detail.getTitle().toString());
    }

    @Test
    public void aDeadlineMovedIntoTheFutureWhileAwayTakesTheOverdueLabelAway() {
        long task = api.tasks.addTask(corp, other, "写周报", me);
        api.tasks.task(task).deadline = System.currentTimeMillis() - 24 * 3600 * 1000L;
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task row", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("写周报"));
        rows(main, TaskTabFragment.Tab.ONGOING).get(0).performClick();
        org.robolectric.android.controller.ActivityController<TaskDetailActivity> screen = org.robolectric.Robolectric
                .buildActivity(TaskDetailActivity.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView rv = (RecyclerView) screen.get().findViewById(R.id.task_rv);
        waitFor("the overdue label", () -> rv.getChildCount() > 0 && screen.get().getString(R.string.task_is_overdue)
                .contentEquals(((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.timeOfDead_tv)).getText()));
        String before = ((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.row_time_tv)).getText().toString();

        screen.pause(); // away, while the other member moves the deadline and the task list is fetched
        long future = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L;
        api.tasks.task(task).deadline = future;
        api.tasks.task(task).modified = System.currentTimeMillis() + 60000;
        com.evrerel.ercs.task.manager.TaskMgr.getInstance().getTaskListFormWeb(null, 0);
        waitFor("the new deadline stored", () -> future == com.evrerel.ercs.task.manager.TaskMgr.getInstance().getTaskById(task).getTimeOfDead());
        screen.resume();
        waitFor("the new deadline shown", () -> !before.contentEquals(((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.row_time_tv)).getText()));

        assertEquals("", ((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.timeOfDead_tv)).getText().toString());
    }

    /** The comment bar's emoji panel built for the new emoji type gets the emoji pages too. */
    @Test
    public void theEmojiPanelForTheNewEmojiTypeHasItsPages() {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        android.view.View bar = android.view.LayoutInflater.from(activity).inflate(R.layout.widget_dynamic_sendview, null);
        new com.evrerel.ercs.message.manager.EmojiManager(activity).initEmojiGrid(bar, (EditText) bar.findViewById(R.id.send_et),
                com.evrerel.ercs.message.manager.EmojiManager.TYPE_EMOJI_NEW);
        org.junit.Assert.assertTrue(((android.support.v4.view.ViewPager) bar.findViewById(R.id.vp_emoji)).getAdapter().getCount() > 0);
    }
}
