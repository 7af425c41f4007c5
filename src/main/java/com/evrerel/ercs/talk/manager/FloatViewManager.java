/*
 * Keeps at most one small floating call window over other apps and stores the current call's
 * number, name and type in the app preferences. The window is held in a static field, and null
 * means none is shown. createView and createFloatView add the window only when none exists,
 * updateCallState changes its text, and cancelFloatView removes it and clears the field so a later
 * create can add a new one. On MIUI phones the first create also shows a one-time hint about
 * enabling floating windows.
 */
package com.evrerel.ercs.talk.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.conference.asynctask.CommonUtil;
import com.evrerel.ercs.phone.view.FloatWindowSmallView;
import com.evrerel.ercs.task.manager.TaskMgr;

/**
 * 浮窗管理类
 */
public class FloatViewManager {

    /**
     * Created lazily by getInstance under a class lock. Double-checked locking means concurrent
     * first calls still end up with one shared instance.
     */
    private static FloatViewManager mFloatViewManager;
    /**
     * Only createFloatView sets this field and only cancelFloatView clears it.
     */
    private static FloatWindowSmallView floatWindowSmallView;

    private static final String SP_TALKING_NUM = "talking_num";
    private static final String SP_TALKING_NAME = "talking_name";
    private static final String SP_TALKING_TYPE = "talking_type";

    public static FloatViewManager getInstance() {
        if (mFloatViewManager == null) {
            synchronized (FloatViewManager.class) {
                if (mFloatViewManager == null) {
                    mFloatViewManager = new FloatViewManager();
                }
            }
        }
        return mFloatViewManager;
    }

    /**
     * Passes the application instance rather than an activity as the context that creates the
     * window.
     */
    public void createView() {
        if (floatWindowSmallView == null) {
            createFloatView(RCSApp.getInstance());
        }
    }

    /**
     * Does nothing when no window is shown, so it can be called in any call state.
     */
    public void updateCallState(String content) {
        if (floatWindowSmallView != null) {
            floatWindowSmallView.updateContent(content);
        }
    }

    /**
     * 创建一个小悬浮窗。初始位置为屏幕的左部中间位置。
     */
    public void createFloatView(Context context) {
        // MIUI系统需手动开启悬浮窗权限，只提示一次
        if (CommonUtil.isMIOSPhone() && !TaskMgr.getInstance().getTaskPreferences().getBoolean("has_show_float_notify", false)) {
            // The flag is committed before the hint appears, so the hint is offered once even if
            // the dialog or toast fails.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("has_show_float_notify", true).commit();
            ContextWrapper wrapper = FrameworkActivityManager.getInstance().currentActivity();
            String hint = "MIUI系统用户请到“系统设置”里开启悬浮窗。";
            if (wrapper != null) {
                Dialog tipsDialog = DialogFactory.getSingleConfirmDialog(wrapper, hint, "我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                tipsDialog.show();
            } else {
                // With no current activity to host a dialog, the hint falls back to a long toast
                // on the application context.
                Toast.makeText(wrapper == null ? RCSApp.getInstance() : wrapper, hint, Toast.LENGTH_LONG).show();
            }

        }
        // A second call while a window exists adds nothing, which keeps the window single.
        if (floatWindowSmallView == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            FloatWindowSmallView smallWindow = new FloatWindowSmallView(context);
            WindowManager.LayoutParams smallWindowParams = new WindowManager.LayoutParams();
            // On Oreo and later TYPE_APPLICATION_OVERLAY is used; from KitKat up to that, apart from
            // Samsung devices, TYPE_TOAST is used; Samsung devices and older releases get TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Build.BRAND.toLowerCase().contains("samsung")) {
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                // 低版本系统及三星手机使用TYPE_PHONE
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            smallWindowParams.format = PixelFormat.RGBA_8888;
            // NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it, and
            // NOT_FOCUSABLE keeps key input away from it.
            smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // LEFT|TOP gravity makes x and y offsets from the top-left screen corner.
            smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
            // A 60dp square. At density 3.0 it is 180 by 180 pixels.
            smallWindowParams.width = CommonUtil.dip2px(RCSApp.getInstance(), 60.0F);
            smallWindowParams.height = CommonUtil.dip2px(RCSApp.getInstance(), 60.0F);
            smallWindowParams.x = CommonUtil.dip2px(context, 5.0F);
            // The window's top edge sits at the vertical middle: a 1920-pixel-tall screen gives y
            // = 960.
            smallWindowParams.y = screenHeight / 2;

            // The view receives the same params object it is added with.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
            // The field is set only after addView returns, so if addView throws the manager still
            // reports no window.
            floatWindowSmallView = smallWindow;
        }
    }

    public void cancelFloatView() {
        if (floatWindowSmallView != null)
            floatWindowSmallView.remove();
        // Cleared even when already null, so cancel can be called repeatedly.
        floatWindowSmallView = null;
    }

    public void setTalkingNum(String num) {
        // commit writes synchronously, so the value can be read back at once.
        RCSApp.getInstance().getPreferences().edit().putString(SP_TALKING_NUM, num).commit();
    }

    public String getTalkingNum() {
        // Returns an empty string when no number has been stored.
        return RCSApp.getInstance().getPreferences().getString(SP_TALKING_NUM, "");
    }

    public void setTalkingName(String name) {
        RCSApp.getInstance().getPreferences().edit().putString(SP_TALKING_NAME, name).commit();
    }

    public String getTalkingName() {
        return RCSApp.getInstance().getPreferences().getString(SP_TALKING_NAME, "");
    }

    /**
     * Three separate commits are used, so an interruption can leave some of the keys in place.
     */
    public void removeTalkingInfo() {
        RCSApp.getInstance().getPreferences().edit().remove(SP_TALKING_NUM).commit();
        RCSApp.getInstance().getPreferences().edit().remove(SP_TALKING_NAME).commit();
        RCSApp.getInstance().getPreferences().edit().remove(SP_TALKING_TYPE).commit();
    }

    public void setTalkingType(int type) {
        RCSApp.getInstance().getPreferences().edit().putInt(SP_TALKING_TYPE, type).commit();
    }

    public int getTalkingType() {
        // Returns -111 when no type has been stored, so callers can tell "unset" apart from a real
        // type.
        return RCSApp.getInstance().getPreferences().getInt(SP_TALKING_TYPE, -111);
    }
}
