package com.evrerel.ercs.task.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.task.manager.TaskMgr;

import java.util.List;

/**
 * Rows of a task ("事儿") list page: star, title, unread count and time of the last change, the
 * latest dynamics (three while some are unread, else the last one) and the deadline. Tapping the
 * star stars or un-stars the task on the server; tapping the row is reported to the listener.
 * <p>
 * Also explains a dynamic in one line for the detail screen and the notifications. A dynamic of
 * type 0 is a message (content type 0 text, 1 voice, 2 picture, 3 file "url?n=name&s=size"); a
 * dynamic of type 1 is a change of the task, its content is the code of the change:
 * {@link #STATUS_CREATE} .. {@link #STATUS_EXIT}. The codes are this project's own (the API stand-in sends the
 * same); the code that reads them, TaskMgr.showTaskNotification, notifies for 3, 5, 6 and 7 only, which fits
 * members added, deadline, complete and reopen: the changes that concern every member.
 */
public class TaskTabAdapter extends RecyclerView.Adapter<TaskTabAdapter.TaskHolder> {

    /** Status codes carried as content of the type-1 dynamics. */
    public static final String STATUS_CREATE = "1";
    public static final String STATUS_RENAME = "2";
    public static final String STATUS_ADD_MEMBER = "3";
    public static final String STATUS_DESCRIPTION = "4";
    public static final String STATUS_DEADLINE = "5";
    public static final String STATUS_COMPLETE = "6";
    public static final String STATUS_REOPEN = "7";
    public static final String STATUS_REMOVE_MEMBER = "8";
    public static final String STATUS_EXIT = "9";

    private static final int MAX_DYNAMIC_LINES = 3;

    public interface OnItemClickListener {
        void onItemClick(Task task);
    }

    private final List<Task> taskList;
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public TaskTabAdapter(List<Task> taskList, Context context) {
        this.taskList = taskList;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return taskList == null ? 0 : taskList.size();
    }

