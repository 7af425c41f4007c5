/*
 * Keeps one shared stack of live activities, with the oldest at index 0 and the current one on
 * top. ActivityEx fills it through the static lifecycle hooks: create pushes, destroy removes and
 * resume notifies PhoneViewHelper. The query methods read the top, the entry just below it, the
 * bottom, the size, or whether a class is present, always matching exact runtime classes. Of the
 * finishing helpers, popAndFinishAllActivity, popAndFinishAllActivityExceptOne and
 * realPopAndFinishWithClass remove entries at once. The other finishing helpers only call finish()
 * and leave removal to the destroy hook.
 */
package com.evrerel.ercs.common.base.activity;

import android.app.Activity;

import com.evrerel.ercs.phone.PhoneViewHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class FrameworkActivityManager {

    /**
     * Index 0 is the oldest activity and the last element is the current one; pushActivity does
     * not check for duplicates, so the same activity can appear twice.
     */
    public Stack<Activity> mActivityStack = new Stack<Activity>();

    private static FrameworkActivityManager instance;

    private FrameworkActivityManager() {
    }

    /**
     * Creates the instance on first call without any locking.
     */
    public static FrameworkActivityManager getInstance() {
        if (instance == null) {
            instance = new FrameworkActivityManager();
        }
        return instance;
    }

    public void popActivity() {
        Activity activity = mActivityStack.lastElement();
    }

    /**
     * Vector.remove takes out only the first matching entry and does not finish the activity; null
     * is ignored.
     */
    public void popActivity(Activity activity) {
        if (activity != null) {
            mActivityStack.remove(activity);
        }
    }

    /**
     * Returns null on an empty stack rather than letting lastElement throw.
     */
    public Activity currentActivity() {
        return mActivityStack.size() == 0 ? null : mActivityStack.lastElement();
    }

    public void pushActivity(Activity activity) {
        if (activity != null) {
            mActivityStack.add(activity);
        }
    }

    /**
     * Pops every entry, finishing all but the given one, then pushes it back so it becomes the
     * sole entry; for example, [A,B,C] kept at B finishes C and A and leaves [B]. A null argument
     * leaves the stack empty, and an activity that was not on the stack is added anyway.
     */
    public void popAndFinishAllActivityExceptOne(Activity activity) {
        while (mActivityStack.size() > 0) {
            Activity finishActivity = mActivityStack.pop();
            if (finishActivity != null && finishActivity != activity) {
                finishActivity.finish();
            }
        }

        pushActivity(activity);
    }

    /**
     * The stack is emptied immediately, so the later destroy hooks find nothing to remove.
     */
    public void popAndFinishAllActivity() {
        while (mActivityStack.size() > 0) {
            Activity finishActivity = mActivityStack.pop();
            if (finishActivity != null) {
                finishActivity.finish();
            }
        }
    }

    /**
     * 只finish不remove
     */
    public void popAndFinishWithClass(HashSet<Class> classNames) {
        // Matches use getClass, so subclasses of a listed class are not matched; targets are
        // collected first and then finished, and they stay on the stack until their destroy hook
        // removes them.
        int length = mActivityStack.size();
        List<Activity> list = new ArrayList<>();
        for (int i = length-1; i >= 0; i--) {
            Activity finishActivity = mActivityStack.elementAt(i);
            if (classNames.contains(finishActivity.getClass())) {
                list.add(finishActivity);
            }
        }
        for(Activity activity:list){
            activity.finish();
        }
    }

    /**
     * 既finish又remove
     */
    public void realPopAndFinishWithClass(HashSet<Class> classNames) {
        // Each match is removed before finish() is called, so the stack is correct at once and the
        // later destroy hook finds nothing to remove.
        int length = mActivityStack.size();
        List<Activity> list = new ArrayList<>();
        for (int i = length-1; i >= 0; i--) {
            Activity finishActivity = mActivityStack.elementAt(i);
            if (classNames.contains(finishActivity.getClass())) {
                list.add(finishActivity);
            }
        }
        for(Activity activity:list){
            popActivity(activity);
            activity.finish();
        }
    }

    /**
     * 关闭目标界面以上所有activity(包括目标界面)
     */
    public void popAndFinishAboveTargetClass(Class className) {
        // Walks down from the top, collecting every entry up to and including the first match; for
        // example, [A,B,C,D] with target B finishes D, C and B and keeps A. With no match, the
        // whole stack is finished.
        int length = mActivityStack.size();
        List<Activity> list = new ArrayList<>();
        for (int i = length-1; i >= 0; i--) {
            Activity finishActivity = mActivityStack.elementAt(i);
            list.add(finishActivity);
            if (className.equals(finishActivity.getClass())) {
                break;
            }
        }
        for(Activity activity:list){
            activity.finish();
        }
    }

    /**
     * Stops just before the first match from the top, so the target survives; for example,
     * [A,B,C,D] with target B finishes D and C. With no match, every entry is finished.
     */
    public void popAndFinishAboveAndWithoutClass(Class className) {
        int length = mActivityStack.size();
        List<Activity> list = new ArrayList<>();
        for (int i = length-1; i >= 0; i--) {
            Activity finishActivity = mActivityStack.elementAt(i);
            if (finishActivity != null) {
                if (className.equals(finishActivity.getClass())) {
                    break;
                } else {
                    list.add(finishActivity);
                }
            }

        }
        for(Activity activity:list){
            activity.finish();
        }

    }

    /**
     * 判断界面栈中是否存在目标activity
     */
    public boolean isExistTargetClass(Class className){
        // Scans from the bottom and compares exact classes, returning true at the first match.
        int length = mActivityStack.size();
        boolean result = false;
        for (int i = 0; i < length; i++) {
            Activity finishActivity = mActivityStack.elementAt(i);
            if (className.equals(finishActivity.getClass())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Finishes every entry in the whole stack whose class is not in the set, not only those above
     * a given point.
     */
    public void popAndFinishWithNotClass(HashSet<Class> classNames){
        int length = mActivityStack.size();
        List<Activity> list = new ArrayList<>();
        for (int i = length-1; i >= 0; i--) {
            Activity finishActivity = mActivityStack.elementAt(i);
            if (!classNames.contains(finishActivity.getClass())) {
                list.add(finishActivity);
            }
        }
        for(Activity activity:list){
            activity.finish();
        }
    }

    /**
     * 获取界面栈当前深度
     */
    public int sizeOfActivity() {
        // Returns 0 when the field is null as well as when the stack is empty.
        return mActivityStack == null ? 0 : mActivityStack.size();
    }

    /**
     * 判断栈底界面是否为目标界面
     */
    public boolean isActivityBottom(Class className) {
        // Compares only the oldest entry, by exact class, and returns false on an empty stack.
        return mActivityStack.size() > 0 ? className.equals(mActivityStack
                .get(0).getClass()) : false;
    }

    /**
     *
     * @return 获取当前界面的下一个界面
     */
    public ActivityEx getNextTopActivity(){
        // Picks the same entry as getTopSecondActivity but casts it, so it throws
        // ClassCastException if that entry is not an ActivityEx.
        ActivityEx result = null;
        if (mActivityStack.size() > 1){
            Activity activity = mActivityStack.elementAt(mActivityStack.size() - 2);
            result = (ActivityEx) activity ;
        }
        return result;
    }

    /**
     * 获取顶层的第二个Activity
     */
    public Activity getTopSecondActivity() {
        // size - 2 is the entry just below the current one; for example, in [A,B,C] it is B, and
        // the result is null with fewer than two entries.
        return mActivityStack.size() > 1 ? mActivityStack
                .elementAt(mActivityStack.size() - 2) : null;
    }

    /**
     * 框架 activity create
     */
    public static void onActivityCreate(Activity activity) {
        // Pushing on create puts the most recently created activity on top.
        getInstance().pushActivity(activity);
    }

    /**
     * 框架 activity start
     */
    public static void onActivityStart(Activity activity) {
    }

    /**
     * 框架 activity resume
     */
    public static void onActivityResume(Activity activity) {

        // Called on every resume of an ActivityEx, not only when the app returns from the
        // background.
        PhoneViewHelper.updateAppOnForeground();
    }

    /**
     * 框架 activity pause
     */
    public static void onActivityPause(Activity activity) {
    }

    /**
     * 框架 activity stop
     */
    public static void onActivityStop(Activity activity) {

    }

    /**
     * 框架 activity destroy
     */
    public static void onActivityDestroy(Activity activity) {
        // Removing on destroy keeps only activities that have not been destroyed, unless they were
        // pushed twice.
        getInstance().popActivity(activity);
    }
}
