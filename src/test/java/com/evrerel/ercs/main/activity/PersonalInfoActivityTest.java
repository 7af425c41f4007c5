package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    /** Logs in, opens the name dialog from the profile, edits its field and confirms. */
    private static void rename(String phone, java.util.function.Consumer<EditText> edit) {
        Activity main = Steps.mainTabs(phone, "secret");
        Activity profile = Steps.open(main, main.findViewById(R.id.tv_account_info));
        Steps.tap(profile.findViewById(R.id.rl_person_name));
        edit.accept(Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class));
        Steps.tapInDialog("确定");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void renameChangesTheNameOnTheServerAndInTheAccount() {
        long uid = api.addUser("13800000081", "secret", "蒋五");
        api.addCorp("甲公司", uid);
        rename("13800000081", field -> field.setText("蒋五一"));

        AppHost.waitFor("the new name", () -> "蒋五一".equals(AccountManager.getInstance().getAccount().getName()));
        assertEquals("蒋五一", api.users.get(uid).name);
    }

    @Test
    public void renamingALongNameSavesItWithoutTheShownLineBreak() {
        long uid = api.addUser("13800000083", "secret", "欧阳明月清风徐来水波不兴");
        api.addCorp("甲公司", uid);
        rename("13800000083", field -> field.append("甲"));

        AppHost.waitFor("the new name", () -> AccountManager.getInstance().getAccount().getName().endsWith("甲"));
        assertEquals("欧阳明月清风徐来水波不兴甲", api.users.get(uid).name);
    }

    @Test
    public void avatarIsCroppedUploadedAndShown() throws Exception {
        long uid = api.addUser("13800000082", "secret", "蒋六");
        api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs("13800000082", "secret");
        Activity profile = Steps.open(main, main.findViewById(R.id.tv_account_info));
        java.io.File picture = new java.io.File(profile.getCacheDir(), "me.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Steps.tap(profile.findViewById(R.id.rl_avatar));
        org.robolectric.Shadows.shadowOf(profile).receiveResult(org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new android.content.Intent().putStringArrayListExtra("select_imgs", new java.util.ArrayList<>(java.util.Collections.singletonList(picture.getAbsolutePath()))));
        Activity clip = AppHost.next(profile);
        assertEquals(PortraitClipActivity.class, clip.getClass());
        Steps.tap(clip.findViewById(R.id.tv_title_bar_next));

        AppHost.waitFor("the upload", clip::isFinishing);
        assertEquals(api.users.get(uid).avatarTime, AccountManager.getInstance().getAccount().getAvatarTime());
        new android.app.Instrumentation().callActivityOnResume(profile); // back on the profile once the clip screen closes
        Steps.tap(profile.findViewById(R.id.riv_account_portrait));
        Activity show = AppHost.next(profile);
        assertEquals(ShowAvatarActivity.class, show.getClass());
        assertEquals(com.evrerel.ercs.common.utils.app.HttpEqClient.Account.getUerHeadUrl(String.valueOf(uid), api.users.get(uid).avatarTime, false),
                show.getIntent().getStringExtra("avatarUrl"));
    }
}
