package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.message.ImHost;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MessageActivity2Test.Microphone.class)
public class MessageActivity2Test {
    @Rule
    public final ImHost im = new ImHost();

    @Test
    public void textToAnotherUserIsReceiptedDeliveredAndTheAnswerStored() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        Activity main = im.login("13800000001", "secret1");
        XMPPTCPConnection other = im.client("13800000002", "secret2", corp, "Smack");
        PacketCollector inbox = other.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));

        Contact li = new Contact(String.valueOf(b));
        li.setName("李四");
        MessageActivity2.startMessageActivityFromContactDetail(main, li);
        Activity chat = AppHost.next(main);
        ((EditText) chat.findViewById(R.id.send_et)).setText("你好");
        im.answerAfter(() -> chat.findViewById(R.id.send_btn).performClick());

        final org.jivesoftware.smack.packet.Message[] got = new org.jivesoftware.smack.packet.Message[1];
        AppHost.waitFor("the text at the other user", () -> (got[0] = (org.jivesoftware.smack.packet.Message) inbox.pollResult()) != null);
        assertEquals("你好", got[0].getBody());
        AppHost.waitFor("the receipt", () -> ImHost.stored("你好").getStatus() == 2);
        assertEquals(got[0].getGuid(), (long) ImHost.stored("你好").getGuid());

        ImHost.send(other, ImHost.jid(a, corp), org.jivesoftware.smack.packet.Message.Type.chat, "收到");
        AppHost.waitFor("the answer stored", () -> ImHost.stored("收到") != null);
        assertEquals(1, (int) ImHost.stored("收到").getSend_recv());
        other.disconnect();
    }

    /** A and B in one corp, A logged in with the chat to B open; B a plain client whose chat messages are collected. */
    private long a, b, corp;
    private XMPPTCPConnection other;
    private PacketCollector inbox;

    private Activity openChatWithOther() throws Exception {
        a = im.api.addUser("13800000001", "secret1", "张三");
        b = im.api.addUser("13800000002", "secret2", "李四");
        corp = im.api.addCorp("示例公司", a, b);
        Activity main = im.login("13800000001", "secret1");
        other = im.client("13800000002", "secret2", corp, "Smack");
        inbox = other.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
        Contact li = new Contact(String.valueOf(b));
        li.setName("李四");
        MessageActivity2.startMessageActivityFromContactDetail(main, li);
        return AppHost.next(main);
    }

    private org.jivesoftware.smack.packet.Message received() {
        final org.jivesoftware.smack.packet.Message[] got = new org.jivesoftware.smack.packet.Message[1];
        AppHost.waitFor("a message at the other user", () -> (got[0] = (org.jivesoftware.smack.packet.Message) inbox.pollResult()) != null);
        return got[0];
    }

    /** Taps a "+" panel button of the chat and answers the screen it starts with {@code result}. */
    private static void plugAndAnswer(Activity chat, int button, android.content.Intent result) {
        chat.findViewById(R.id.plus_btn).performClick();
        chat.findViewById(button).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result);
    }

    private static com.evrerel.ercs.app.db.bean.Message storedOfType(int sendRecv, int contentType) {
        for (Object o : com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getAllData()) {
            com.evrerel.ercs.app.db.bean.Message m = (com.evrerel.ercs.app.db.bean.Message) o;
            if (m.getSend_recv() == sendRecv && m.getContent_type() == contentType) return m;
        }
        return null;
    }

    @Test
    public void pictureIsUploadedSentAndAPictureFromTheOtherIsStored() throws Exception {
        Activity chat = openChatWithOther();
        java.io.File picture = new java.io.File(chat.getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        plugAndAnswer(chat, R.id.send_plus_image_btn, new android.content.Intent()
                .putStringArrayListExtra("select_imgs", new java.util.ArrayList<>(java.util.Collections.singletonList(picture.getAbsolutePath()))));

        org.jivesoftware.smack.packet.Message got = received();
        org.jivesoftware.smack.packet.DefaultPacketExtension file = got.getExtension("x", "jabber:x:fileMessageExtention");
        String link = file.getValue("original_link");
        assertTrue(link, link.startsWith(im.api.getBaseUrl() + "/pafs/im/"));
        AppHost.waitFor("the picture sent", () -> storedOfType(0, 1).getStatus() == 2);
        assertEquals(link, storedOfType(0, 1).getOrigin_url());

        org.jivesoftware.smack.packet.Message back = new org.jivesoftware.smack.packet.Message(ImHost.jid(a, corp), org.jivesoftware.smack.packet.Message.Type.chat);
        back.setBody(got.getBody());
        back.addExtension(file);
        other.sendPacket(back);
        AppHost.waitFor("the picture from the other stored", () -> storedOfType(1, 1) != null);
        assertEquals(link, storedOfType(1, 1).getOrigin_url());
        other.disconnect();
    }

    @Test
    public void locationPickedOnTheMapIsSentAsText() throws Exception {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        com.evrerel.ercs.stub.AmapStandIn.addPlace("天安门", "北京市东城区", 39.9004, 116.4003);
        Activity chat = openChatWithOther();
        chat.findViewById(R.id.plus_btn).performClick();
        chat.findViewById(R.id.send_location_message_btn).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(chat).peekNextStartedActivityForResult().intent;
        Activity map = AppHost.next(chat);
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) map.findViewById(R.id.locations_rv);
        AppHost.waitFor("the nearby place", () -> rows.getAdapter().getItemCount() == 2);
        com.evrerel.ercs.message.Incoming.tap(com.evrerel.ercs.message.Incoming.laidOut(map, R.id.locations_rv).getChildAt(1));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        org.robolectric.Shadows.shadowOf(map).clickMenuItem(R.id.action_location_send);
        // the map takes its screenshot when it draws its next frame
        android.view.View drawn = map.findViewById(R.id.map);
        drawn.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        AppHost.waitFor("the picked place", map::isFinishing);
        org.robolectric.Shadows.shadowOf(chat).receiveResult(started, org.robolectric.Shadows.shadowOf(map).getResultCode(), org.robolectric.Shadows.shadowOf(map).getResultIntent());

        org.jivesoftware.smack.packet.Message got = received();
        assertTrue(got.getBody(), got.getBody().contains("39.9004"));
        assertEquals("location", ((com.selrilin.sdk.extentions.ExtraMessageData) got.getExtension("x", "jabber:x:message:extraData")).getExtraData());
        AppHost.waitFor("the location sent", () -> storedOfType(0, 10).getStatus() == 2);
        assertEquals("天安门", storedOfType(0, 10).getTitle());
        other.disconnect();
    }

    @Test
    public void typedLinkIsSentWithThePagePreview() throws Exception {
        Activity chat = openChatWithOther();
        // a page of the API host itself, which the stand-in fetches as any other
        String url = im.api.discover.addPage("news", "<html><head><title>季度报告</title><meta name=\"description\" content=\"收入增长\"></head></html>") + "?from=chat";
        ((EditText) chat.findViewById(R.id.send_et)).setText(url);
        chat.findViewById(R.id.send_btn).performClick();

        org.jivesoftware.smack.packet.Message got = received();
        com.alibaba.fastjson.JSONObject card = com.alibaba.fastjson.JSON.parseObject(got.getBody());
        assertEquals("季度报告", card.getString("subject"));
        assertEquals("收入增长", card.getString("preview"));
        assertEquals(url, card.getString("contentUrl"));
        AppHost.waitFor("the link sent", () -> storedOfType(0, 12).getStatus() == 2);
        other.disconnect();
    }

    @Test
    public void pastingReplacesTheSelectedTextAndAClipWithoutTextLeavesTheField() throws Exception {
        Activity chat = openChatWithOther();
        EditText field = chat.findViewById(R.id.send_et);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        field.setText("明天开会");
        field.requestFocus();
        field.setSelection(0, 2);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("clip_text", "后天"));
        field.onTextContextMenuItem(android.R.id.paste);
        assertEquals("后天开会", field.getText().toString());

        // a picture copied in another app: the clip holds a uri and no text
        clipboard.setPrimaryClip(android.content.ClipData.newRawUri("picture", android.net.Uri.parse("content://media/external/images/media/1")));
        field.onTextContextMenuItem(android.R.id.paste);
        assertEquals("后天开会", field.getText().toString());
        other.disconnect();
    }

    @Test
    public void voiceHeldOnTheTalkButtonIsUploadedAndSentWithItsLength() throws Exception {
        Activity chat = openChatWithOther();
        chat.findViewById(R.id.voice_btn).performClick();
        record(chat.findViewById(R.id.voice_working_btn), 2);

        org.jivesoftware.smack.packet.DefaultPacketExtension file = received().getExtension("x", "jabber:x:fileMessageExtention");
        assertEquals("2", file.getValue("duration"));
        assertTrue(file.getValue("original_link").startsWith(im.api.getBaseUrl() + "/pafs/im/"));
        AppHost.waitFor("the voice sent", () -> storedOfType(0, 2).getStatus() == 2);

        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        android.view.View bubble = com.evrerel.ercs.message.Incoming.laidOut(chat, R.id.lv_message).findViewById(R.id.tv_msg_list_item_voice_to_content);
        bubble.performClick();
        assertTrue(com.evrerel.ercs.common.utils.VoicePlayer.getInstance().isPlaying());
        other.disconnect();
    }

    /** The phone's microphone: Robolectric's MediaRecorder writes nothing; this one, as a device's, begins its output file on start. */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class Microphone extends org.robolectric.shadows.ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        protected void start() {
            super.start();
            try {
                java.nio.file.Files.write(java.nio.file.Paths.get(getOutputPath()), "#!AMR\n".getBytes("US-ASCII"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Holds a finger on the input view's talk button until {@code seconds} are recorded, then lifts it. */
    public static void record(android.view.View talk, int seconds) {
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.waitFor(seconds + " s recorded", () -> com.evrerel.ercs.common.utils.VoiceRecorder.getInstance().getVoiceDuration() >= seconds);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void cloudHistoryShowsTheServersMessagesOfTheChat() throws Exception {
        Activity chat = openChatWithOther();
        ImHost.send(other, ImHost.jid(a, corp), org.jivesoftware.smack.packet.Message.Type.chat, "第一条");
        ImHost.send(other, ImHost.jid(a, corp), org.jivesoftware.smack.packet.Message.Type.chat, "第二条");
        AppHost.waitFor("both stored", () -> ImHost.stored("第二条") != null);
        com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().deleteList(java.util.Arrays.asList(ImHost.stored("第一条"), ImHost.stored("第二条")));

        chat.findViewById(R.id.plus_btn).performClick();
        chat.findViewById(R.id.get_plus_message_btn).performClick();
        Activity cloud = AppHost.next(chat);
        AppHost.waitFor("the server's history", () -> {
            String shown = com.evrerel.ercs.message.Incoming.texts(com.evrerel.ercs.message.Incoming.laidOut(cloud, R.id.lv_message));
            return shown.contains("第一条|") && shown.contains("第二条|");
        });
        other.disconnect();
    }

    @Test
    public void aMessageForwardedFromTheChatReachesThePickedContactAndIsStoredInItsChat() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long c = im.api.addUser("13800000003", "secret3", "王五");
        long corp = im.api.addCorp("示例公司", a, b, c);
        Activity main = com.evrerel.ercs.contact.ContactSteps.loginAndSync("13800000001", "secret1");
        im.startService();
        XMPPTCPConnection wang = im.client("13800000003", "secret3", corp, "Smack");
        PacketCollector wangInbox = wang.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
        com.evrerel.ercs.message.Incoming.text(b, "周五开会", 1000000L);
        MessageActivity2.startMessageActivityFromConversation(main, Long.parseLong(ImHost.stored("周五开会").getConversation_id()));
        Activity chat = AppHost.next(main);

        com.evrerel.ercs.message.Incoming.laidOut(chat, R.id.lv_message).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.tv_msg_list_item_text_from_content).performLongClick();
        com.evrerel.ercs.mail.MailHost.tapDialogRow("转发");
        Activity picker = AppHost.next(chat);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("王五"));
        com.evrerel.ercs.contact.activity.SelectContactActivityTest.pick(picker, "王五");
        picker.findViewById(R.id.tv_title_bar_next).performClick();

        final org.jivesoftware.smack.packet.Message[] got = new org.jivesoftware.smack.packet.Message[1];
        AppHost.waitFor("the forward at 王五", () -> (got[0] = (org.jivesoftware.smack.packet.Message) wangInbox.pollResult()) != null);
        assertEquals("周五开会", got[0].getBody());
        long toWang = com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper.getInstance().getConversationByAddress(com.evrerel.ercs.message.Incoming.address(c)).getId();
        java.util.List<?> inWangsChat = com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getAllMessageByConversation(toWang);
        assertEquals(1, inWangsChat.size());
        com.evrerel.ercs.app.db.bean.Message forwarded = (com.evrerel.ercs.app.db.bean.Message) inWangsChat.get(0);
        assertEquals("周五开会", forwarded.getContent());
        AppHost.waitFor("the forward receipted", () -> com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getDataById("" + forwarded.getId()).getStatus() == 2);
        assertTrue(picker.isFinishing());
        wang.disconnect();
    }
}