    @Override
    public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(TaskHolder holder, int position) {
        final Task task = taskList.get(position);
        final TaskMgr taskMgr = TaskMgr.getInstance();

        holder.title.setText(task.getContent() == null ? "" : task.getContent());
        boolean complete = taskMgr.isComplete(task.getCategory());
        holder.title.setTextColor(context.getResources().getColor(complete ? R.color.cor3 : R.color.cor1));

        final boolean star = taskMgr.isStar(task.getCategory());
        holder.star.setImageResource(star ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    int category = star ? TaskMgr.getInstance().cancelStar(task.getCategory())
                            : TaskMgr.getInstance().setStar(task.getCategory());
                    TaskMgr.getInstance().updateTask(task.getTaskId(), null, null, 0L, null, category);
                }
            }
        });

        int unread = (task.getUnReadNum() == null ? 0 : task.getUnReadNum()) + (task.getNoticeNum() == null ? 0 : task.getNoticeNum());
        if (unread > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.unread.setBackgroundResource(unread < 10 ? R.drawable.public_list_item_notify : R.drawable.public_list_item_notify_large);
        } else {
            holder.unread.setVisibility(View.GONE);
        }

        long updateTime = task.getTimeOfUpdate() == null ? 0 : task.getTimeOfUpdate();
        holder.time.setText(MsgUtils.getDetailFormattedTime(context, updateTime));

        bindDynamics(holder, task);
        bindDeadline(holder, task, complete);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null && ViewUtil.canClick()) {
                    onItemClickListener.onItemClick(task);
                }
            }
        });
    }

    /**
     * The latest dynamics come from the task's cached list; a list dropped after a change is
     * loaded again here (TaskMgr.taskGetDynamic reads the local DB).
     */
    private void bindDynamics(TaskHolder holder, Task task) {
        List<Dynamic> dynamics = task.getDynamicList();
        if (dynamics == null && task.getTaskId() > 0) {
            try {
                TaskMgr.getInstance().taskGetDynamic(task);
                dynamics = task.getDynamicList();
            } catch (Exception e) {
                dynamics = null;
            }
        }
        int shown = 0;
        for (int i = 0; i < MAX_DYNAMIC_LINES; i++) {
            TextView line = holder.dynamicLines[i];
            if (dynamics != null && i < dynamics.size()) {
                Dynamic dynamic = dynamics.get(i);
                line.setVisibility(View.VISIBLE);
                line.setText(EmojiManager.getSmileySpan(explainDynamic(context, dynamic), line.getTextSize()));
                boolean unreadDynamic = dynamic.getRead() != null && dynamic.getRead() == 0;
                line.setTextColor(context.getResources().getColor(unreadDynamic ? R.color.cor1 : R.color.cor3));
                shown++;
            } else {
                line.setVisibility(View.GONE);
            }
        }
        holder.dynamicBox.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindDeadline(TaskHolder holder, Task task, boolean complete) {
        long deadline = task.getTimeOfDead() == null ? 0 : task.getTimeOfDead();
        if (complete) {
            holder.deadline.setVisibility(View.VISIBLE);
            holder.deadline.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.deadline.setTextColor(context.getResources().getColor(R.color.cor8));
            holder.deadline.setText(context.getResources().getString(R.string.task_is_complete));
        } else if (deadline > 0) {
            boolean overdue = deadline < System.currentTimeMillis();
            holder.deadline.setVisibility(View.VISIBLE);
            holder.deadline.setCompoundDrawablesWithIntrinsicBounds(overdue ? R.drawable.task_time_overing : R.drawable.task_time_close, 0, 0, 0);
            holder.deadline.setTextColor(context.getResources().getColor(overdue ? R.color.cor5 : R.color.cor3));
            String text = context.getResources().getString(R.string.task_for_deadtime) + " " + DateUtils.getDateString(deadline, "yyyy-MM-dd HH:mm");
            if (overdue) {
                text = text + "  " + context.getResources().getString(R.string.task_is_overdue);
            }
            holder.deadline.setText(text);
        } else {
            holder.deadline.setVisibility(View.GONE);
        }
    }

    /**
     * One line saying what a dynamic is, with the author's name, e.g. "张三：明天交" or
     * "张三完成了事儿". Empty for null.
     */
    public static String explainDynamic(Context context, Dynamic dynamic) {
        if (dynamic == null) {
            return "";
        }
        String name = creatorName(dynamic.getCreator());
        String content = dynamic.getContent() == null ? "" : dynamic.getContent();
        if (dynamic.getType() != null && dynamic.getType() == 1) {
            return name + statusText(content.trim());
        }
        int contentType = dynamic.getContentType() == null ? 0 : dynamic.getContentType();
        String body;
        switch (contentType) {
            case 1:
                body = "[语音]";
                break;
            case 2:
                body = "[图片]";
                break;
            case 3:
                String fileName = fileName(content);
                body = "[文件]" + (fileName == null ? "" : fileName);
                break;
            default:
                body = plainText(content);
                break;
        }
        return TextUtils.isEmpty(name) ? body : name + "：" + body;
    }

    /**
     * Icon of a dynamic: for changes of the task an icon of the kind of change; for messages the
     * icon of the content kind when forList is true (task list), none otherwise.
     */
    public static int getDynamicTypeImg(Context context, Dynamic dynamic, boolean forList) {
        if (dynamic == null) {
            return 0;
        }
        if (dynamic.getType() != null && dynamic.getType() == 1) {
            String code = dynamic.getContent() == null ? "" : dynamic.getContent().trim();
            if (STATUS_CREATE.equals(code)) {
                return R.drawable.public_icon_tabbar_task_pre;
            } else if (STATUS_RENAME.equals(code) || STATUS_DESCRIPTION.equals(code)) {
                return R.drawable.task_des_ok;
            } else if (STATUS_ADD_MEMBER.equals(code)) {
                return R.drawable.task_member_add;
            } else if (STATUS_REMOVE_MEMBER.equals(code) || STATUS_EXIT.equals(code)) {
                return R.drawable.msg_detail_remove_member;
            } else if (STATUS_DEADLINE.equals(code)) {
                return R.drawable.task_time_close;
            } else if (STATUS_COMPLETE.equals(code)) {
                return R.drawable.check_icon_orange;
            } else if (STATUS_REOPEN.equals(code)) {
                return R.drawable.public_icon_tabbar_task_nm;
            }
            return R.drawable.public_icon_tabbar_task_nm;
        }
        if (!forList) {
            return 0;
        }
        int contentType = dynamic.getContentType() == null ? 0 : dynamic.getContentType();
        switch (contentType) {
            case 1:
                return R.drawable.msg_add_audio;
            case 2:
                return R.drawable.send_plus_image;
            case 3:
                return R.drawable.cloud_doc;
            default:
                return 0;
        }
    }

    private static String statusText(String code) {
        if (STATUS_CREATE.equals(code)) {
            return "创建了事儿";
        } else if (STATUS_RENAME.equals(code)) {
            return "修改了事儿名称";
        } else if (STATUS_ADD_MEMBER.equals(code)) {
            return "添加了成员";
        } else if (STATUS_DESCRIPTION.equals(code)) {
            return "修改了事儿描述";
        } else if (STATUS_DEADLINE.equals(code)) {
            return "修改了截止时间";
        } else if (STATUS_COMPLETE.equals(code)) {
            return "完成了事儿";
        } else if (STATUS_REOPEN.equals(code)) {
            return "重新开启了事儿";
        } else if (STATUS_REMOVE_MEMBER.equals(code)) {
            return "移除了成员";
        } else if (STATUS_EXIT.equals(code)) {
            return "退出了事儿";
        }
        return "更新了事儿";
    }

    private static String creatorName(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return "";
        }
        Contact contact = ContactDaoHelper.getInstance().getDataById(uid);
        return contact == null || contact.getName() == null ? "" : contact.getName();
    }

    /** Text dynamics may hold HTML with pictures: pictures become "[图片]", other tags go. */
    private static String plainText(String content) {
        String text = TaskMgr.getInstance().pattern.matcher(content).replaceAll("[图片]");
        text = text.replaceAll("<br\\s*/?>", " ").replaceAll("<[^>]+>", "");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return text.trim();
    }

    /** The name of a file dynamic "url?n=name&s=size" (keys in either order), or null. */
    private static String fileName(String content) {
        int query = content.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String part : content.substring(query + 1).split("&")) {
            if (part.startsWith("n=")) {
                return part.substring(2);
            }
        }
        return null;
    }

    /** Row built in code. */
    static class TaskHolder extends RecyclerView.ViewHolder {
        final ImageView star;
        final TextView title;
        final TextView unread;
        final TextView time;
        final LinearLayout dynamicBox;
        final TextView[] dynamicLines = new TextView[MAX_DYNAMIC_LINES];
        final TextView deadline;

        TaskHolder(Context context) {
            super(new LinearLayout(context));
            int dp4 = ThemeUtil.dpToPx(context, 4);
            int dp12 = ThemeUtil.dpToPx(context, 12);
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(dp12, dp12, dp12, dp12);
            RecyclerView.LayoutParams rootLp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLp.bottomMargin = 1;
            root.setLayoutParams(rootLp);

            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            star = new ImageView(context);
            int starSize = ThemeUtil.dpToPx(context, 24);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(starSize, starSize);
            starLp.rightMargin = dp4 * 2;
            head.addView(star, starLp);
            title = new TextView(context);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            unread = new TextView(context);
            unread.setTextColor(Color.WHITE);
            unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            unread.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams unreadLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            unreadLp.leftMargin = dp4;
            head.addView(unread, unreadLp);
            time = new TextView(context);
            time.setSingleLine(true);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            time.setTextColor(context.getResources().getColor(R.color.cor3));
            time.setPadding(dp4 * 2, 0, 0, 0);
            head.addView(time);
            root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dynamicBox = new LinearLayout(context);
            dynamicBox.setOrientation(LinearLayout.VERTICAL);
            dynamicBox.setPadding(starSize + dp4 * 2, dp4, 0, 0);
            for (int i = 0; i < MAX_DYNAMIC_LINES; i++) {
                TextView line = new TextView(context);
                line.setSingleLine(true);
                line.setEllipsize(TextUtils.TruncateAt.END);
                line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                line.setCompoundDrawablePadding(dp4);
                line.setPadding(0, dp4 / 2, 0, dp4 / 2);
                dynamicLines[i] = line;
                dynamicBox.addView(line);
            }
            root.addView(dynamicBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            deadline = new TextView(context);
            deadline.setSingleLine(true);
            deadline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            deadline.setCompoundDrawablePadding(dp4);
            deadline.setPadding(starSize + dp4 * 2, dp4, 0, 0);
            root.addView(deadline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
