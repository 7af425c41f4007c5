/*
 * Shows one mail folder of one account as a pull-to-refresh list with swipe actions, and lets the
 * user open, convert to a task, delete, move, star and mark messages. The fragment reads its
 * account uuid, folder name and folder id from its arguments, then loads at most showListLenth
 * messages from the account's local store into mailList, which the inner adapter renders. Refresh
 * and load-more requests go to MessagingController, and the list is reloaded when EventBus
 * delivers mail events on the main thread; a delayed Handler message stops the spinners if no
 * completion event arrives. Batch editing runs through a support ActionMode whose selection lives
 * in selectedSet as message uids, shared by the adapter, the bottom bar and the mark popup.
 */
package com.evrerel.ercs.mail.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Folders;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.app.event.mail.MailListFolderStatusChangeEvent;
import com.evrerel.ercs.app.event.mail.MailMessageOperEvent;
import com.evrerel.ercs.app.event.mail.MailModifyPasswordEvent;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.pulltorefresh.PullToRefreshSwipeMenuListView;
import com.evrerel.ercs.common.view.swipemenu.SwipeMenu;
import com.evrerel.ercs.common.view.swipemenu.SwipeMenuCreator;
import com.evrerel.ercs.common.view.swipemenu.SwipeMenuItem;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.Folder;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.ComposeMailActivity;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.mail.activity.MessageReference;
import com.evrerel.ercs.mail.activity.ModifyPasswordActivity;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.mail.mailstore.LocalFolder;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.view.MailHeaderView;
import com.evrerel.ercs.task.activity.TaskCreateForMailDirectlyActivity;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 邮件列表fragment
 */

public class MailListFragment extends Fragment implements PullToRefreshSwipeMenuListView.IXListViewListener{
    /**
     * Page name passed to MobclickAgent in onResume and onPause, so the two calls pair up.
     */
    private static final String TAG =  "MailListFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String ARG_UUID = "uuid";
    private static final String ARG_FOLDERNAME = "foldername";
    private static final String ARG_FOLDERID = "folderid";
    /**
     * Compared with MailMessages.getRead(); the adapter itself treats any read value above zero as
     * read.
     */
    public static final int MAIL_READ = 1;
    public static final int MAIL_UNREAD = 0;
    /**
     * Compared with getFlagged() in computeBatchDirection; the adapter shows the star for any
     * flagged value above zero.
     */
    public static final int MAIL_FLAGGED = 1;
    public static final int MAIL_UNFLAGGED = 0;
    /**
     * Twenty-five seconds. The same constant is both the delay of the refresh timeout and the what
     * code of that Handler message, which is why removeMessages(LOAD_MAX_TIME) cancels it.
     */
    public static final int LOAD_MAX_TIME = 25 * 1000;
    private String uuid;
    private String folderName;
    private int folderId;
    private DisplayMetrics densityMetrics;
    private PopupWindow mPopupwindow;
    private View maskingView;

    private MailListAdapter2 mailListAdapter;
    private PullToRefreshSwipeMenuListView pullToRefreshListView;
    /**
     * Replaced as a whole, not refilled, by getMailListDate, so the adapter always reads the
     * current list through this field; adapter positions are indices into it.
     */
    private List<MailMessages> mailList = new ArrayList<>();
    private List<Folders> folderList = new ArrayList<>();
    private ActionModeCallback mActionModeCallback = new ActionModeCallback();
    private boolean isActionMode = false;
    /**
     * Uids of messages selected in batch mode. Positions are not stored, so a selected uid stays
     * selected across a list reload; the set is cleared when the action mode is destroyed.
     */
    private Set<String> selectedSet = new HashSet<>();
    private MailMessageDaoHelper daoHelper;

    private ListLocalFoldersListener mListener = new ListLocalFoldersListener();
    private LocalStore localStore = null;
    private FoldersDaoHelper foldersDaoHelper;
    private MailAccount mAccount;
    /**
     * Upper bound on how many messages getMailListDate reads from the local folder; starts at 15
     * and is raised by onLoadMore.
     */
    private int showListLenth = 15;
    private View bottomBar;
    private View markView;
    private View moveView;
    private View deleteView;
    private TextView markTv;
    private TextView deleteTv;
    private TextView markStar;
    private TextView markUnstar;
    private TextView markRead;
    private TextView markUnread;
    private ActionMode mActionMode;
    /**
     * Fallback uid for the two-argument setFlagForSelected when selectedSet is empty; each popup
     * mark handler resets it to an empty string after flagging.
     */
    private String currentSelectUid;
    /**
     * Pixel width cap for the sender text, set in onCreate as screen width minus 170 dp.
     */
    private int nameMaxLength;

