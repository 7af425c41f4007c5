/*
 * Shows one task's detail screen in a RecyclerView: a header row for the task itself, followed by
 * one row per dynamic, which is a text, image, audio or file post or a system event.
 * getItemViewType sorts each Dynamic into a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills it from the shared task and list fields. The
 * header lets task members edit fields through OnTaskEditListener, and locks them for other users
 * and for completed tasks. The header's description and quote areas are JSON strings that
 * addDesView, addQuoteView and initParseMessageView turn into child views. Row actions such as
 * resend, delete, open image and play voice are sent to TaskMgr.
 */
package com.evrerel.ercs.task.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.selrilin.sdk.utils.MD5;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The adapter keeps no per-row state of its own. Every bind reads from task and list, so changing
 * either needs a notify call from the caller before the screen shows it.
 */
public class TaskDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row view types that getItemViewType returns and onCreateViewHolder branches on.
     * ITEM_TYPE_TEXT is also the fallback for any content type not matched.
     */
    private final static int ITEM_TYPE_HEAD = 0;
    private final static int ITEM_TYPE_TEXT = 1;
    private final static int ITEM_TYPE_IMAGE = 2;
    private final static int ITEM_TYPE_AUDIO = 3;
    private final static int ITEM_TYPE_FILE = 4;
    private final static int ITEM_TYPE_SYSTEM = 5;

    /**
     * Display options shared by every image load in this adapter. One placeholder drawable covers
     * the loading, empty-URI and failed cases, and images are subsampled, EXIF-rotated and cached
     * in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    private final static DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.public_image_default)
            .showImageForEmptyUri(R.drawable.public_image_default)
            .showImageOnFail(R.drawable.public_image_default)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true).cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Rows in display order. The same list object the caller passed in is kept, so the delete
     * button's list.remove also changes the caller's list.
     */
    private List<Dynamic> list = null;
    /**
     * The task shown in the header row. It is read on every header bind and replaced through
     * updateTask.
     */
    private Task task = null;
    /**
     * Pattern for the bracketed date that follows the relative deadline text in the deadline row.
     */
    private SimpleDateFormat dateDeadFormat = new SimpleDateFormat("(yyyy-MM-dd)");
    /**
     * Pattern for the creation time in the header's creator line.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    /**
     * Screen width in pixels. Only addDesView reads it, to size description images.
     */
    private int screenWidth;
    private Context mContext;

    /**
     * Optional receiver of the header's edit events. Every callback site checks it for null, so
     * leaving it unset just makes the taps do nothing.
     */
    private OnTaskEditListener mListener;

    /**
     * Can be set before or after binding, because the click and focus listeners read mListener
     * when they fire, not when they are attached.
     */
    public void setOnTaskEditListener(OnTaskEditListener listener) {
        this.mListener = listener;
    }

    /**
     * Only swaps the field. The header shows the new task after the caller notifies the adapter
     * and the row is bound again.
     */
    public void updateTask(Task task) {
        this.task = task;
    }

    /**
     * Callbacks from the header row. They fire only for the header controls that have listeners at
     * bind time, which depends on membership and completion.
     */
    public interface OnTaskEditListener {
        /**
         * Fired on every focus change of the title EditText, gained or lost, with the EditText
         * passed so the receiver can read the edited text.
         */
        public void onContentEdit(boolean hasFocus, EditText editText);

        /**
         * Fired from both the description container and the empty-description prompt.
         */
        public void onDescripEdit();

        public void onMemberEdit();

        public void onDeadTimeEdit();

        /**
         * The header passes false when the current user is a member of an open task, and true for
         * non-members and completed tasks.
         */
        public void onAttachmentEdit(boolean type);
    }

    /**
     * The task supplies the header, and the list supplies every row, including position 0.
     */
    public TaskDetailAdapter(Task task, List<Dynamic> list, Context context, int screenWidth) {
        this.task = task;
        this.list = list;
        this.mContext = context;
        this.screenWidth = screenWidth;
    }

    /**
     * Picks the row type in a fixed order. A head row needs position 0 and a dynamicId of 0.
     * Dynamic type 1 is a system row whatever its content type. After that, content type 2 maps to
     * image, 1 to audio and 3 to file, and anything else is text. For example, a Dynamic with type
     * 0 and contentType 2 at position 4 gives ITEM_TYPE_IMAGE.
     */
    @Override
    public int getItemViewType(int position) {
        int type = ITEM_TYPE_TEXT;
        Dynamic d = list.get(position);
        // A row with dynamicId 0 anywhere other than position 0 is not a head, and falls through
        // to the type checks.
        if (d.getDynamicId() == 0 && position == 0) {
            return ITEM_TYPE_HEAD;
        } else if (d.getType().equals(1)) {
            return ITEM_TYPE_SYSTEM;
        } else if (d.getContentType().equals(2)) {
            type = ITEM_TYPE_IMAGE;
        } else if (d.getContentType().equals(1)) {
            type = ITEM_TYPE_AUDIO;
        } else if (d.getContentType().equals(3)) {
            type = ITEM_TYPE_FILE;
        }
        return type;
    }

    /**
     * Creates one holder per view type. The types not listed here, including text, share the text
     * layout and ViewTextItemHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View view = null;
        if (viewType == ITEM_TYPE_HEAD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_head_item, null);
            holder = new ViewHeadHolder(view);
        } else if (viewType == ITEM_TYPE_SYSTEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_system_item, null);
            holder = new ViewSystemItemHolder(view);
        } else if (viewType == ITEM_TYPE_IMAGE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_image_item, null);
            holder = new ViewImageItemHolder(view);
        } else if (viewType == ITEM_TYPE_AUDIO) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_audio_item, null);
            holder = new ViewAudioItemHolder(view);
        } else if (viewType == ITEM_TYPE_FILE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_file_item, null);
            holder = new ViewFileItemHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_detail_text_item, null);
            holder = new ViewTextItemHolder(view);
        }
        return holder;
    }

    /**
     * Branches on the holder class, not on the view type. The head comes first, then the shared
     * ViewItemHolder base for the four content rows, and anything else is treated as a system row.
     * Listeners are attached again on every bind, because holders are reused across positions and
     * must not keep an earlier row's Dynamic.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Dynamic dynamic = list.get(position);
        // Header binding sets editability and listeners first, then the creator line, description,
        // quote, members, deadline and attachment rows.
        if (holder instanceof ViewHeadHolder) {
            final ViewHeadHolder viewHeadHolder = (ViewHeadHolder) holder;
            // The title is always filled from the task, whether or not it can be edited.
            viewHeadHolder.mTitleTv.setText(task.getContent());
            // Only an open task can be edited, and only by a user listed in its members. Every
            // other case clears the listeners set on an earlier bind and disables the title.
            if (!TaskMgr.getInstance().isComplete(task.getCategory())) {
                // The members field is raw JSON text, and it is parsed so that only a whole id
                // counts as a match.
                if (task.getMembers() != null
                        && isMemberOf(task.getMembers(), AccountManager.getInstance().getAccount().getUserId())) {
                    //成员可编辑
                    viewHeadHolder.mTitleTv.setEnabled(true);
                    // The deadline label is shown only when a deadline is set (non-null and
                    // non-zero). The overdue text and colour are applied only once the deadline
                    // has passed; before that the label is emptied, as a rebound holder may still
                    // carry an earlier overdue or completed label.
                    if(task.getTimeOfDead() != null && 0 != task.getTimeOfDead()){
                        viewHeadHolder.mTimeOfDeadTv.setVisibility(View.VISIBLE);
                        boolean beforeDeadline = task.getTimeOfDead() > System.currentTimeMillis();
                        if (!beforeDeadline) {
                            viewHeadHolder.mTimeOfDeadTv.setText(mContext.getResources().getString(R.string.task_is_overdue));
                            viewHeadHolder.mTimeOfDeadTv.setTextColor(mContext.getResources().getColor(R.color.cor8));
                            viewHeadHolder.mTimeOfDeadTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_overing,0,0,0);
                        } else {
                            viewHeadHolder.mTimeOfDeadTv.setText("");
                            viewHeadHolder.mTimeOfDeadTv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        }
                    }else{
                        viewHeadHolder.mTimeOfDeadTv.setVisibility(View.GONE);
                    }

                    // Focus changes on the title are reported to the listener, so the receiver
                    // decides when to save the edited text.
                    viewHeadHolder.mTitleTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (mListener != null) {
                                mListener.onContentEdit(hasFocus, (EditText) v);
                            }
                        }
                    });
                    // The description container and the empty-description prompt both open the
                    // same editor, because only one of them is visible at a time.
                    viewHeadHolder.mDescriptionLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onDescripEdit();
                            }
                        }
                    });
                    // The prompt TextView is shown when the task has no description.
                    viewHeadHolder.mDescriptionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onDescripEdit();
                            }
                        }
                    });
                    // Tapping the member row lets a member change who is assigned to the task.
                    viewHeadHolder.mRowMemberTr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onMemberEdit();
                            }
                        }
                    });
                    // Tapping the deadline row lets a member change the deadline.
                    viewHeadHolder.mRowTimeTr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onDeadTimeEdit();
                            }
                        }
                    });
                    // Members get the attachment callback with false.
                    viewHeadHolder.mRowAttachmentTr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onAttachmentEdit(false);
                            }
                        }
                    });

                } else {
                    //非成员时，不可点击编辑，未完成状态
                    if (TaskMgr.getInstance().isComplete(task.getCategory())) {
                        viewHeadHolder.mTimeOfDeadTv.setVisibility(View.VISIBLE);
                        viewHeadHolder.mTimeOfDeadTv.setText(mContext.getResources().getString(R.string.task_is_complete));
                        viewHeadHolder.mTimeOfDeadTv.setTextColor(mContext.getResources().getColor(R.color.cor3));
                        viewHeadHolder.mTimeOfDeadTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_close,0,0,0);
                    }
                    // Removing the listeners matters here, because a recycled header holder may
                    // have been bound earlier for a user who could edit.
                    viewHeadHolder.mDescriptionTv.setOnClickListener(null); //如果没有描述时展示的描述输入框
                    viewHeadHolder.mDescriptionLL.setOnClickListener(null);
                    viewHeadHolder.mRowMemberTr.setOnClickListener(null);
                    viewHeadHolder.mRowTimeTr.setOnClickListener(null);
                    // Non-members can still open attachments, but the callback gets true instead
                    // of false.
                    viewHeadHolder.mRowAttachmentTr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onAttachmentEdit(true);
                            }
                        }
                    });
                    // Clearing the focus listener along with disabling the title keeps a disabled
                    // title from reporting content edits.
                    viewHeadHolder.mTitleTv.setEnabled(false);
                    viewHeadHolder.mTitleTv.setOnFocusChangeListener(null);
                }
            } else { //完成状态
                // Completed tasks show the completed label in the deadline spot, in colour cor3
                // with the close icon.
                if (TaskMgr.getInstance().isComplete(task.getCategory())) {
                    viewHeadHolder.mTimeOfDeadTv.setVisibility(View.VISIBLE);
                    viewHeadHolder.mTimeOfDeadTv.setText(mContext.getResources().getString(R.string.task_is_complete));
                    viewHeadHolder.mTimeOfDeadTv.setTextColor(mContext.getResources().getColor(R.color.cor3));
                    viewHeadHolder.mTimeOfDeadTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_close,0,0,0);
                }
                viewHeadHolder.mDescriptionTv.setOnClickListener(null);//如果没有描述时展示的描述输入框
                viewHeadHolder.mDescriptionLL.setOnClickListener(null);
                viewHeadHolder.mRowMemberTr.setOnClickListener(null);
                viewHeadHolder.mRowTimeTr.setOnClickListener(null);
                viewHeadHolder.mRowAttachmentTr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onAttachmentEdit(true);
                        }
                    }
                });
                viewHeadHolder.mTitleTv.setEnabled(false);
                viewHeadHolder.mTitleTv.setOnFocusChangeListener(null);
            }

            // The creator line and avatar come from the local contact store. An unknown creator
            // gives an empty name, an empty uid and an avatar time of 0.
            Contact contact = ContactDaoHelper.getInstance().getDataById(task.getCreator());
            viewHeadHolder.mTimeTv.setText((contact != null ? contact.getName() : "")
                    + mContext.getResources().getString(R.string.task_make_time_for)
                    + dateFormat.format(new Date(task.getTimeOfCreate())));
            // HeadImgCreate fills the avatar view from the contact's uid, avatar time and name.
            HeadImgCreate.getAvatarBitmap(viewHeadHolder.mHeadIv,
                    (contact != null ? contact.getUid() : ""),
                    (contact != null ? contact.getAvatarTime() : 0),
                    (contact != null ? contact.getName() : ""));
            // A non-empty description is a JSON array that addDesView turns into text and image
            // views, and the empty-description prompt is hidden.
            if (!TextUtils.isEmpty(task.getDescription())) {
                addDesView(viewHeadHolder.mDescriptionLL, task.getDescription(), loadingListener);
                viewHeadHolder.mDescriptionTv.setVisibility(View.GONE);
            } else {
                viewHeadHolder.mDescriptionTv.setVisibility(View.VISIBLE);
                viewHeadHolder.mDescriptionTv.setText(mContext.getResources().getString(R.string.task_adddes_title));
            }

            // The quote block is shown only when the task has a quote. addQuoteView rebuilds it
            // from JSON on each bind.
            if (!TextUtils.isEmpty(task.getQuote())) {
                addQuoteView(viewHeadHolder.mquoteLL, task.getQuote());
                viewHeadHolder.mQuoteRl.setVisibility(View.VISIBLE);
            } else {
                viewHeadHolder.mQuoteRl.setVisibility(View.GONE);
            }

            // Members is a JSON array of user ids. A null value, or one that fails to parse, shows
            // the no-member text in colour cor4.
            if (task.getMembers() == null) {
                viewHeadHolder.mRowMemberTv.setText(mContext.getResources().getString(R.string.task_no_member));
                viewHeadHolder.mRowMemberTv.setTextColor(mContext.getResources().getColor(R.color.cor4));

            } else {
                try {
                    // Member names are joined with a full-width comma, and ids with no local
                    // contact are skipped. For example, ["a","b","c"], where only a and c are
                    // known contacts, gives "NameA，NameC". An empty array gives empty text in
                    // colour cor1.
                    JSONArray array = JSONArray.parseArray(task.getMembers());
                    int len = array.size();
                    String strMembers = "";
                    for (int i = 0; i < len; i++) {
                        Contact memberContact = ContactDaoHelper.getInstance().getDataById(array.getString(i));
                        if (memberContact != null)
                            strMembers = strMembers + (TextUtils.isEmpty(strMembers) ? "" : "，") + memberContact.getName();
                    }
                    viewHeadHolder.mRowMemberTv.setText(strMembers);
                    viewHeadHolder.mRowMemberTv.setTextColor(mContext.getResources().getColor(R.color.cor1));

                } catch (Exception e) {
                    viewHeadHolder.mRowMemberTv.setText(mContext.getResources().getString(R.string.task_no_member));
                    viewHeadHolder.mRowMemberTv.setTextColor(mContext.getResources().getColor(R.color.cor4));
                }
            }

            // A null or zero deadline counts as unset and shows the prompt text. Otherwise the
            // relative text from DateUtils is followed by the bracketed date, for example
            // "<relative> (2024-05-01)".
            if (task.getTimeOfDead() == null || 0 == task.getTimeOfDead()) {
                viewHeadHolder.mRowTimeTv.setText(mContext.getResources().getString(R.string.task_for_deadtime));
                viewHeadHolder.mRowTimeTv.setTextColor(mContext.getResources().getColor(R.color.cor4));

            } else {
                viewHeadHolder.mRowTimeTv.setText(DateUtils.getTaskDeadTime(task.getTimeOfDead()) + " " + dateDeadFormat.format(new Date(task.getTimeOfDead())));
                viewHeadHolder.mRowTimeTv.setTextColor(mContext.getResources().getColor(R.color.cor1));
            }
            // A null or zero attachment count shows the add-attachment text in colour cor4.
            // Otherwise the count is shown, for example 3 gives "3个附件".
            if (task.getAttachNum() == null || task.getAttachNum() == 0) {
                viewHeadHolder.mRowAttachmentTv.setText("添加附件");
                viewHeadHolder.mRowAttachmentTv.setTextColor(mContext.getResources().getColor(R.color.cor4));
            } else {
                viewHeadHolder.mRowAttachmentTv.setText(task.getAttachNum() + "个附件");
                viewHeadHolder.mRowAttachmentTv.setTextColor(mContext.getResources().getColor(R.color.cor1));
            }
        } else if (holder instanceof ViewItemHolder) {
            final ViewItemHolder viewItemHolder = (ViewItemHolder) holder;
            // The divider under the row is hidden only on the last row of the list.
            if (position == list.size() - 1) {
                viewItemHolder.mLine.setVisibility(View.GONE);
            } else {
                viewItemHolder.mLine.setVisibility(View.VISIBLE);
            }

            // Avatar and name come from the dynamic's creator, with the same empty fallbacks as
            // the header.
            Contact contact = ContactDaoHelper.getInstance().getDataById(dynamic.getCreator());
            HeadImgCreate.getAvatarBitmap(viewItemHolder.mHeadIv,
                    contact != null ? contact.getUid() : "",
                    contact != null ? contact.getAvatarTime() : 0,
                    contact != null ? contact.getName() : "");
            viewItemHolder.mNameTv.setText(contact == null ? "" : contact.getName());
            // -1: sending failed
            if (dynamic.getAction() == -1) {
                // In the failed state the time line turns into a red-style resend prompt, and the
                // delete button is shown.
                viewItemHolder.mTimeTv.setText(mContext.getResources().getString(R.string.task_click_resend));
                viewItemHolder.mTimeTv.setTextColor(mContext.getResources().getColor(R.color.bgcor3));
                viewItemHolder.mDelTv.setVisibility(View.VISIBLE);
                viewItemHolder.mTimeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // content types: 1 audio, 2 image, 3 file; files are not resent here
                        if (dynamic.getContentType() != 3) {
                            if (dynamic.getContentType() == 2) {
                                TaskMgr.getInstance().sendDynamicImage(dynamic.getTaskId(), dynamic.getDynamicId(), dynamic.getContent());
                            } else if (dynamic.getContentType() == 1) {
                                TaskMgr.getInstance().sendDynamicVoice(dynamic.getTaskId(), dynamic.getDynamicId(), dynamic.getContent(), 0);
                            } else {
                                TaskMgr.getInstance().sendDynamicText(dynamic.getTaskId(), dynamic.getDynamicId(), dynamic.getContent());
                            }
                        }
                    }
                });

            } else {
                // Action 2 shows the formatted creation time. Every other non-failed action shows
                // the sending text. Either way, the resend listener left from an earlier bind is
                // cleared.
                if (dynamic.getAction() == 2) {
                    viewItemHolder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(mContext, dynamic.getTimeOfCreate()));
                } else {
                    viewItemHolder.mTimeTv.setText(mContext.getResources().getString(R.string.task_sending));
                }

                // The delete button is hidden for every state except failed, even though its click
                // listener is still attached below.
                viewItemHolder.mDelTv.setVisibility(View.GONE);
                viewItemHolder.mTimeTv.setOnClickListener(null);
                viewItemHolder.mTimeTv.setTextColor(mContext.getResources().getColor(R.color.cor3));
            }
            // Deleting tells TaskMgr, drops the row from the shared list and notifies the removal.
            // The listener uses the position captured at this bind.
            viewItemHolder.mDelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskMgr.getInstance().deleteDynamic(dynamic.getDynamicId(), dynamic.getTaskId());
                    list.remove(position);
                    notifyItemRemoved(position);
                    // The range change makes later rows bind again, so their captured positions
                    // and the last-row divider match the shortened list.
                    notifyItemRangeChanged(position, getItemCount());
                }
            });

            // Text rows run the content through EmojiManager at the TextView's own text size, so
            // smileys match the font.
            if (holder instanceof ViewTextItemHolder) {
                ((ViewTextItemHolder) holder).mContentTv.setText(EmojiManager.getSmileySpan(dynamic.getContent(), ((ViewTextItemHolder) holder).mContentTv.getTextSize()));

            } else if (holder instanceof ViewImageItemHolder) {
                final ViewImageItemHolder imageItemHolder = (ViewImageItemHolder) holder;
                int w_h[] = null;
                String strSplit[] = null;
                // The query is split only when there is a "?" after the first character and an "&"
                // somewhere in the content.
                if (dynamic.getContent().indexOf("?") > 0 && dynamic.getContent().indexOf("&") > 0) {
                    try {
                        strSplit = dynamic.getContent().substring(dynamic.getContent().indexOf("?") + 1).split("&");
                    } catch (Exception ioe) {
                        MyLogger.getLogger().e("TaskDetailAdapter::ViewImageItemHolder", ioe);
                    }
                }
                // Any content that does not split into exactly two parts gets h=0 and w=0. The
                // sizing helper then gets zero sizes, and the layout keeps its own size unless the
                // helper returns positive values.
                if (strSplit == null || strSplit.length != 2) {
                    strSplit = new String[2];
                    strSplit[0] = "h=0";
                    strSplit[1] = "w=0";
                }
                // The first part decides the order. With ["w=200","h=300"], h is read from the
                // second part (300) and w from the first (200). substring(2) skips the key letter
                // and the "=".
                float h = strSplit[0].startsWith("h") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2));
                float w = strSplit[0].startsWith("w") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2));
                // Tapping the image asks TaskMgr to show it by task and dynamic id, not by URL.
                imageItemHolder.mContentIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskMgr.getInstance().showDynamicImage(mContext, dynamic.getTaskId(), dynamic.getDynamicId());
                    }
                });
                // BitmapUtil.layoutImgRectHandle returns {width, height}. A non-positive value
                // leaves that dimension of the layout unchanged.
                ViewGroup.LayoutParams param = imageItemHolder.mContentIv.getLayoutParams();
                w_h = BitmapUtil.layoutImgRectHandle(mContext, w, h, true);
                if (w_h[1] > 0)
                    param.height = w_h[1];
                if (w_h[0] > 0)
                    param.width = w_h[0];
                imageItemHolder.mContentIv.setLayoutParams(param);
                String strFile = dynamic.getContent().indexOf("?") >= 0
                        ? dynamic.getContent().substring(0, dynamic.getContent().indexOf("?")) : dynamic.getContent();
                if (strFile.startsWith("http")) {
                    String strAliyunFile = TaskMgr.getInstance().getTaskPreferences().getString(dynamic.getContent(), "");
                    File file = new File(strAliyunFile);
                    ImageLoader.getInstance().displayImage(file.exists() ? "file://" + strAliyunFile : strFile,
                            imageItemHolder.mContentIv,
                            IMG_LOAD_OPTIONS,
                            loadingListener);
                } else {
                    // Content that does not start with "http" is taken as a local file path.
                    ImageLoader.getInstance().displayImage("file://" + strFile,
                            imageItemHolder.mContentIv,
                            IMG_LOAD_OPTIONS,
                            loadingListener);

                }
            } else if (holder instanceof ViewAudioItemHolder) {
                // Audio content carries its duration after the first "=", for example "...?l=12"
                // gives "12". Text that does not parse leaves the length at -1.
                final ViewAudioItemHolder audioItemHolder = (ViewAudioItemHolder) holder;
                String lenStr = dynamic.getContent().substring(dynamic.getContent().indexOf("=") + 1);
                int length = -1;
                try {
                    length = Integer.parseInt(lenStr);
                } catch (NumberFormatException e) {
                }
                // The label is set before the fallback below, so it shows the parsed value, or -1
                // when parsing failed.
                audioItemHolder.mContentTv.setText(length + "\"");
                // Only the button width uses the fallback of 5 seconds for a zero, negative or
                // unparsed length.
                if (length <= 0) {
                    length = 5;
                }
                // The button width comes from BitmapUtil.layoutRectHandle, given the duration and
                // a 100dp base, so the button width depends on the clip length.
                ViewGroup.LayoutParams mLayoutParams = audioItemHolder.mContentBtn.getLayoutParams();
                mLayoutParams.width = BitmapUtil.layoutRectHandle(mContext, length, ThemeUtil.dpToPx(mContext, 100));
                audioItemHolder.mContentBtn.setLayoutParams(mLayoutParams);
                // One tap marks the clip as read, makes sure a local copy exists, and starts
                // playback with an animated icon.
                audioItemHolder.mContentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The read flag is updated only on the first play. The unread dot is
                        // hidden at once, without waiting for a rebind.
                        if (dynamic.getVoiceRead() == 0) {
                            audioItemHolder.mReadIv.setVisibility(View.GONE);
                            TaskMgr.getInstance().updateReadDynamic(dynamic);
                        }
                        // Local voice files are kept in FileUtil.ACCOUNT_VOICE, named by MD5.Md5
                        // of the content string plus ".amr", so the same clip always maps to the
                        // same file.
                        File file = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(dynamic.getContent()) + ".amr");

                        // A download to that path is requested only when the file is missing.
                        // playVoice is then called with the same path in both cases.
                        if (!file.exists()) {
                            TaskMgr.getInstance().downLoadFile(dynamic.getContent(), file.getAbsolutePath(), null);
                        }
                        // The callbacks swap the icon between the animated playing drawable and
                        // the static play drawable.
                        VoicePlayer.getInstance().playVoice(file.getAbsolutePath(), false, new VoicePlayer.MediaPlayerCallback() {
                            @Override
                            public void onStart() {
                                audioItemHolder.mRecordingIv.setBackgroundResource(R.drawable.msg_from_playing_voice);
                                // The cast holds because the line above just set
                                // msg_from_playing_voice as the background.
                                AnimationDrawable animationDrawable = ((AnimationDrawable) audioItemHolder.mRecordingIv.getBackground());
                                animationDrawable.start();
                            }

                            @Override
                            public void onStop(boolean lived) {
                                // The instanceof check lets onStop run safely even if playback
                                // stops before onStart has set the animated background.
                                Drawable drawable = audioItemHolder.mRecordingIv.getBackground();
                                if (drawable instanceof AnimationDrawable) {
                                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                                    animationDrawable.stop();
                                }
                                audioItemHolder.mRecordingIv.setBackgroundResource(R.drawable.msg_from_voice_play);
                            }
                        });
                    }
                });
                // The unread dot shows the stored voiceRead flag: 1 hides it, and any other value
                // shows it.
                if (dynamic.getVoiceRead() == 1) {
                    audioItemHolder.mReadIv.setVisibility(View.GONE);
                } else {
                    audioItemHolder.mReadIv.setVisibility(View.VISIBLE);
                }
            } else if (holder instanceof ViewFileItemHolder) {
                String strSplit[] = dynamic.getContent().substring(dynamic.getContent().indexOf("?") + 1).split("&");
                String strName = strSplit[0].startsWith("n") ? strSplit[0].substring(2) : strSplit[1].substring(2);
                String strSize = strSplit[0].startsWith("s") ? strSplit[0].substring(2) : strSplit[1].substring(2);
                ((ViewFileItemHolder) holder).mFileNameTv.setText(strName);
                ((ViewFileItemHolder) holder).mFileSizeTv.setText(Formatter.formatFileSize(mContext, Long.parseLong(strSize)));
                // The download state text is shown only for action 2. Other actions leave it
                // empty.
                if (dynamic.getAction() == 2) {
                    if (dynamic.getContent().startsWith("http")) {
                        // For a remote file, a local path stored in the task preferences, keyed by
                        // the full content string, is checked first.
                        String localFilePath = TaskMgr.getInstance().getTaskPreferences().getString(dynamic.getContent(), "");
                        if (TextUtils.isEmpty(localFilePath)) {
                            // With no stored path, the file is looked for in
                            // FileUtil.MTC_DOWN_PATH, named by MD5.Md5 of the content plus the
                            // path text from its first "." onward.
                            String strFilePath = dynamic.getContent().substring(0, dynamic.getContent().indexOf("?"));
                            String strExt = strFilePath.substring(strFilePath.indexOf("."));
                            String fileName = MD5.Md5(dynamic.getContent()) + strExt;
                            File loadFile = new File(FileUtil.MTC_DOWN_PATH, fileName);
                            if (loadFile.exists()) {
                                ((ViewFileItemHolder) holder).mFileStateTv.setText(mContext.getResources().getString(R.string.task_file_load_ok));
                            } else {
                                ((ViewFileItemHolder) holder).mFileStateTv.setText(mContext.getResources().getString(R.string.task_file_load_no));
                            }
                        } else {
                            // A stored path counts as downloaded only while the file still exists
                            // on disk.
                            File localFile = new File(localFilePath);
                            if (localFile.exists()) {
                                ((ViewFileItemHolder) holder).mFileStateTv.setText(mContext.getResources().getString(R.string.task_file_load_ok));
                            } else {
                                ((ViewFileItemHolder) holder).mFileStateTv.setText(mContext.getResources().getString(R.string.task_file_load_no));
                            }

                        }
                    } else {
                        ((ViewFileItemHolder) holder).mFileStateTv.setText(mContext.getResources().getString(R.string.task_file_load_ok));
                    }

                } else {
                    ((ViewFileItemHolder) holder).mFileStateTv.setText("");
                }
                ((ViewFileItemHolder) holder).mFileLoadPb.setProgress(dynamic.progress);
                // The progress bar is shown for actions 0, 1 and 3 and hidden for all others,
                // including 2 and the failed state -1.
                if (dynamic.getAction() == 0 || dynamic.getAction() == 3) {
                    ((ViewFileItemHolder) holder).mFileLoadPb.setVisibility(View.VISIBLE);
                } else if (dynamic.getAction() == 1) {
                    ((ViewFileItemHolder) holder).mFileLoadPb.setVisibility(View.VISIBLE);
                } else {
                    ((ViewFileItemHolder) holder).mFileLoadPb.setVisibility(View.GONE);
                }
            }
        } else {
            // System rows show the time, the event text and an icon, with the text and icon taken
            // from TaskTabAdapter helpers.
            ViewSystemItemHolder systemItemHolder = (ViewSystemItemHolder) holder;
            systemItemHolder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(mContext, dynamic.getTimeOfCreate()));
            systemItemHolder.mContentTv.setText(TaskTabAdapter.explainDynamic(mContext, dynamic));

            // The top padding is 15dp after a type 0 row, and 10dp after a row of another type.
            // When the row before is at position 0 or does not exist, the padding is 15dp. For
            // example, two system rows in a row give the second one 10dp.
            int prePosition = position - 1;
            if (prePosition >= 1) {
                if (list.get(prePosition).getType() == 0) {
                    systemItemHolder.mMainRl.setPadding(0, ThemeUtil.dpToPx(mContext, 15), 0, 0);
                } else {
                    systemItemHolder.mMainRl.setPadding(0, ThemeUtil.dpToPx(mContext, 10), 0, 0);
                }
            } else {
                systemItemHolder.mMainRl.setPadding(0, ThemeUtil.dpToPx(mContext, 15), 0, 0);
            }

            // When a type 0 row follows, or this is the last row, a 15dp bottom padding and the
            // divider close this group of system rows. When another non-type-0 row follows,
            // padding and divider are dropped so the group reads as one block.
            int nextPosition = position + 1;
            if (nextPosition < list.size()) {
                if (list.get(nextPosition).getType() == 0) {
                    systemItemHolder.mContentTv.setPadding(0, 0, 0, ThemeUtil.dpToPx(mContext, 15));
                    systemItemHolder.mLine.setVisibility(View.VISIBLE);
                } else {
                    systemItemHolder.mContentTv.setPadding(0, 0, 0, 0);
                    systemItemHolder.mLine.setVisibility(View.GONE);
                }
            } else {
                systemItemHolder.mContentTv.setPadding(0, 0, 0, ThemeUtil.dpToPx(mContext, 15));
                systemItemHolder.mLine.setVisibility(View.VISIBLE);
            }
            // The icon resource comes from TaskTabAdapter.getDynamicTypeImg, with false as the
            // last argument.
            systemItemHolder.mSystemIconIv.setImageResource(TaskTabAdapter.getDynamicTypeImg(mContext, dynamic, false));
        }
    }

    /**
     * Returns true only when some array element, read as a string, equals userId. Because elements
     * are compared whole, "12" is not a member of ["123"], although a plain substring search would
     * match it. A null userId, a null array or unparsable JSON gives false.
     */
    private static boolean isMemberOf(String members, String userId) {
        try {
            JSONArray array = JSONArray.parseArray(members);
            if (array != null && userId != null) {
                for (int i = 0; i < array.size(); i++) {
                    if (userId.equals(array.getString(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the quote block from a JSON object whose "type" is "message" or "mail". Any other
     * type, or JSON that parses to null, leaves the block empty.
     */
    private void addQuoteView(LinearLayout linearLayout, String quote) {
        // Removing the old children first keeps repeated header binds from stacking copies of the
        // quote.
        linearLayout.removeAllViews();
        JSONObject jsonObject = JSONObject.parseObject(quote);
        if (jsonObject != null) {
            String type = jsonObject.getString("type");
            // A quoted message list gets a heading line, then one row per entry in "list", built
            // from the same item layouts as dynamic rows.
            if ("message".equals(type)) {
                TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.task_desedit_text_item, null, false);
                textView.setText(R.string.task_queto_message_info);
                linearLayout.addView(textView);
                // Each entry needs "content_type", which is one of "text", "audio", "file" or
                // "picture", plus "createId", "time" and "content". Those last three are read in
                // initParseMessageView.
                JSONArray quoteArray = jsonObject.getJSONArray("list");
                int len = quoteArray.size();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObjectQuote = quoteArray.getJSONObject(i);
                    // Unknown content types give a null holder and are skipped.
                    ViewItemHolder itemHolder = getParseMessageView(jsonObjectQuote.getString("content_type"));
                    if (itemHolder != null) {
                        final boolean isAdd = initParseMessageView(itemHolder, jsonObjectQuote);
                        // initParseMessageView returns false for file entries, so quoted files get
                        // no row.
                        if (isAdd) {
                            linearLayout.addView(itemHolder.itemView);
                        }
                    }
                }
            } else if ("mail".equals(type)) {
                TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.task_desedit_text_item, null, false);
                // The mail's "time" value is formatted by DateUtils.getYearMonthDayHhMin.
                textView.setText(String.format(mContext.getString(R.string.task_queto_mail_info), DateUtils.getYearMonthDayHhMin(jsonObject.getLong("time")), jsonObject.getString("sender")));
                linearLayout.addView(textView);

                final JSONObject jsonObjectQuote = jsonObject;
                // The text holder is reused for the mail layout: no avatar, no delete button, no
                // outer padding, and a divider with a 10dp right margin, as in
                // initParseMessageView.
                ViewItemHolder viewItemHolder = getParseMessageView("text");
                viewItemHolder.mHeadIv.setVisibility(View.GONE);
                viewItemHolder.mDelTv.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewItemHolder.mLine.getLayoutParams();
                lp.setMargins(0, 0, ThemeUtil.dpToPx(mContext, 10), 0);
                viewItemHolder.mLine.setLayoutParams(lp);
                viewItemHolder.mMainRl.setPadding(0, 0, 0, 0);
                viewItemHolder.mNameTv.setText(jsonObjectQuote.getString("subject"));
                viewItemHolder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(mContext, jsonObjectQuote.getLongValue("time")));
                ((ViewTextItemHolder) viewItemHolder).mContentTv.setText(jsonObjectQuote.getString("summary"));
                // Tapping opens the mail's "html" in RcsWebActivity with the subject as title.
                // ViewUtil.canClick() decides whether the tap goes through.
                viewItemHolder.mMainRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick()) {
                            RcsWebActivity.showActivity(mContext, jsonObjectQuote.getString("subject"), jsonObjectQuote.getString("html"), false);
                        }
                    }
                });
                linearLayout.addView(viewItemHolder.itemView);
            }
        }
    }

    /**
     * Fills a quoted-message holder from one JSON entry and returns whether it should be added.
     * Text, image and audio entries return true, and file entries return false. Unlike dynamic
     * rows, there is no avatar, delete button, resend or read tracking.
     */
    private boolean initParseMessageView(final ViewItemHolder viewItemHolder, JSONObject jsonObject) {
        boolean isAdd = false;
        // The author's name comes from the local contact matching "createId", and is empty when
        // there is none.
        Contact contact = ContactDaoHelper.getInstance().getDataById(jsonObject.getString("createId"));
        viewItemHolder.mNameTv.setText(contact == null ? "" : contact.getName());
        viewItemHolder.mHeadIv.setVisibility(View.GONE);
        viewItemHolder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(mContext, jsonObject.getLong("time")));
        viewItemHolder.mDelTv.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewItemHolder.mLine.getLayoutParams();
        lp.setMargins(0, 0, ThemeUtil.dpToPx(mContext, 10), 0);
        viewItemHolder.mLine.setLayoutParams(lp);
        viewItemHolder.mMainRl.setPadding(0, 0, 0, 0);
        final String content = jsonObject.getString("content");
        // Quoted text goes through the same emoji conversion as text rows.
        if (viewItemHolder instanceof ViewTextItemHolder) {
            isAdd = true;
            ((ViewTextItemHolder) viewItemHolder).mContentTv.setText(EmojiManager.getSmileySpan(content, ((ViewTextItemHolder) viewItemHolder).mContentTv.getTextSize()));

        } else if (viewItemHolder instanceof ViewImageItemHolder) {

            isAdd = true;
            final ViewImageItemHolder imageItemHolder = (ViewImageItemHolder) viewItemHolder;
            int w_h[] = null;
            String strSplit[] = null;
            // Image sizing and loading follow the dynamic image rows: the query holds h and w in
            // either order, h=0 and w=0 is the fallback, and a local copy is used first. These
            // views have no click listener.
            if (content.indexOf("?") > 0 && content.indexOf("&") > 0) {
                try {
                    strSplit = content.substring(content.indexOf("?") + 1).split("&");
                } catch (Exception ioe) {
                    MyLogger.getLogger().e("TaskDetailAdapter::ViewImageItemHolder", ioe);
                }
            }
            if (strSplit == null || strSplit.length != 2) {
                strSplit = new String[2];
                strSplit[0] = "h=0";
                strSplit[1] = "w=0";
            }
            float h = (strSplit[0].startsWith("h") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2)));
            float w = (strSplit[0].startsWith("w") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2)));

            ViewGroup.LayoutParams param = imageItemHolder.mContentIv.getLayoutParams();

            // Non-positive results from the sizing helper leave the layout's own dimension in
            // place.
            w_h = BitmapUtil.layoutImgRectHandle(mContext, w, h, true);
            if (w_h[1] > 0)
                param.height = w_h[1];
            if (w_h[0] > 0)
                param.width = w_h[0];
            imageItemHolder.mContentIv.setLayoutParams(param);
            String strFile = content.indexOf("?") >= 0 ? content.substring(0, content.indexOf("?")) : content;
            // A local copy stored in the task preferences under the full content string is used
            // before the remote URL.
            if (strFile.startsWith("http")) {
                String strAliyunFile = TaskMgr.getInstance().getTaskPreferences().getString(content, "");
                File file = new File(strAliyunFile);
                ImageLoader.getInstance().displayImage(file.exists() ? "file://" + strAliyunFile : strFile,
                        imageItemHolder.mContentIv,
                        IMG_LOAD_OPTIONS,
                        loadingListener);
            } else {
                ImageLoader.getInstance().displayImage("file://" + strFile,
                        imageItemHolder.mContentIv,
                        IMG_LOAD_OPTIONS,
                        loadingListener
                );

            }

        } else if (viewItemHolder instanceof ViewAudioItemHolder) {

            // Quoted audio plays like a dynamic voice row but never changes read state, and the
            // unread dot is always hidden.
            isAdd = true;
            final ViewAudioItemHolder audioItemHolder = (ViewAudioItemHolder) viewItemHolder;
            // The duration is the text after the first "=". The fallback of 5 seconds applies only
            // to the width calculation.
            String lenStr = content.substring(content.indexOf("=") + 1);
            int length = -1;
            try {
                length = Integer.parseInt(lenStr);
            } catch (NumberFormatException e) {

            }
            if (length <= 0) {
                length = 5;
            }
            ViewGroup.LayoutParams mLayoutParams = audioItemHolder.mContentBtn.getLayoutParams();
            // Quoted clips use a 60dp base for the width instead of the 100dp used by dynamic
            // rows.
            mLayoutParams.width = BitmapUtil.layoutRectHandle(mContext, length, ThemeUtil.dpToPx(mContext, 60));
            audioItemHolder.mContentBtn.setLayoutParams(mLayoutParams);
            audioItemHolder.mContentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same MD5.Md5-named ".amr" file in FileUtil.ACCOUNT_VOICE, so a clip
                    // already downloaded for a dynamic row is reused here.
                    File file = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(content) + ".amr");
                    if (!file.exists()) {
                        TaskMgr.getInstance().downLoadFile(content, file.getAbsolutePath(), null);
                    }
                    VoicePlayer.getInstance().playVoice(file.getAbsolutePath(), false, new VoicePlayer.MediaPlayerCallback() {
                        @Override
                        public void onStart() {
                            audioItemHolder.mRecordingIv.setBackgroundResource(R.drawable.msg_from_playing_voice);
                            AnimationDrawable animationDrawable = ((AnimationDrawable) audioItemHolder.mRecordingIv.getBackground());
                            animationDrawable.start();
                        }

                        @Override
                        public void onStop(boolean lived) {
                            Drawable drawable = audioItemHolder.mRecordingIv.getBackground();
                            if (drawable instanceof AnimationDrawable) {
                                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                                animationDrawable.stop();
                            }
                            audioItemHolder.mRecordingIv.setBackgroundResource(R.drawable.msg_from_voice_play);
                        }
                    });
                }
            });
            // The label shows the raw duration text, not the parsed number.
            audioItemHolder.mContentTv.setText(lenStr + "\"");
            audioItemHolder.mReadIv.setVisibility(View.GONE);
        } else if (viewItemHolder instanceof ViewFileItemHolder) {


        }
        // The caller adds the holder's itemView only when this is true.
        return isAdd;
    }

    /**
     * Maps a quoted-message content type to a new holder. Quotes use "picture" where descriptions
     * use "image". Any other type, including null, returns null.
     */
    private ViewItemHolder getParseMessageView(String type) {
        ViewItemHolder holder = null;
        View view = null;
        if ("text".equals(type)) {
            view = LayoutInflater.from(mContext).inflate(R.layout.task_detail_text_item, null, false);
            holder = new ViewTextItemHolder(view);
        } else if ("audio".equals(type)) {
            view = LayoutInflater.from(mContext).inflate(R.layout.task_detail_audio_item, null, false);
            holder = new ViewAudioItemHolder(view);
        } else if ("file".equals(type)) {
            view = LayoutInflater.from(mContext).inflate(R.layout.task_detail_file_item, null, false);
            holder = new ViewFileItemHolder(view);
        } else if ("picture".equals(type)) {
            view = LayoutInflater.from(mContext).inflate(R.layout.task_detail_image_item, null, false);
            holder = new ViewImageItemHolder(view);
        }

        return holder;
    }


    /**
     * The description is a JSON array of {"type","content"} objects, shown in order. "text"
     * becomes a TextView and "image" becomes a sized ImageView. Other types and empty content are
     * skipped.
     */
    private void addDesView(LinearLayout linearLayout, String content, ImageLoadingListener loadingListener) {
        linearLayout.removeAllViews();

        // JSON that parses to null leaves the container empty after removeAllViews.
        final JSONArray desArray = JSONArray.parseArray(content);
        if (desArray != null) {
            final int len = desArray.size();
            for (int i = 0; i < len; i++) {
                final JSONObject jsonObject = desArray.getJSONObject(i);
                final String type = jsonObject.getString("type");
                final String content_i = jsonObject.getString("content");
                // Items with empty content give no view, whatever their type.
                if (!TextUtils.isEmpty(content_i)) {
                    if ("text".equals(type)) {
                        TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.task_desedit_text_item, null);
                        textView.setText(content_i);
                        linearLayout.addView(textView);
                    } else if ("image".equals(type)) {
                        // Image content uses the same "path?h=..&w=.." form as image rows, and the
                        // sizes are truncated to whole pixels.
                        View mainView = LayoutInflater.from(mContext).inflate(R.layout.task_desedit_image_item, null);
                        String strSplit[] = null;
                        if (content_i.indexOf("?") > 0 && content_i.indexOf("&") > 0) {
                            try {
                                strSplit = content_i.substring(content_i.indexOf("?") + 1).split("&");
                            } catch (Exception ioe) {
                                MyLogger.getLogger().e("TaskDetailAdapter::addDesView", ioe);
                            }
                        }
                        if (strSplit == null || strSplit.length != 2) {
                            strSplit = new String[2];
                            strSplit[0] = "h=0";
                            strSplit[1] = "w=0";
                        }
                        // The first part decides which key is which, and missing or malformed size
                        // info gives 0 for both.
                        int oHeight = (strSplit[0].startsWith("h") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2))).intValue();
                        int oWidth = (strSplit[0].startsWith("w") ? Float.valueOf(strSplit[0].substring(2)) : Float.valueOf(strSplit[1].substring(2))).intValue();

                        ImageView mContentIv = (ImageView) mainView.findViewById(R.id.content_iv);
                        // The usable width is the screen width minus 20dp on each side. For
                        // example, at 1080px with 20dp as 60px, screenw is 960.
                        int screenw = this.screenWidth - ThemeUtil.dpToPx(mContext, 20) * 2;
                        ViewGroup.LayoutParams param = mContentIv.getLayoutParams();
                        // Size rules, with screenw 960: an image at least that wide is fitted to
                        // it, so 1200x600 becomes 960x480. A narrower image is stretched to the
                        // full width when that is at most 2.1 times, so 600x300 becomes 960x480.
                        // Between 2.1 and 4 times it is doubled, so 300x200 becomes 600x400.
                        // Beyond that it is quadrupled, so 100x50 becomes 400x200.
                        if (oWidth <= 0 || oHeight <= 0) {
                            // An unknown size keeps the layout's own width and height.
                        } else if (screenw <= oWidth) {
                            // Integer arithmetic: the multiply runs before the divide, so the
                            // height keeps the aspect ratio without losing precision early.
                            param.width = screenw;
                            param.height = screenw * oHeight / oWidth;
                        } else {
                            // The ratio of usable width to image width picks the scale band.
                            float wToScreenW = screenw * 1.0f / oWidth;
                            // Up to 2.1 times, the image is scaled to the full usable width and
                            // the height is scaled by the same ratio.
                            if (wToScreenW <= 2.1) {
                                param.width = screenw;
                                param.height = (int) (oHeight * wToScreenW);
                            } else if (wToScreenW > 2.1 && wToScreenW <= 4) {
                                param.width = oWidth * 2;
                                param.height = oHeight * 2;
                            } else {
                                // Above 4 times the scale is capped at 4, so small images stay
                                // well short of the full width.
                                param.width = oWidth * 4;
                                param.height = oHeight * 4;
                            }
                        }
                        // A 10dp gap is added below each image, as extra height and as bottom
                        // padding, so the picture area keeps its computed size.
                        int paddingBottom = ThemeUtil.dpToPx(mContext, 10);
                        // Negative heights are the MATCH_PARENT and WRAP_CONTENT constants kept
                        // for unknown sizes, and adding to them would corrupt them.
                        if (param.height >= 0)
                            param.height += paddingBottom;

                        mContentIv.setLayoutParams(param);
                        mContentIv.setPadding(0, 0, 0, paddingBottom);
                        // Image source choice follows the image rows: the query is dropped, a
                        // stored local copy of a remote URL is used first, and a non-"http"
                        // content is a local path.
                        String strFile = content_i.indexOf("?") >= 0 ? content_i.substring(0, content_i.indexOf("?")) : content_i;
                        if (strFile.startsWith("http")) {
                            String strAliyunFile = TaskMgr.getInstance().getTaskPreferences().getString(content_i, "");
                            File file = new File(strAliyunFile);
                            ImageLoader.getInstance().displayImage(file.exists() ? "file://" + strAliyunFile : strFile,
                                    mContentIv,
                                    IMG_LOAD_OPTIONS,
                                    loadingListener);
                        } else {
                            ImageLoader.getInstance().displayImage("file://" + strFile,
                                    mContentIv,
                                    IMG_LOAD_OPTIONS,
                                    loadingListener);
                        }

                        // The wrapper view from the image item layout is added, not the ImageView
                        // alone.
                        linearLayout.addView(mainView);
                    }
                }
            }
        }

    }

    /**
     * Shared by all image loads here. The placeholder and failed states use CENTER_INSIDE so the
     * default drawable is not cropped, and only a loaded bitmap switches to CENTER_CROP.
     */
    ImageLoadingListener loadingListener = new ImageLoadingListener() {

        // A recycled view may still be set to CENTER_CROP from an earlier load, so the placeholder
        // state resets it.
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            if (imageView != null)
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            if (imageView != null)
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // The real image fills the sized view, with any overflow cropped.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            if (imageView != null)
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            if (imageView != null)
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    };

    /**
     * Counts every entry, the header at position 0 included.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holder for file rows, whose layout adds the name, size, state text and progress bar to the
     * shared author, time and delete views.
     */
    public static class ViewFileItemHolder extends ViewItemHolder {
        public RelativeLayout mContentRl;
        /**
         * 文件图片
         */
        public ImageView mFileTypeIv;
        /**
         * 下载文件进度
         */
        public ProgressBar mFileLoadPb;
        /**
         * 文件名称
         */
        public TextView mFileNameTv;
        /**
         * 文件大小
         */
        public TextView mFileSizeTv;
        /**
         * 下载状态
         */
        public TextView mFileStateTv;

        public ViewFileItemHolder(View itemView) {
            super(itemView);
            this.mContentRl = (RelativeLayout) itemView.findViewById(R.id.content_rl);
            this.mFileTypeIv = (ImageView) itemView.findViewById(R.id.im_item_rec_document_icon);
            this.mFileLoadPb = (ProgressBar) itemView.findViewById(R.id.item_rec_pb_document_loading);
            this.mFileNameTv = (TextView) itemView.findViewById(R.id.item_rec_document_name);
            this.mFileSizeTv = (TextView) itemView.findViewById(R.id.item_rec_document_size);
            this.mFileStateTv = (TextView) itemView.findViewById(R.id.item_rec_tv_state);
        }

    }

    /**
     * Holder for voice rows. mContentBtn is the tap target whose width is set from the clip
     * length.
     */
    public static class ViewAudioItemHolder extends ViewItemHolder {
        /**
         * 语音时长
         */
        public TextView mContentTv;
        /**
         * 语音播放
         */
        public TextView mContentBtn;
        /**
         * 语音播放动画
         */
        public ImageView mRecordingIv;
        /**
         * 语音未读标识
         */
        public ImageView mReadIv;

        public ViewAudioItemHolder(View view) {
            super(view);
            this.mContentTv = (TextView) view.findViewById(R.id.content_tv);
            this.mContentBtn = (TextView) view.findViewById(R.id.content_btn);
            this.mRecordingIv = (ImageView) view.findViewById(R.id.recording_iv);
            this.mReadIv = (ImageView) view.findViewById(R.id.read_iv);
        }

    }

    /**
     * Holder for image rows and quoted pictures. Its ImageView size is set on every bind.
     */
    public static class ViewImageItemHolder extends ViewItemHolder {

        /**
         * 图片内容
         */
        public ImageView mContentIv;

        public ViewImageItemHolder(View view) {
            super(view);
            this.mContentIv = (ImageView) view.findViewById(R.id.content_iv);
        }


    }

    /**
     * Holder for text rows, which is also the fallback type. The mail quote reuses it for its
     * subject and summary.
     */
    public static class ViewTextItemHolder extends ViewItemHolder {

        /**
         * 文本内容
         */
        public TextView mContentTv;

        public ViewTextItemHolder(View view) {
            super(view);
            this.mContentTv = (TextView) view.findViewById(R.id.content_tv);

        }

    }

    /**
     * Base holder for the four content row types. It finds the avatar, name, time, delete and
     * divider views shared by their layouts, which lets onBindViewHolder and initParseMessageView
     * fill them in one place.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mMainRl;
        /**
         * 头像
         */
        public RoundImageView mHeadIv;
        /**
         * 名字
         */
        public TextView mNameTv;
        /**
         * 时间
         */
        public TextView mTimeTv;
        /**
         * 删除
         */
        public TextView mDelTv;
        /**
         * 分隔线
         */
        public View mLine;


        public ViewItemHolder(View view) {
            super(view);
            this.mMainRl = (RelativeLayout) view.findViewById(R.id.main_rl);
            this.mHeadIv = (RoundImageView) view.findViewById(R.id.head_iv);
            this.mNameTv = (TextView) view.findViewById(R.id.name_tv);
            this.mTimeTv = (TextView) view.findViewById(R.id.time_tv);
            this.mDelTv = (TextView) view.findViewById(R.id.delete_tv);
            this.mLine = view.findViewById(R.id.line);
        }
    }

    /**
     * System rows use their own layout, without author or delete views, so this holder does not
     * extend ViewItemHolder.
     */
    public static class ViewSystemItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mMainRl;
        public View mLine;
        /**
         * 时间
         */
        public TextView mTimeTv;
        /**
         * 文本内容
         */
        public TextView mContentTv;
        /**
         * 系统动作类型
         */
        public ImageView mSystemIconIv;


        /**
         * mMainRl and mContentTv get the top and bottom padding that group system rows in
         * onBindViewHolder.
         */
        public ViewSystemItemHolder(View view) {
            super(view);
            this.mMainRl = (RelativeLayout) view.findViewById(R.id.main_rl);
            this.mLine = view.findViewById(R.id.line);
            this.mTimeTv = (TextView) view.findViewById(R.id.time_tv);
            this.mContentTv = (TextView) view.findViewById(R.id.content_tv);
            this.mSystemIconIv = (ImageView) view.findViewById(R.id.system_icon_iv);
        }
    }

    /**
     * Holder for the single header row. It holds the title, creator line, deadline label,
     * description and quote containers, and the member, deadline and attachment table rows.
     */
    public static class ViewHeadHolder extends RecyclerView.ViewHolder {

        /**
         * Value texts inside the member, deadline and attachment rows. Their text and colour
         * change between filled and prompt states.
         */
        public TextView mRowMemberTv = null;
        public TextView mRowTimeTv = null;
        public TextView mRowAttachmentTv = null;

        /**
         * main
         */
        public RelativeLayout mMainRl;
        /**
         * 创建者及创建时间
         */
        public TextView mTimeTv;
        /**
         * 标题
         */
        public EditText mTitleTv;
        /**
         * 描述
         */
        public TextView mDescriptionTv;
        /**
         * 有效期
         */
        public TextView mTimeOfDeadTv;

        /**
         * 头像
         */
        public RoundImageView mHeadIv;

        /**
         * 负责人
         */
        public TableRow mRowMemberTr;
        /**
         * 时间
         */
        public TableRow mRowTimeTr;
        /**
         * 附件
         */
        public TableRow mRowAttachmentTr;
        /**
         * Looked up here but not set by any bind code in this adapter.
         */
        public ImageView mAttachmentIv;

        public LinearLayout mDescriptionLL;

        /**
         * 引用视图
         */
        public RelativeLayout mQuoteRl;
        public LinearLayout mquoteLL;  //引用多种类型消息或邮件

        /**
         * The description and quote containers found here are emptied and refilled on every bind
         * by addDesView and addQuoteView.
         */
        public ViewHeadHolder(View view) {
            super(view);
            this.mMainRl = (RelativeLayout) view.findViewById(R.id.main_rl);
            this.mTimeTv = (TextView) view.findViewById(R.id.time_tv);
            this.mTitleTv = (EditText) view.findViewById(R.id.title_tv);
            this.mDescriptionTv = (TextView) view.findViewById(R.id.description_tv);
            this.mTimeOfDeadTv = (TextView) view.findViewById(R.id.timeOfDead_tv);
            this.mHeadIv = (RoundImageView) view.findViewById(R.id.head_iv);
            this.mRowMemberTr = (TableRow) view.findViewById(R.id.member_tr);
            this.mRowTimeTr = (TableRow) view.findViewById(R.id.time_tr);
            this.mRowTimeTv = (TextView) view.findViewById(R.id.row_time_tv);
            this.mRowMemberTv = (TextView) view.findViewById(R.id.row_member_tv);
            this.mRowAttachmentTr = (TableRow) view.findViewById(R.id.attachment_tr);
            this.mRowAttachmentTv = (TextView) view.findViewById(R.id.row_attachment_tv);
            this.mAttachmentIv = (ImageView) view.findViewById(R.id.task_attachment_iv);
            this.mDescriptionLL = (LinearLayout) view.findViewById(R.id.description_ll);
            this.mQuoteRl = (RelativeLayout) view.findViewById(R.id.quote_rl);
            this.mquoteLL = (LinearLayout) view.findViewById(R.id.quote_ll);
        }
    }
}
