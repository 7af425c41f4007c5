/*
 * Demo screen with six buttons, each opening a differently configured dialog. onClick picks a
 * SimpleDialog.Builder subclass by button id and configures text, list items or a custom layout on
 * it. It then wraps the builder in a DialogFragment and shows it through the support fragment
 * manager. Each builder overrides the positive and negative callbacks to toast the outcome, then
 * calls the superclass handler so the builder's own handling still runs.
 */
package com.evrerel.ercs.temp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.view.dialog.CheckBox;
import com.evrerel.ercs.common.view.dialog.Dialog;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;

import java.lang.ref.WeakReference;

public class DialogDemoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Launches this screen with an explicit intent from the given context.
     */
    public static void showAcitvity(Context context) {
        Intent i = new Intent(context, DialogDemoActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_demo);
        // initView must run after setContentView because it looks up the buttons in the inflated
        // layout.
        initView();
    }

    protected void initView() {
        setTitle("对话框");
        // Navigation clicks simply finish the activity.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        // All six buttons share this activity as listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.btn0).setOnClickListener(this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.btn3).setOnClickListener(this);
        findViewById(R.id.btn4).setOnClickListener(this);
        findViewById(R.id.btn5).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // Only btn0 to btn5 use this listener, so each click reaches exactly one branch below and
        // b is assigned before DialogFragment.newInstance.
        Dialog.Builder b = null;
        int id = v.getId();
        if (id == R.id.btn0) {
            // btn0 shows a long message with confirm and cancel actions, built on the light dialog
            // theme.
            b = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "确定", Toast.LENGTH_SHORT).show();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }
            };
            ((SimpleDialog.Builder) b).message("确定要删除吗确定要删除吗确定要删除吗确定要删除吗确定要删除吗确定要删除吗确定要删除吗?")
                    .line(false, true)
                    .positiveAction("确定")
                    .negativeAction("取消");
        } else if (id == R.id.btn1) {
            // btn1 uses the no-argument constructor, so it gets the builder's default style rather
            // than AppThemeDialog_Light, and it sets only a title.
            b = new SimpleDialog.Builder() {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "确定", Toast.LENGTH_SHORT).show();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }
            };
            /*设置标题*/
            ((SimpleDialog.Builder) b).title("确定要删除吗?")
                    .line(false, true)
                    .positiveAction("确定")
                    .negativeAction("取消");
        } else if (id == R.id.btn2) {
            // btn2 sets both a title and a message and passes true to both line flags, unlike btn0
            // and btn1.
            b = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "同意", Toast.LENGTH_SHORT).show();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }
            };
            /*设置标题和内容，和按钮栏分割线
            */
            ((SimpleDialog.Builder) b).message("一些说明在这里，比较好的说明标题的干什么的。其实就是无聊说说的。看看有没有意思啊？")
                    .title("是否启用Google服务?")
                    .line(true, true)
                    .positiveAction("同意")
                    .negativeAction("取消");
        } else if (id == R.id.btn3) {
            // btn3 shows a single-choice list of countries.
            b = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // getSelectedValue comes from the enclosing builder and is read when the
                    // positive button is pressed, so it reflects the user's final choice.
                    Toast.makeText(DialogDemoActivity.this, "你选择 " + getSelectedValue() + " 的选项", Toast.LENGTH_SHORT).show();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }
            };
            ((SimpleDialog.Builder) b).items(
                    new String[]{"中国", "美国", "德国", "英国", "日本", "韩国", "巴西", "印度"}, 0)
                    .title("国籍")
                    .positiveAction("确定")
                    .negativeAction("取消");
        } else if (id == R.id.btn4) {
            // btn4 shows a multi-choice list, and its positive handler reports every selected
            // entry.
            b = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    CharSequence[] values = getSelectedValues();
                    // A null array is reported as an empty selection instead of being iterated.
                    if (values == null) {
                        Toast.makeText(DialogDemoActivity.this, "您没有选择任何东西", Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuffer result = new StringBuffer();
                        result.append("已经选择了： ");
                        for (int i = 0; i < values.length; i++) {
                            // Entries are joined with a comma and a space, and the last one ends
                            // with a period, so Pizza and Juice give "已经选择了： Pizza, Juice.".
                            result.append(values[i]).append(i == values.length - 1 ? "." : ", ");
                        }
                        Toast.makeText(DialogDemoActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
                    }
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }
            };
            ((SimpleDialog.Builder) b).multiChoiceItems(
                    new String[]{
                            "Soup",
                            "Pizza",
                            "Hotdogs",
                            "Hamburguer",
                            "Coffee",
                            "Juice",
                            "Milk",
                            "Water"},
                    2,
                    5)
                    .title("外卖")
                    .positiveAction("确定")
                    .negativeAction("取消");
        } else if (id == R.id.btn5) {
            // btn5 sets a custom content layout through contentView, with a text field and a
            // checkbox that are looked up by id.
            b = new SimpleDialog.Builder() {
                // Runs on the built dialog: it widens the dialog to the full parent width with
                // wrapped height and attaches a toast listener to the checkbox, which must exist
                // in temp_dialog_custom.
                @Override
                protected void onBuildDone(Dialog dialog) {
                    dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    CheckBox cb_showpwd = (CheckBox) dialog.findViewById(R.id.custom_cb_showpwd);
                    cb_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Toast.makeText(DialogDemoActivity.this,"isChecked:"+isChecked,Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // The password field is looked up in the fragment's dialog and read before
                    // super.onPositiveActionClicked runs.
                    EditText et_pass = (EditText) fragment.getDialog().findViewById(R.id.custom_et_password);
                    Toast.makeText(DialogDemoActivity.this, "密码是：" + et_pass.getText().toString(), Toast.LENGTH_SHORT).show();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    Toast.makeText(DialogDemoActivity.this, "取消", Toast.LENGTH_SHORT).show();
                    super.onNegativeActionClicked(fragment);
                }

            };
            // title, positiveAction, negativeAction and contentView are called on Dialog.Builder
            // directly, so unlike message, items and line they need no cast to
            // SimpleDialog.Builder.
            b.title(getString(R.string.app_name) + "登入")
                    .positiveAction("登入")
                    .negativeAction("取消")
                    .contentView(R.layout.temp_dialog_custom);
        }
        DialogFragment fragment;
        // The fragment is created from the configured builder and shown with an empty tag.
        fragment = DialogFragment.newInstance(b);
        fragment.show(getSupportFragmentManager(), "");
    }


    /**
     * Static nested handler that reaches the activity only through a WeakReference, so queued
     * messages do not hold the activity itself.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DialogDemoActivity> mActivity;

        public MyHandler(DialogDemoActivity activity) {
            mActivity = new WeakReference<DialogDemoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been collected.
            DialogDemoActivity activity = mActivity.get();
        }
    }
}