    public MailListFragment() {

    }
    private int remoteMailNum=0;
    /**
     * Handler what code that shows the no-more-mail toast.
     */
    public final int NO_MORE_MAIL =1;
    /**
     * Keeps the arguments in a Bundle so they survive the system recreating the fragment; onCreate
     * reads them back with the ARG_ keys.
     */
    public static MailListFragment newInstance(String uuid, String folderName, int folderId) {
        MailListFragment fragment = new MailListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        args.putString(ARG_FOLDERNAME, folderName);
        args.putInt(ARG_FOLDERID,folderId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        densityMetrics = getActivity().getResources().getDisplayMetrics();
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_UUID);
            // The account is resolved from the uuid once; every later store and controller call in
            // this class uses this MailAccount.
            mAccount =Preferences.getIntance(getActivity()).getAccount(uuid);
            folderName = getArguments().getString(ARG_FOLDERNAME);
            folderId = getArguments().getInt(ARG_FOLDERID);
            daoHelper = MailMessageDaoHelper.getInstance();
            foldersDaoHelper = FoldersDaoHelper.getInstance();
        }
        // Paired with unregister in onDestroy, so onEventMainThread receives events from creation
        // until destruction.
        EventBus.getDefault().register(this);
        int screenWidth = ScreenUtil.getScreenWidth(getActivity());
        // Reserves 170 dp of the row for the other row content; for example, a 1080 px wide screen
        // at density 3 leaves 1080 - 510 = 570 px for the name, if dpToPx scales by density.
        nameMaxLength = screenWidth - ThemeUtil.dpToPx(getActivity(),170);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_list_fragment, container, false);

        // Order matters: initViews and setUpListeners both use the views looked up by findViews.
        findViews(view);
        initViews();
        setUpListeners();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing that onPause ends.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void findViews(View view) {
        pullToRefreshListView = (PullToRefreshSwipeMenuListView) view.findViewById(R.id.mListView);

        bottomBar = view.findViewById(R.id.ll_mail_bottombar);
        markView = view.findViewById(R.id.rl_mail_mark);
        moveView = view.findViewById(R.id.rl_mail_move);
        deleteView = view.findViewById(R.id.rl_mail_delete);
        markTv = (TextView) view.findViewById(R.id.tv_mail_mark);
        deleteTv = (TextView) view.findViewById(R.id.tv_mail_delete);
    }

    /**
     * Loads the first page, sets up the adapter and list modes, builds the two swipe items and
     * their handler, and creates the mark popup with its four actions.
     */
    private void initViews() {
        mailList.clear();
        // Reads from the local store synchronously before the adapter exists, so the first layout
        // already has rows.
        getMailListDate();
        if (mailList.size() > 0) {
            // The footer is shown only for a non-empty list; onEventMainThread hides it again if a
            // reload leaves the list empty.
            pullToRefreshListView.showFooter();
        }
        mailListAdapter = new MailListAdapter2();
        pullToRefreshListView.setAdapter(mailListAdapter);

        pullToRefreshListView.setPullRefreshEnable(true);
        pullToRefreshListView.setPullLoadEnable(true);
        pullToRefreshListView.setXListViewListener(this);
        // Puts the list into the refreshing state at once; stopRefresh ends it, either on a
        // load-over event or on the timeout.
        pullToRefreshListView.setRefreshingState();

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Every row gets the same two items in a fixed order: index 0 converts the mail into a
            // task, index 1 deletes it. onMenuItemClick below depends on this order.
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(115, 191, 130)));
                // set item width
                openItem.setWidth(dp2px(70));
                // set item title
                openItem.setTitle("转为\n事儿");
                // set item title fontsize
                openItem.setTitleSize(16);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(242, 104, 97)));
                // set item width
                deleteItem.setWidth(dp2px(65));

                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // step 2. set the MenuCreator
        pullToRefreshListView.setMenuCreator(creator);

        // step 3. listener item click event
        pullToRefreshListView
                .setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                        // position is used directly as an index into mailList, with no header
                        // offset subtracted.
                        switch (index) {
                            case 0:
                                MobclickAgent.onEvent(getActivity(), "MailConvertTask");
                                // The task screen receives the folder id and copied fields of the
                                // message rather than the message object.
                                String uid = mailList.get(position).getUid();
                                String subject = mailList.get(position).getSubject();
                                String content = mailList.get(position).getPreview();
                                String from = mailList.get(position).getSender_list();
                                long date = mailList.get(position).getDate();
                                TaskCreateForMailDirectlyActivity.showActivity(getActivity(), uid, folderId, subject, content, from, date);
                                break;
                            case 1:
                              MobclickAgent.onEvent(getActivity(), "MailDeleteInSwipeMenu");
                                if(mailList!=null&& mailList.get(position)!=null){
                                    // The message is looked up again by uid in the folder
                                    // identified by folderId; getMessageByUid returns null when
                                    // that folder can't be opened or the lookup throws.
                                    onDelete(Collections.singletonList(getMessageByUid(mailList.get(position).getUid())));
                                }
                                break;
                        }
                    }
                });

        // The popup fills the screen and is focusable, so taps outside it or on its mask dismiss
        // it; its content holds the four mark actions.
        View contentView=getActivity().getLayoutInflater().inflate(R.layout.mail_mark_popup_window, null, true);
        mPopupwindow=new PopupWindow(contentView,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,true);
        mPopupwindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
        mPopupwindow.setOutsideTouchable(true);
        mPopupwindow.setAnimationStyle(R.style.MailPopupWindowAnimation);

        markRead = (TextView) contentView.findViewById(R.id.tv_mark_read);
        markUnread = (TextView) contentView.findViewById(R.id.tv_mark_unread);
        markStar =(TextView) contentView.findViewById(R.id.tv_mark_star);
        markUnstar =(TextView) contentView.findViewById(R.id.tv_mark_unstar);

        // Made visible 350 ms after the popup opens in showPopUpWindow and hidden again by the
        // dismiss listener below.
        maskingView = contentView.findViewById(R.id.ppw_masking_view);

        mPopupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskingView.setVisibility(View.INVISIBLE);
            }
        });



        // Every mark handler keeps the same order: dismiss the popup, flag the selection, then
        // finish the action mode. Finishing last matters because onDestroyActionMode clears
        // selectedSet, which setFlagForSelected reads.
        contentView.findViewById(R.id.tv_mark_unread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "MailMarkUnreadInActionMode");
                if (mPopupwindow.isShowing()) {
                    mPopupwindow.dismiss();
                }
                setFlagForSelected(Flag.SEEN, false);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                currentSelectUid = "";
                // Only this handler switches the mark-all-read text to the active color, since
                // marking unread leaves at least one unread mail.
                pullToRefreshListView.setMarkAllReadTextColor(getResources().getColor(R.color.bgcor3));
            }
        });

        contentView.findViewById(R.id.tv_mark_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "MailMarkReadInActionMode");
                if (mPopupwindow.isShowing()) {
                    mPopupwindow.dismiss();
                }
                // Marks every selected mail, or currentSelectUid when nothing is selected, as
                // seen.
                setFlagForSelected(Flag.SEEN, true);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                currentSelectUid = "";
            }
        });

        contentView.findViewById(R.id.tv_mark_star).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "MailMarkStarInActionMode");
                if (mPopupwindow.isShowing()) {
                    mPopupwindow.dismiss();
                }
                setFlagForSelected(Flag.FLAGGED, true);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                currentSelectUid = "";
            }
        });

        contentView.findViewById(R.id.tv_mark_unstar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "MailMarkUnstarInActionMode");
                if (mPopupwindow.isShowing()) {
                    mPopupwindow.dismiss();
                }
                setFlagForSelected(Flag.FLAGGED, false);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                currentSelectUid = "";
            }
        });

        // Tapping the dim mask only closes the popup; the action mode and the selection remain.
        contentView.findViewById(R.id.ppw_masking_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupwindow.isShowing()) {
                    mPopupwindow.dismiss();
                }
            }
        });
    }


    private void setUpListeners() {
        // In batch mode a tap toggles that mail's selection; outside it the tap opens the mail and
        // marks it seen.
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                //更新批量编辑时，选中邮件的位置
                if (isActionMode) {
                    // The adapter-view position counts header views, so the header count is
                    // subtracted to reach the mailList index.
                    updateSelectedStatus(i - pullToRefreshListView.getHeaderViewsCount());
                    // The argument is not read; handleBatchOperation recomputes title, select-all
                    // and popup choices from selectedSet.
                    handleBatchOperation(i - pullToRefreshListView.getHeaderViewsCount());
                }
                //草稿箱中编辑草稿，其他情况跳转邮件详情页
                else {
                    ArrayList<String> uidsFlag = new ArrayList<String>();
                    // Position 0 is treated as the header row; any other position maps to mailList
                    // index i - 1.
                    if (i > 0) {
                        uidsFlag.add(mailList.get(i - 1).getUid());
                        // A folder counts as drafts when its name equals the account's drafts
                        // folder name or the literal Drafts, ignoring case; drafts open in the
                        // composer instead of the detail screen.
                        if (folderName.equalsIgnoreCase(mAccount.getDraftsFolderName())
                                || "Drafts".equalsIgnoreCase(folderName)) {
                            ComposeMailActivity.actionEditDraft(getActivity(),
                                    new MessageReference(uuid, folderName, mailList.get(i - 1).getUid(), null));
                        }
                        //其他情况下，跳转到邮件详情页面
                        else {
                            MailDetailActivity.showMailDetailActivity(getActivity(),uuid,mailList.get(i - 1).getUid(),folderName);
                        }
                    }
                    // Also runs when i is 0; the uid list is then empty and the three-argument
                    // setFlagForSelected does nothing.
                    setFlagForSelected(Flag.SEEN, true, uidsFlag);
                }
            }
        });


        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mark popup opens only with at least one selected mail.
                if (selectedSet == null || selectedSet.size() <= 0) {
                    return;
                }
                MobclickAgent.onEvent(getActivity(), "MailMarkInActionMode");
                showPopUpWindow();
            }
        });

        moveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike mark and delete, move opens the folder dialog whatever the selection
                // size.
                onMove(getCheckedMessages());
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSet == null || selectedSet.size() <= 0) {
                    return;
                }
                MobclickAgent.onEvent(getActivity(), "MailDeleteInActionMode");
                // getCheckedMessages maps each selected uid to a LocalMessage from the folder
                // found by folderId.
                onDelete(getCheckedMessages());
            }
        });
    }

    /**
     * Shows the popup anchored to the bottom and reveals the mask 350 ms later; the Handler is
     * bound to the calling thread, the UI thread for a click.
     */
    private void showPopUpWindow () {
        if (!mPopupwindow.isShowing()) {
            mPopupwindow.showAtLocation(pullToRefreshListView, Gravity.BOTTOM, 0, 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maskingView.setVisibility(View.VISIBLE);
                }
            },350);
        }
    }
    /**
     * Sets the host window's alpha, where 1.0 is fully opaque and smaller values make it more
     * transparent.
     */
    private void popUpWindowBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha=alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * EventBus calls this on the main thread for each posted IEventType. List change and folder
     * status events reload the list and fix the footer, message operation events end batch mode
     * and reload, and password events open the password screen for the event's own uuid.
     */
    public void onEventMainThread(final IEventType iEventType) {
        if (iEventType instanceof MailListChangeEvent || iEventType instanceof MailListFolderStatusChangeEvent) {
            // A TYPE_LOAD_OVER MailListChangeEvent ends a refresh or load-more, so the spinners stop and
            // the timeout is cancelled here.
            if(iEventType instanceof MailListChangeEvent &&  ((MailListChangeEvent)iEventType).getType()==MailListChangeEvent.TYPE_LOAD_OVER){
                stopRefresh();
                // The count comes from the event; when it is positive and mailList already holds
                // at least that many mails, the no-more-mail case is reached.
                int remoteMailNum = ((MailListChangeEvent)iEventType).getRemoteMailNum();
                if(remoteMailNum>0&&mailList.size()>=remoteMailNum){
                    // The toast is skipped the first time this case is reached and posted every
                    // later time: with a count of 10 and 10 mails shown, the first load-over only
                    // sets firstGetAllMail, the second shows the toast.
                    if(firstGetAllMail){
                        mHander.sendEmptyMessage(NO_MORE_MAIL);
                    }
                    firstGetAllMail = true;
                }
            }
            // Reloads with the current showListLenth, so rows added by a load-more that raised the
            // limit appear here.
            getMailListDate();
            if (mailList.size() > 0) {
                pullToRefreshListView.showFooter();
            } else {
                pullToRefreshListView.hideFooter();
            }
            mailListAdapter.notifyDataSetChanged();
        }
        
        if (iEventType instanceof MailMessageOperEvent) {
            // Finishing the mode runs onDestroyActionMode, which clears selectedSet, so no
            // selection carries over the finished operation.
            if (mActionMode != null) {
                mActionMode.finish();
            }
            getMailListDate();
            mailListAdapter.notifyDataSetChanged();
        }

        if (iEventType instanceof MailModifyPasswordEvent) {
            String uuid = ((MailModifyPasswordEvent)iEventType).getUuid();
            ModifyPasswordActivity.showActivity(getActivity(),uuid);
        }

    }

    /**
     * Set the first time a load-over event finds the local list at the remote count; read in
     * onEventMainThread to decide whether to toast.
     */
    boolean firstGetAllMail = false;
    /**
     * Stops both the pull-down and load-more spinners and cancels the pending timeout; called on
     * load-over, on the timeout itself and on the offline path of onRefresh.
     */
    private synchronized void stopRefresh() {
        pullToRefreshListView.stopRefresh();
        pullToRefreshListView.stopLoadMore();
        mHander.removeMessages(LOAD_MAX_TIME);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the thread that
     * constructs the fragment and handleMessage runs there.
     */
    private Handler mHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case NO_MORE_MAIL:
                    Toast.makeText(MailListFragment.this.getActivity(), "没有更多的邮件了！", Toast.LENGTH_SHORT).show();
                    break;
                // 刷新超时
                case LOAD_MAX_TIME:
                    // Fires 25 s after onRefresh when no load-over event has cancelled it first.
                    if (pullToRefreshListView != null) {
                        stopRefresh();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaces mailList with up to showListLenth messages from the local folder named folderName
     * and updates the mark-all-read color. mailList is assigned only after the read succeeds, so
     * on MessagingException the previous list stays and the stack trace is printed.
     */
    private void getMailListDate() {
        try {
            LocalStore localStore = mAccount.getLocalStore();
            LocalFolder localFolder = localStore.getFolder(folderName);
            localFolder.open(0);
            mailList = localFolder.getMailMessages(null, false, showListLenth);
            MyLogger.getLogger().e("time3:" + System.currentTimeMillis() + ",list size:" + mailList.size());
            setMarkAllTextColor();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts unread mails in mailList: any unread gives the active color, none gives the header
     * text color. The count is returned.
     */
    private int setMarkAllTextColor() {
        int sum = 0;
        for (MailMessages message : mailList) {
            if (message.getRead() == MAIL_UNREAD) {
                sum++;
            }
        }

        if (sum > 0) {
            pullToRefreshListView.setMarkAllReadTextColor(getResources().getColor(R.color.bgcor3));
        } else {
            pullToRefreshListView.setMarkAllReadTextColor(getResources().getColor(R.color.mail_header_text_color));
        }
        return sum;
    }

    /**
     * The host activity is cast to MailListActivity; any other host throws ClassCastException.
     * invalidate re-runs onPrepareActionMode, which shows select-all again.
     */
    private void startAndPrepareActionMode() {
        mActionMode = ((MailListActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        bottomBar.setVisibility(View.VISIBLE);

        mActionMode.setTitle("已选择");
        mActionMode.invalidate();

        // Both header actions take the inactive color while batch mode runs; onDestroyActionMode
        // restores the batch-edit color.
        pullToRefreshListView.setMarkAllReadTextColor(getResources().getColor(R.color.mail_header_text_color));
        pullToRefreshListView.setBatchEditTextColor(getResources().getColor(R.color.mail_header_text_color));
    }

    /**
     * Starts the action mode the first time, then updates the title, the select-all item and the
     * popup choices from the current selection size. position is not read.
     */
    private void handleBatchOperation(int position) {
        int num = selectedSet.size();

        if (mActionMode == null) {
            startAndPrepareActionMode();
        }

        updateActionModeTitle(num);
        updateSelectAllVisibility();
        computeBatchDirection(num);
    }

    /**
     * Returns every stored folder that mAccount accepts as a move target relative to selfName,
     * using the two-argument isMoveableFolders; it also overwrites folderList with the full list.
     */
    public ArrayList<Folders> getMoveableFolders(String selfName){
        folderList = foldersDaoHelper.getAllData();
        ArrayList<Folders> moveableFolderList = new ArrayList<>();
        for (Folders folders : folderList) {
            if (mAccount.isMoveableFolders(selfName, folders.getName())) {
                moveableFolderList.add(folders);
            }
        }
        return moveableFolderList;
    }

    /**
     * A positive count goes into the title, for example 3 selected shows the count 3; zero falls
     * back to the prompt text.
     */
    private void updateActionModeTitle(int num) {
        if (num > 0) {
            mActionMode.setTitle("已选中(" + num + ")个");
        } else {
            mActionMode.setTitle("选择邮件");
        }
    }

    /**
     * Select-all is offered while the selection is smaller than the loaded list; when the sizes
     * match, select-none takes its place.
     */
    private void updateSelectAllVisibility() {
        mActionModeCallback.showSelectAll(mailList.size() != selectedSet.size());
    }

    /**
     * Colors mark and delete active only when something is selected, then picks the popup entries.
     * Any unread selected mail offers mark-read, else mark-unread; any unflagged selected mail
     * offers star, else unstar. For example, one read starred mail plus one unread unstarred mail
     * offers mark-read and star; with nothing selected, mark-unread and unstar show.
     */
    private void computeBatchDirection(int num) {
        if (num == 0) {
            markTv.setTextColor(getResources().getColor(R.color.mail_header_text_color));
            deleteTv.setTextColor(getResources().getColor(R.color.mail_header_text_color));
        } else {
            markTv.setTextColor(getResources().getColor(R.color.bgcor3));
            deleteTv.setTextColor(getResources().getColor(R.color.bgcor3));
        }

        boolean isBatchFlag = false;
        boolean isBatchRead = false;
        for (int i = 0; i < mailList.size(); i++) {
            MailMessages message = mailList.get(i);
            //更新批量编辑时，被选中的邮件
            if (selectedSet.contains(message.getUid())) {

                int read = message.getRead();
                int flagged = message.getFlagged();
                if (read == MailListFragment.MAIL_UNREAD) {
                    isBatchRead = true;
                }
                if (flagged == MailListFragment.MAIL_UNFLAGGED) {
                    isBatchFlag = true;
                }
                // Once both flags are true the answer can't change, so the scan stops early.
                if (isBatchFlag && isBatchRead) {
                    break;
                }
            }
        }

        if (isBatchRead) {
            markRead.setVisibility(View.VISIBLE);
            markUnread.setVisibility(View.GONE);
        } else {
            markRead.setVisibility(View.GONE);
            markUnread.setVisibility(View.VISIBLE);
        }

        if (isBatchFlag) {
            markStar.setVisibility(View.VISIBLE);
            markUnstar.setVisibility(View.GONE);
        } else {
            markStar.setVisibility(View.GONE);
            markUnstar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Select all adds every loaded uid and refreshes title, popup and select-all from the new
     * count; with an empty adapter it returns before anything, including the redraw. Select none
     * clears the set, resets to zero and offers select-all again.
     */
    private void setSelectionState(boolean selected) {
        if (selected) {
            if (mailListAdapter.getCount() == 0) {
                return;
            }
            for (MailMessages message : mailList) {
                if (!selectedSet.contains(message.getUid())) {
                    selectedSet.add(message.getUid());
                }
            }
            int num = selectedSet.size();
            computeBatchDirection(num);
            updateActionModeTitle(num);
            updateSelectAllVisibility();
        } else {
            selectedSet.clear();
            computeBatchDirection(0);
            updateActionModeTitle(0);
            mActionModeCallback.showSelectAll(true);
        }
        mailListAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the uid at a mailList index and redraws; the index must lie inside mailList because
     * it is used directly.
     */
    private void updateSelectedStatus(int position) {
        String uid = mailList.get(position).getUid();
        if (selectedSet.contains(mailList.get(position).getUid())) {
            selectedSet.remove(uid);
        } else {
            selectedSet.add(uid);
        }
        mailListAdapter.notifyDataSetChanged();
    }
    /**
     * Splits the sender string on semicolons and looks up the first part as a contact mail
     * address. A known contact supplies avatar and name; otherwise the second part, if any, is
     * shown, else the first. Avatar text is at most the first 3 characters, so a 5-character name
     * yields its first 3.
     */
    private void populateSendInfo(String address, MessageViewHolder holder){
        String[] part = address.split(";");
        MyLogger.getLogger().d("MailListFragment:populateSendInfo:part[0]"+part[0]+",address is :"+address);
        Contact contact =ContactDaoHelper.getInstance().getLocalContactByMail(part[0]);
        if(contact!=null){
            HeadImgCreate.getAvatarBitmap(holder.headIv,((contact != null) ? contact.getUid() : ""), ((contact != null) ?contact.getAvatarTime() : 0),((contact != null) ?contact.getName(): ""));
            holder.fromTv.setText(contact.getName());
        }else if(part.length>1) {
            HeadImgCreate.getAvatarBitmap(holder.headIv,"",0,part[1].substring(0,part[1].length()>3?3:part[1].length()));
            holder.fromTv.setText(part[1]);
        }else{
            HeadImgCreate.getAvatarBitmap(holder.headIv,"", 0, part[0].substring(0,part[0].length()>3?3:part[0].length()));
            holder.fromTv.setText(part[0]);
        }
    }

    /**
     * Joins every receiver name from MailHeaderView.getReceiverList with the enumeration comma, so
     * A, B and C become A、B、C, and draws the avatar from the first name; an empty list shows the
     * unknown label.
     */
    private void populateToListInfo(String address,MessageViewHolder holder){
        String mToListTitle = "";
        List<String> toList = MailHeaderView.getReceiverList(address, getActivity());

        if (toList.size() > 0) {
            for (int i = 0; i < toList.size(); i++) {
                mToListTitle += toList.get(i);
                if (i != toList.size() - 1) {
                    mToListTitle += "、";
                }
            }
            HeadImgCreate.getAvatarBitmap(holder.headIv,"", 0, toList.get(0));
            holder.fromTv.setText(mToListTitle);
        } else {
            holder.fromTv.setText("未知");
        }
    }
    /**
     * Callback for the batch action mode: it holds the select-all and select-none items and undoes
     * the batch layout when the mode ends.
     */
    class ActionModeCallback implements ActionMode.Callback {
        private MenuItem mSelectAll;
        private MenuItem mSelectNone;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            isActionMode = true;
            //为底部批量操作bar留出空间
            pullToRefreshListView.setPadding(0, 0, 0, ThemeUtil.dpToPx(getActivity(), 50));

            mode.getMenuInflater().inflate(R.menu.menu_mail_list_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs on every invalidate, so each invalidate resets the menu to show select-all and
            // hide select-none.
            mSelectAll = menu.findItem(R.id.select_all);
            mSelectNone = menu.findItem(R.id.select_none);
            mSelectAll.setVisible(true);
            mSelectNone.setVisible(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all:
                    setSelectionState(true);
                    break;
                case R.id.select_none:
                    setSelectionState(false);
                    break;
            }

            // The result is false for both items and any other item.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Returns the list to normal, hides the bottom bar, clears selectedSet and redraws
            // rows without marks; mActionMode is set to null so the next batch tap starts a new
            // mode.
            pullToRefreshListView.setNormalState();

            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
            isActionMode = false;
            pullToRefreshListView.setPadding(0, 0, 0, 0);

            mSelectAll = null;
            mSelectNone = null;

            bottomBar.setVisibility(View.GONE);
            selectedSet.clear(); // 清除已选集合
            pullToRefreshListView.setBatchEditTextColor(getResources().getColor(R.color.bgcor3));
            mailListAdapter.notifyDataSetChanged();

        }

        /**
         * Does nothing when no mode is active; the items come from onPrepareActionMode.
         */
        private void showSelectAll(boolean show) {
            if (mActionMode != null) {
                mSelectAll.setVisible(show);
                mSelectNone.setVisible(!show);
            }
        }
    }

    /**
     * Adapter over mailList that keeps a MessageViewHolder in each row's tag; since rows are
     * recycled, a bind sets the visibility of the icons on each call.
     */
    class MailListAdapter2 extends BaseAdapter {

        @Override
        public int getCount() {
            return mailList.size();
        }

        @Override
        public MailMessages getItem(int position) {
            return mailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id is not tied to a mail across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            long time1 = System.currentTimeMillis();
            MailMessages message = getItem(position);

            MessageViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mail_list_item, parent, false);
                holder = new MessageViewHolder();
                holder.unreadIv = (ImageView) convertView.findViewById(R.id.iv_mail_unread);
                holder.wholeItem = convertView.findViewById(R.id.rl_mail_list_item);
                holder.headIv = (RoundImageView) convertView.findViewById(R.id.riv_mail_portrait);
                holder.selectedIv = (RoundImageView) convertView.findViewById(R.id.riv_mail_select);
                holder.attachmentIv = (ImageView) convertView.findViewById(R.id.iv_mail_attachment);
                holder.taskIv = (ImageView) convertView.findViewById(R.id.iv_mail_task);
                holder.starIv = (ImageView) convertView.findViewById(R.id.iv_mail_star);
                holder.fromTv = (TextView) convertView.findViewById(R.id.tv_mail_sender);
                holder.subjectTv = (TextView) convertView.findViewById(R.id.tv_mail_subject);
                holder.previewTv = (TextView) convertView.findViewById(R.id.tv_mail_preview);
                holder.timeTv = (TextView) convertView.findViewById(R.id.tv_mail_date);
                holder.lineV = convertView.findViewById(R.id.line);
                holder.position = position;
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            // The divider is hidden only under the last row.
            if(position==getCount()-1){
                holder.lineV.setVisibility(View.GONE);
            }else{
                holder.lineV.setVisibility(View.VISIBLE);
            }

            holder.wholeItem.setBackgroundResource(R.drawable.public_mail_list_item_slt);

            holder.position = position;

            //邮件状态：转发、回复、阅读
            if (message.getAnswered() > 0 || message.getForwarded() > 0) {
                if (message.getRead() > 0) {
                    holder.unreadIv.setVisibility(View.VISIBLE);
                    if (message.getAnswered() > 0) {
                        holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_reply_icon));
                    } else if (message.getForwarded() > 0) {
                        holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_forward_icon));
                    }
                } else {
                    holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_unread_icon));
                    holder.unreadIv.setVisibility(View.VISIBLE);
                }
            } else {
                holder.unreadIv.setImageDrawable(getResources().getDrawable(R.drawable.mail_unread_icon));
                if (message.getRead() > 0) {
                    holder.unreadIv.setVisibility(View.GONE);
                } else {
                    holder.unreadIv.setVisibility(View.VISIBLE);
                }
            }

            if (!TextUtils.isEmpty(message.getSubject())) {
                holder.subjectTv.setText(message.getSubject());
            } else {
                holder.subjectTv.setText("无主题");
            }

            holder.previewTv.setText(message.getPreview());

            if (message.getAttachment_count() > 0) {
                holder.attachmentIv.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIv.setVisibility(View.GONE);
            }

            if (message.getFlagged() > 0) {
                holder.starIv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the star's space in the layout.
                holder.starIv.setVisibility(View.INVISIBLE);
            }

            if (message.getIs_task() > 0) {
                holder.taskIv.setVisibility(View.VISIBLE);
            } else {
                holder.taskIv.setVisibility(View.GONE);
            }
            holder.timeTv.setText(DateUtils.getRelativeTimeSpanString(message.getDate()));

            // Selected rows get a light translucent gray background and the selected mark;
            // unselected rows show the empty mark only in batch mode.
            if (selectedSet.contains(message.getUid())) {
                // Alpha 25 of 255 over dark gray gives a faint tint.
                holder.wholeItem.setBackgroundColor(Color.argb(25, 42, 42, 42));
                holder.selectedIv.setVisibility(View.VISIBLE);
                holder.selectedIv.setBackgroundResource(R.drawable.mail_head_select);
            } else {

                holder.selectedIv.setBackgroundResource(R.drawable.mail_head_unselect);
                holder.wholeItem.setBackgroundColor(Color.WHITE);
                if (isActionMode) {
                    holder.selectedIv.setVisibility(View.VISIBLE);
                } else {
                    holder.headIv.setColorFilter(null);
                    holder.selectedIv.setVisibility(View.GONE);
                }

            }
            holder.fromTv.setMaxWidth(nameMaxLength);
            // In the folder with this literal name the row shows receivers instead of the sender.
            if (folderName != null && folderName.equals("已发送")) {
                if (!TextUtils.isEmpty(message.getTo_list())) {
                    populateToListInfo(message.getTo_list(), holder);
                }
            } else {
                if (!TextUtils.isEmpty(message.getSender_list())) {
                    populateSendInfo(message.getSender_list(), holder);
                }
            }
            return convertView;
        }

    }
    //邮件列表item
    class MessageViewHolder implements View.OnClickListener {

        public ImageView unreadIv;
        public View wholeItem;
        public RoundImageView headIv;
        public RoundImageView selectedIv;
        public ImageView attachmentIv;
        public ImageView taskIv;
        public ImageView starIv;
        public TextView fromTv;
        public TextView subjectTv;
        public TextView previewTv;
        public TextView timeTv;
        public View lineV;
        /**
         * Rewritten on every bind; -1 only before the first.
         */
        public int position = -1;

        @Override
        public void onClick(View v) {
        }

    }

    //获取到folder之后，重新注册监听
    class ListLocalFoldersListener extends MessagingListener {

        @Override
        public void listFoldersStarted(MailAccount account) {
            super.listFoldersStarted(account);
            Toast.makeText(getActivity(), "Fetch Folders Start", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void listFoldersFailed(MailAccount account, String message) {
            super.listFoldersFailed(account, message);
            Toast.makeText(getActivity(), "Fetch Folders Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void listFolders(MailAccount account, List<? extends Folder> folders) {
            super.listFolders(account, folders);
        }

        @Override
        public void listFoldersFinished(MailAccount account) {
            super.listFoldersFinished(account);
            // After folder listing ends, the controller is given this same listener instance
            // again.
            MessagingController.getInstance(getActivity().getApplication()).refreshListener(mListener);

        }
    }

    private void onMove(List<LocalMessage> messages) {
        showChooseFolderDialog(messages);
    }

    /**
     * Groups the messages by current folder name, skipping any already in destination, then issues
     * one controller move per source folder. For example, two mails from A and one from B moved to
     * C give two moveMessages calls; mails already in C are left out.
     */
    private void moveMessage(List<LocalMessage> messages, String destination) {
        Map<String, List<LocalMessage>> folderMap = new HashMap<>();
        for (LocalMessage message : messages) {
            String folderName =  message.getFolder().getName();
            if (folderName.equals(destination)) {
                continue;
            }
            List<LocalMessage> outMessages = folderMap.get(folderName);
            if (outMessages == null) {
                outMessages = new ArrayList<>();
                folderMap.put(folderName, outMessages);
            }
            outMessages.add(message);
        }

        for (Map.Entry<String, List<LocalMessage>> entry : folderMap.entrySet()) {
            String folderName = entry.getKey();
            List<LocalMessage> outMessages = entry.getValue();
           MessagingController.getInstance(getActivity()).moveMessages(mAccount, folderName,
                    outMessages, destination, null);
        }
    }

// Message operations
private void onDelete(List<LocalMessage> messages) {
    // Passes straight to onDeleteConfirmed.
    onDeleteConfirmed(messages);

}

    private void onDeleteConfirmed(List<LocalMessage> messages) {

        // Hands the whole list to MessagingController in one call, with no listener.
        MessagingController.getInstance(getActivity()).deleteMessages(messages, null);



    }
    /**
     * Builds the list in selectedSet's iteration order, which a HashSet does not define; an entry
     * is null for any uid getMessageByUid can't resolve.
     */
    private List<LocalMessage> getCheckedMessages() {
        List<LocalMessage> messages = new ArrayList<>(selectedSet.size());
        for(String uid:selectedSet){
            messages.add(getMessageByUid(uid));
        }
        return messages;

    }
    /**
     * Resolves the uid through folderId rather than folderName, opening the folder on each call;
     * returns null when the folder is unavailable or the lookup throws.
     */
    private LocalMessage getMessageByUid(String uid){

        LocalMessage message = null;

        LocalFolder folder = getFolderById(mAccount, folderId);
        if (folder != null) {
            try {
                message =  folder.getMessage(uid);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        return message;

    }

    /**
     * Opens the folder with mode 1; any exception from the store, the lookup or the open gives
     * null.
     */
    private LocalFolder getFolderById(final MailAccount account, final long folderId) {
        LocalFolder localFolder = null;
        try {
            LocalStore localStore = account.getLocalStore();
            LocalFolder folder = localStore.getFolderById(folderId);
            folder.open(1);

            localFolder = folder;
        } catch (Exception e) {

        }
        return localFolder;
    }

    /**
     * Lists every stored folder that mAccount accepts as a move target and shows their names; the
     * chosen name becomes moveMessage's destination. listString and moveableFolderList share
     * indices, so the clicked position maps straight to a name.
     */
    private void showChooseFolderDialog(final List<LocalMessage> messages) {
        folderList = foldersDaoHelper.getAllData();
        final ArrayList<Folders> moveableFolderList = new ArrayList<>();
        for (Folders folders : folderList) {
            if (mAccount.isMoveableFolders( folders.getName())) {
                moveableFolderList.add(folders);
            }
        }
        final String[] listString = new String[moveableFolderList.size()];
        for (int i = 0; i < moveableFolderList.size(); i++) {
            listString[i] = moveableFolderList.get(i).getName();
        }
        DialogFactory.getListDialog(getActivity(), listString, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moveMessage(messages, listString[position]);
            }
        }).show();

    }

    /**
     * Flags selectedSet if it has entries, otherwise currentSelectUid if it is set; with neither,
     * nothing happens. The set is copied into a new list for the call.
     */
    private void setFlagForSelected(Flag flag, boolean newState) {
        if (selectedSet.isEmpty()) {
            if (!TextUtils.isEmpty(currentSelectUid)) {
                MessagingController.getInstance(getActivity()).setFlag2(
                        mAccount, Collections.singletonList(currentSelectUid),
                        flag, newState, folderName);
            }
        } else {
            MessagingController.getInstance(getActivity()).setFlag2(
                    mAccount, new ArrayList<>(selectedSet), flag, newState, folderName);
        }
    }

    /**
     * Flags the given uids through the controller and also calls updateMailReadState on
     * MessageDaoHelper with 0; an empty list does nothing.
     */
    private void setFlagForSelected(Flag flag, boolean newState, ArrayList<String> list) {
        if (list.size() > 0) {
            MessagingController.getInstance(getActivity()).setFlag2(
                    mAccount, list, flag, newState, folderName);

            MessageDaoHelper.getInstance().updateMailReadState(list, 0);
        }
    }
    /**
     * For example, 70 dp at density 2.0 gives 140 px; the cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    /**
     * Online, it cancels any earlier timeout, asks the controller to sync folderName and schedules
     * a new 25 s timeout, which a load-over event cancels through stopRefresh. Offline, it shows a
     * tip and stops the spinner after 500 ms.
     */
    @Override
    public void onRefresh() {
        if (NetUtil.getNetworkState(getActivity())) {
            // Removing first keeps one pending timeout when pulls repeat.
            mHander.removeMessages(LOAD_MAX_TIME);
            MessagingController.getInstance(getActivity().getApplication()).synchronizeMailbox2(mAccount, folderName, null, null,
                    0, false);

            mHander.sendMessageDelayed(mHander.obtainMessage(LOAD_MAX_TIME), LOAD_MAX_TIME);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.mail_no_available_network_tips), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRefresh();
                }
            }, 500);

        }
    }

    /**
     * Raises the read limit to the current size plus 15 and asks the controller for 15 more; the
     * rows appear when a later event triggers getMailListDate. For example, 15 shown gives a limit
     * of 30, and an empty list also gives 0 + 15 + 15 = 30.
     */
    @Override
    public void onLoadMore() {
        showListLenth = mailList.size() + 15;

        if (mailList.size() == 0) {
            showListLenth += 15;
        }
        MessagingController.getInstance(getActivity().getApplication()).loadMoreMessages(mAccount, folderName, null, 15);
    }


    @Override
    public void onMarkAllReadClick() {
        // Works only outside batch mode: collects the uids of unread loaded mails, flags them seen
        // and dims the mark-all-read text; with no unread mail the flag call is skipped by the
        // empty-list check.
        if (!isActionMode) {
            MobclickAgent.onEvent(getActivity(), "MailMarkAllRead");
            Set<String> tempSet = new HashSet<>();
            for (MailMessages message : mailList) {
                if (!tempSet.contains(message.getUid())) {
                    if (message.getRead() == MAIL_UNREAD) {
                        tempSet.add(message.getUid());
                    }
                }
            }
            setFlagForSelected(Flag.SEEN, true, new ArrayList<String>(tempSet));
            pullToRefreshListView.setMarkAllReadTextColor(getResources().getColor(R.color.mail_header_text_color));
        }
    }


    @Override
    public void onBatchEditClick() {
        MobclickAgent.onEvent(getActivity(), "MailOnBatchEdit");
        // Collapses the header, switches the list to batch state, starts the action mode with the
        // current selection and redraws rows with selection marks; the -1 is not read.
        pullToRefreshListView.resetHeaderHeight(false);
        pullToRefreshListView.setBatchState();

        handleBatchOperation(-1);
        mailListAdapter.notifyDataSetChanged();
    }
}
