package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AdminApproveActivityTest {
    @Rule
    public final ImHost im = new ImHost();
    private ApiServer api;
    private long corp;

    @Before
    public void setUp() {
        api = im.api;
        corp = api.addCorp("甲公司", api.addUser("13800000051", "secret", "管理员"));
    }

    /** Someone asks to join; the admin taps the notification that the server's IM push gives and sees the request. */
    private Activity approvalScreen(long applicant) throws Exception {
        Activity main = Steps.mainTabs("13800000051", "secret");
        im.startService();
        api.accounts.apply(corp, applicant);
        android.app.NotificationManager notices = (android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor("the join notice", () -> Shadows.shadowOf(notices).getNotification(100) != null);
        Activity again = AppHost.openFromNotification(Shadows.shadowOf(notices).getNotification(100));
        Activity approve = AppHost.awaitNext(again);
        ListView list = approve.findViewById(R.id.lv_msg_admin_approve);
        AppHost.waitFor("the request", () -> AppHost.screen(approve).contains(api.users.get(applicant).name + "\n") && list.getChildCount() == 1);
        return approve;
    }

    private static boolean shows(android.view.View view, String text) {
        boolean found = view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText());
        for (int i = 0; !found && view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = shows(((android.view.ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static void agree(Activity approve) {
        Steps.tap(((ListView) approve.findViewById(R.id.lv_msg_admin_approve)).getChildAt(0).findViewById(R.id.btn_admin_approve_agree));
    }

    @Test
    public void theAdminApprovesAJoinRequestFromItsNotification() throws Exception {
        long applicant = api.addUser("13800000052", "secret", "王五");
        Activity approve = approvalScreen(applicant);
        agree(approve);
        AppHost.waitFor("the approval", () -> api.corps.get(corp).isMember(applicant));
        AppHost.waitFor("the row marked", () -> AppHost.screen(approve).contains("已同意\n"));
    }

    @Test
    public void approvingPastTheLicenceShowsTheServersReason() throws Exception {
        api.corps.get(corp).licenseUsers = 1;
        long applicant = api.addUser("13800000052", "secret", "王五");
        Activity approve = approvalScreen(applicant);
        agree(approve);
        AppHost.waitFor("the server's reason", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "团队人数已达授权人数上限1人"));
        Steps.tapInDialog("了解详情");
        assertEquals(com.evrerel.ercs.auth.activity.AuthoExplainActivity.class, AppHost.next(approve).getClass());
        assertFalse(api.corps.get(corp).isMember(applicant));
    }
}
