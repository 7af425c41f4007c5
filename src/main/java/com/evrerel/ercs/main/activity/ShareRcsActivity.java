/*
 * Shares the portal link of the logged-in user's corporation. initView parses the corporation's
 * config JSON, keeps its "portal" value in Url, shows the "qrcode" image and wires four buttons.
 * initShare then registers WeiXin friend and circle handlers with Umeng's social service and sets
 * share content that targets Url, so it must run after initView. Each click first logs an
 * analytics event. It then posts through Umeng, opens an SMS composer, or copies Url to the
 * clipboard.
 */
package com.evrerel.ercs.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareRcsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Umeng service created in initShare and used later by handleShare.
     */
    private UMSocialService mController;
    /**
     * Raw corporation config JSON; it is parsed once for each key that is read.
     */
    private String Config;
    /**
     * The "portal" link used by all four share paths; fastjson returns null if the key is absent.
     */
    private String Url;
    private ImageView share_iv;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ShareRcsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_share);
        initView();
        initShare();
    }

    protected void initView() {
        setTitle(getResources().getString(R.string.rcs_share));
        // The navigation callback only closes the screen.
        initNavigation(0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                });

        share_iv = (ImageView)findViewById(R.id.share_dimension_iv);
        // Assumes an account with a login corporation already exists; a null anywhere in this
        // chain throws before the screen is usable.
        Config = AccountManager.getInstance().getAccount().getLoginCorporation().getConfigInfo();
        Url = JSON.parseObject(Config).getString("portal");
        String qrCodeUrl = JSON.parseObject(Config).getString("qrcode");
        // Universal Image Loader fetches the QR code image asynchronously into share_iv.
        ImageLoader.getInstance().displayImage(qrCodeUrl, share_iv);
        findViewById(R.id.share_wx_friend).setOnClickListener(this);
        findViewById(R.id.share_wx_circle).setOnClickListener(this);
        findViewById(R.id.share_message).setOnClickListener(this);
        findViewById(R.id.share_link).setOnClickListener(this);

    }

    /**
     * 微信分享的初始化
     */
    public void initShare() {
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Turns off the SDK's own toast messages, so the only feedback is the toasts this class
        // shows.
        mController.getConfig().closeToast();

        //添加微信的分享
        String weixinAppID = getResources().getString(R.string.share_weixin_appid);
        String weixinAppKey = getResources().getString(R.string.share_weixin_appkey);
        // Both handlers use the same app ID and key from resources; the circle handler differs
        // only by setToCircle(true).
        UMWXHandler wxHandler = new UMWXHandler(this, weixinAppID, weixinAppKey);
        wxHandler.addToSocialSDK();

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(getResources().getString(R.string.share_friends_content));
        weixinContent.setTitle(getResources().getString(R.string.share_title));
        weixinContent.setTargetUrl(Url);
        weixinContent.setShareImage(new UMImage(this, R.drawable.ic_launcher));
        // Friend content and circle content are separate content classes, so the second
        // setShareMedia call adds circle content rather than replacing the friend content.
        mController.setShareMedia(weixinContent);

        // 支持微信朋友圈
        UMWXHandler wxCricleHandler = new UMWXHandler(this, weixinAppID, weixinAppKey);
        wxCricleHandler.setToCircle(true);
        wxCricleHandler.addToSocialSDK();

        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(getResources().getString(R.string.share_friends_content));
        circleMedia.setTitle(getResources().getString(R.string.share_friends_content));
        circleMedia.setShareImage(new UMImage(this, R.drawable.ic_launcher));
        circleMedia.setTargetUrl(Url);
        mController.setShareMedia(circleMedia);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Event hook left empty; this screen reacts to no events.
     */
    public void onEventMainThread(IEventType iEventType) {
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.share_wx_friend) {
            MobclickAgent.onEvent(this, "ShareWxFriend");
            handleShare(SHARE_MEDIA.WEIXIN);

        } else if (i == R.id.share_wx_circle) {
            MobclickAgent.onEvent(this, "ShareWxFriendCircle");
            handleShare(SHARE_MEDIA.WEIXIN_CIRCLE);

        } else if (i == R.id.share_message) {
            MobclickAgent.onEvent(this, "ShareBySMS");
            // "smsto:" without a number opens the SMS composer with no recipient, and "sms_body"
            // prefills the share_content text followed directly by Url.
            Uri uri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", getResources().getString(R.string.share_content) + Url);
            startActivity(intent);

        } else if (i == R.id.share_link) {
            MobclickAgent.onEvent(this, "ShareLink");
            ClipData myClip = ClipData.newPlainText("clip_text", Url);
            // Copies the link only when a clip was built, then confirms with a toast.
            if (myClip != null) {
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(this, R.string.share_link_clip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleShare(SHARE_MEDIA medium) {
        if (medium == SHARE_MEDIA.WEIXIN) {
            // Looks up an SSO handler by the given code and asks whether the WeiXin client is
            // installed; if it is not, a toast is shown and nothing is posted.
            if (!mController.getConfig().getSsoHandler(10086).isClientInstalled()) {
                Toast.makeText(this, R.string.share_no_install_wx, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (medium == SHARE_MEDIA.WEIXIN_CIRCLE) {
            if (!mController.getConfig().getSsoHandler(10085).isClientInstalled()) {
                Toast.makeText(this, R.string.share_no_install_wx, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Both listener callbacks are empty, so the share result is never shown to the user.
        mController.postShare(this, medium, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,
                                   SocializeEntity entity) {
            }
        });
    }

}
