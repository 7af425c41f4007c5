package com.evrerel.ercs.task;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.task.fragment.TaskTabFragment;
import com.evrerel.ercs.task.fragment.TaskTabWorkFragment;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers of the task tests: the task screens post delayed work, so waiting also moves the looper clock on. */
public final class TaskHost {
    private TaskHost() {
    }

    /** AppHost.waitFor that also lets the main looper's clock run, so postDelayed work comes due. */
    public static void waitFor(String what, BooleanSupplier done) {
        AppHost.waitFor(what, () -> {
            if (done.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    /** The page fragment of the task tab for {@code tab}, or null. */
    public static TaskTabWorkFragment page(Activity main, TaskTabFragment.Tab tab) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof TaskTabFragment) || f.getChildFragmentManager().getFragments() == null) continue;
            for (Fragment p : f.getChildFragmentManager().getFragments()) {
                if (p instanceof TaskTabWorkFragment && p.getView() != null
                        && p.getArguments().get(TaskTabWorkFragment.INTENT_ARGUMENT_TYPE) == tab) {
                    return (TaskTabWorkFragment) p;
                }
            }
        }
        return null;
    }

    /** The row views of a page of the task tab. */
    public static List<View> rows(Activity main, TaskTabFragment.Tab tab) {
        List<View> out = new ArrayList<>();
        TaskTabWorkFragment p = page(main, tab);
        if (p == null) return out;
        RecyclerView rv = (RecyclerView) p.getView().findViewById(R.id.task_rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(rv.getChildAt(i));
        }
        return out;
    }

    /** Task titles (the first text of each row) on a page of the task tab. */
    public static List<String> titles(Activity main, TaskTabFragment.Tab tab) {
        List<String> out = new ArrayList<>();
        for (View row : rows(main, tab)) {
            out.add(firstText(row));
        }
        return out;
    }

    private static String firstText(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = firstText(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** Clicks the view showing {@code text} in the dialog shown last (the app's own dialogs make their buttons in code). */
    public static void clickInDialog(String text) {
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
