package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthInfoActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void adminSubmitsTheLicencePictureForCertification() throws Exception {
        long corp = api.addCorp("甲公司", api.addUser("13800000151", "secret", "施三"));
        Activity main = Steps.mainTabs("13800000151", "secret");
        Activity team = Steps.open(main, main.findViewById(R.id.rl_menu_left_accounts));
        Activity info = Steps.open(team, team.findViewById(R.id.tv_team_account_ll));
        AppHost.waitFor("the certification state", () -> info.findViewById(R.id.button).getVisibility() == View.VISIBLE
                && info.findViewById(R.id.fl_state).getVisibility() == View.GONE);

        Activity authorize = Steps.open(info, info.findViewById(R.id.button));
        File licence = new File(authorize.getCacheDir(), "licence.jpg");
        try (FileOutputStream out = new FileOutputStream(licence)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Steps.tap(authorize.findViewById(R.id.button));
        Shadows.shadowOf(authorize).receiveResult(Shadows.shadowOf(authorize).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_imgs", new ArrayList<>(Collections.singletonList(licence.getAbsolutePath()))));
        Activity submit = AppHost.next(authorize);
        Steps.tap(submit.findViewById(R.id.button));

        Activity result = AppHost.awaitNext(submit);
        assertEquals(SubmitResultActivity.class, result.getClass());
        assertEquals(1, api.accounts.authorizations.get(corp).getIntValue("state"));
        assertTrue(api.accounts.authorizations.get(corp).getString("license_pic_big").startsWith(api.getBaseUrl() + "/pafs/files/"));
        assertEquals(2, AccountManager.getInstance().getAccount().getLoginCorporation().getAuthed());
    }
}
