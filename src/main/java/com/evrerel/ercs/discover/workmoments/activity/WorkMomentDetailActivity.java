/*
 * Displays one work moment with its comments and lets the user comment on it, reply to a comment,
 * like or unlike it, delete their own comments and delete their own moment. The static start
 * methods put the moment, an optional comment to reply to and a reply hint name into the Intent.
 * onCreate reads them in init, binds views in initView, then initData shows comments cached in
 * CommentDaoHelper and fetches the server copy 300 ms later. getComments merges server results
 * into mComments, rewrites the cache and posts GetCommentsDoneEvent; onEventMainThread turns that
 * event into adapter updates through setComments. Count changes are written back into mMoment and
 * broadcast as MomentEvent. Clicks on comments set isReplyMoment and tempComment, and the send
 * button reads them to choose the parent id.
 */
package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Comment;
import com.evrerel.ercs.app.db.bean.Moment;
import com.evrerel.ercs.app.db.daohelper.CommentDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MomentDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.workmoment.GetCommentsDoneEvent;
import com.evrerel.ercs.app.event.workmoment.MomentEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.workmoments.adapter.MomentLikedAdapter;
import com.evrerel.ercs.discover.workmoments.adapter.WorkMomentDetailAdapter;
import com.evrerel.ercs.discover.workmoments.bean.CommentBean;
import com.evrerel.ercs.discover.workmoments.bean.LikerBean;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;
import com.evrerel.ercs.discover.workmoments.bean.UserInfo;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.widget.EmojiEditText;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Screen controller for one moment: it is the adapter's click listener for comments, likes, links
 * and pictures, and the SwipeRefreshLayout listener for pull-to-refresh.
 */
public class WorkMomentDetailActivity extends BaseEventActivity implements WorkMomentDetailAdapter.OnMomentDetailClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = WorkMomentDetailActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private EmojiEditText emojiEditText;
    private Context mContext;
    private TextView send;
    /**
     * The moment being shown, read from the Intent; like and comment counts are changed in place
     * on this object and then pushed to the adapter and posted in MomentEvent.
     */
    private MomentBean mMoment;
    private Corporation mCorporation;
    private String mUserId;
    /**
     * Current user's key in the form user id, "_", corporation id; comment author ids and the
     * moment owner id are compared with it to decide what the user may delete.
     */
    private String mId;
    private RoundImageView avatarSend;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WorkMomentDetailAdapter adapter;
    /**
     * Intent extra keys: the start method writes the moment, the comment to reply to and the hint
     * name under these, and init reads them back.
     */
    private static final String MOMENT_PARAM = "moment_param";
    private static final String COMMENT_PARAM = "comment_param";
    private static final String KEYBOARD_PARAM = "keyboard_param";
    private static final String HINT_NAME = "hint_name";
    private Menu menu;
    private Dialog loadingDelComment;
    private Dialog loadingDelMoment;
    private DialogFragment delMomentFragment;
    /**
     * Fetch modes for getComments and setComments: GET_ALL_COMMENTS replaces the whole list, while
     * PULL_TO_REFRESH_COMMENTS and GET_NEW_COMMENTS request only comments after the last held one
     * and append them.
     */
    private static final int GET_ALL_COMMENTS = 0;
    private static final int PULL_TO_REFRESH_COMMENTS = 1;
    private static final int GET_NEW_COMMENTS = 2;
    /**
     * Request code for LikeDetailActivity; onActivityResult reads the returned "LikeNum" extra
     * only for this code.
     */
    public static final int GET_LIKE_REQUEST = 1001;
    /**
     * Comments currently shown, oldest first; its last element supplies since_id for incremental
     * fetches, and its size drives the empty tip and the comment count after a deletion.
     */
    private List<CommentBean> mComments;
    private LinearLayout sendContainer;
    /**
     * Kept in server order, which is the reverse of mComments; setComments reverses it again to
     * build the rows appended for incremental modes.
     */
    private List<CommentBean> mTempComments; // 临时存储服务器获取到的评论新数据
    /**
     * When true the send button uses the moment id and owner as the parent; when false it uses
     * tempComment.
     */
    private boolean isReplyMoment = true; // 评论是否是回复动态
    /**
     * Last comment the user tapped, or the comment passed in the Intent; it is the reply target
     * when isReplyMoment is false and the row removed after a delete.
     */
    private CommentBean tempComment = null;
    /**
     * Adapter position of tempComment, passed to adapter.deleteComment so the right row is
     * removed.
     */
    private int tempCommentPosition = 0;
    /**
     * False while a create-comment request is in flight; enableSend keeps the send button disabled
     * until a callback sets it back to true.
     */
    private boolean canSendComment = true;
    private CommentBean commentFromNotify = null; // 转发过来需要回复的评论
    private String currentCommentNum;
    private String currentLikeNum;
    private boolean isCommentAndLikeNumChange = false;
    /**
     * Name of the person to reply to; when non-empty, initData opens the input in reply mode.
     */
    private String name;
    /**
     * Upper limit of characters MaxLengthWatcher allows in the comment box.
     */
    private static final int MAX_LEN = 1000;


    /**
     * Opens the screen with no reply target; the empty name keeps initData in comment-on-moment
     * mode.
     */
    public static void startWorkMomentDetailActivity(Context context, MomentBean moment) {
        startWorkMomentDetailActivity(context, moment, (CommentBean) null, "");
    }


    /**
     * The moment and comment travel as Serializable extras, matching the getSerializableExtra
     * calls in init; a null comment is allowed because init only assigns it when present.
     */
    public static void startWorkMomentDetailActivity(Context context, MomentBean moment, CommentBean commentFromNotify, String name) {
        Intent intent = new Intent(context, WorkMomentDetailActivity.class);
        intent.putExtra(MOMENT_PARAM, moment);
        intent.putExtra(COMMENT_PARAM, commentFromNotify);
        intent.putExtra(HINT_NAME, name);
        context.startActivity(intent);
    }

    /**
     * Same as the other overload with the name and comment arguments in swapped order; it simply
     * delegates.
     */
    public static void startWorkMomentDetailActivity(Context context, MomentBean moment, String name, CommentBean tempComment) {
        startWorkMomentDetailActivity(context, moment, tempComment, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_moment_detail);
        // Order matters: init must fill mMoment before initData builds the adapter, and initView
        // must bind recyclerView, sendContainer and emojiEditText before initData uses them.
        init();
        initView();
        initData();

    }

    /**
     * Copies the Intent extras into fields; the moment and comment are only assigned when their
     * extras are non-null, and name may end up null, which initData treats as empty.
     */
    private void init() {
        mContext = this;
        if (getIntent().getSerializableExtra(MOMENT_PARAM) != null) {
            mMoment = (MomentBean) getIntent().getSerializableExtra(MOMENT_PARAM);
        }
        if (getIntent().getSerializableExtra(COMMENT_PARAM) != null) {
            commentFromNotify = (CommentBean) getIntent().getSerializableExtra(COMMENT_PARAM);
        }
        name = getIntent().getStringExtra(HINT_NAME);
    }


    private void initData() {
        mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        mUserId = AccountManager.getInstance().getAccount().getUserId();
        // Builds the ownership key; for example user id "42 " and corporation id 7 give "42_7".
        mId = mUserId.trim() + "_" + mCorporation.getCorp_id();
        mComments = new ArrayList<>();
        mTempComments = new ArrayList<>();
        // Loading dialogs are shown when a delete starts and dismissed in both callbacks of the
        // matching request.
        loadingDelComment = DialogFactory.getLoadingDialog(this, "删除评论...");
        loadingDelMoment = DialogFactory.getLoadingDialog(this, "删除动态...");
        // Confirmation dialog for deleting the moment, built once and reused from the toolbar
        // menu; its positive action starts deleteMoment and shows the loading dialog before the
        // base class handles the click.
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                deleteMoment();
                loadingDelMoment.show();
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message("是否删除该动态？")
                .line(false, true)
                .positiveAction("删除")
                .negativeAction("取消");
        delMomentFragment = DialogFragment.newInstance(builder);
        // The adapter renders the moment itself plus its comments and reports clicks back to this
        // activity through the OnMomentDetailClickListener methods.
        adapter = new WorkMomentDetailAdapter(mMoment, mContext);
        adapter.setOnCommitClickListener(this);
        recyclerView.setAdapter(adapter);
        // Cached comments are shown at once, so the list is filled before the network answers.
        getCommentsFromDB();
        // The server fetch is posted 300 ms later on a view; GET_ALL_COMMENTS then replaces the
        // cached list with the server copy.
        sendContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                getComments(GET_ALL_COMMENTS);
            }
        }, 300);
        // Reply mode from the Intent: the hint becomes "回复" plus the name, the input gets focus,
        // and the passed comment becomes the parent of the next comment sent.
        if (!TextUtils.isEmpty(name)) {
            String hint = "回复" + name + ":";
            emojiEditText.setHint(hint);
            emojiEditText.setText("");
            emojiEditText.requestFocus();
            tempComment = commentFromNotify;
            isReplyMoment = false;
        }
    }

    /**
     * Receives the like count from LikeDetailActivity; a null Intent is ignored, resultCode is not
     * checked, and the new count is only stored in mMoment and the adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_LIKE_REQUEST) {
            if (data == null) {
                return;
            }
            int num = data.getExtras().getInt("LikeNum");
            mMoment.setLike_num(num);
            adapter.refreshMoment(mMoment);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds CommentBean objects from the cached Comment rows of this moment; each one gets the
     * moment author's id as its owner id, and a reply user is only attached when the row has a
     * To_id.
     */
    private void getCommentsFromDB() {
        List<Comment> commentList = CommentDaoHelper.getInstance().getAllDataByMomentId(mMoment.getMoment_id());
        List<CommentBean> data = new ArrayList<>();
        if (commentList != null && !commentList.isEmpty()) {
            for (Comment comment : commentList) {
                CommentBean commentBean = new CommentBean();
                commentBean.setComment_id(comment.getComment_id());
                commentBean.setMoment_id(comment.getMoment_id());
                commentBean.setOwner_id(mMoment.getUserinfo().getId());
                commentBean.setContent(comment.getContent());
                commentBean.setUserinfo(new UserInfo());
                commentBean.getUserinfo().setName(comment.getFrom_name());
                commentBean.getUserinfo().setAvatar(comment.getAvatar());
                commentBean.getUserinfo().setId(comment.getFrom_id());
                commentBean.setCreate_time(comment.getComment_time());

                if (!TextUtils.isEmpty(comment.getTo_id()) && !TextUtils.isEmpty(comment.getTo_id())) {
                    commentBean.setReplyUserinfo(new UserInfo());
                    commentBean.getReplyUserinfo().setId(comment.getTo_id());
                    commentBean.getReplyUserinfo().setName(comment.getTo_name());
                }

                data.add(commentBean);
            }
        }
        // The cached comments become the starting mComments, and a GET_ALL_COMMENTS refresh shows
        // them; an empty cache produces the empty tip.
        mComments.addAll(data);
        setComments(data, GET_ALL_COMMENTS);
    }


    /**
     * Posts gid, uid and moment_id to the delete-moment endpoint. Result "1" posts MOMENT_DELETE
     * and closes the screen, "1006" goes through momentIsDeleted, and any other result or a
     * non-200 status shows a failure toast.
     */
    private void deleteMoment() {
        RequestParams requestParams = new RequestParams();
        requestParams.add("gid", String.valueOf(mCorporation.getCorp_id()));
        requestParams.add("uid", mUserId);
        requestParams.add("moment_id", mMoment.getMoment_id());

        HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_delete_moment(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":deleteMoment:failure [" + statusCode + "]" + responseString);
                loadingDelMoment.dismiss();
                Toast.makeText(mContext, "删除动态失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d(TAG + ":deleteMoment:success [" + statusCode + "]" + responseString);
                loadingDelMoment.dismiss();
                if (statusCode == 200) {
                    String result = JSONObject.parseObject(responseString).getString("result");
                    if (result != null && result.trim().equals("1")) {
                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_DELETE));
                        finish();
                        return;
                    } else if (result != null && result.trim().equals("1006")) {
                        momentIsDeleted();
                        return;
                    }
                }
                Toast.makeText(mContext, "删除动态失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches comments for the given mode. Without a network it only shows a toast and stops the
     * spinner. rows is fixed at 10000, so one request covers the whole list.
     */
    private void getComments(final int status) {
        if (!NetUtil.getNetworkState(mContext)) {
            Toast.makeText(mContext, getResources().getString(R.string.mail_no_available_network_tips), Toast.LENGTH_SHORT).show();
            stopRefreshingCircle();
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.add("gid", String.valueOf(mCorporation.getCorp_id()));
            requestParams.add("uid", mUserId);
            requestParams.add("moment_id", mMoment.getMoment_id());
            requestParams.add("rows", "10000");
            // Incremental modes ask only for comments after the last held id; for example, if
            // mComments ends with id "c9", since_id=c9 is sent. With an empty list no since_id is
            // sent and the full list comes back.
            if (((status == GET_NEW_COMMENTS) || (status == PULL_TO_REFRESH_COMMENTS)) && !mComments.isEmpty()) {
                String commentId = mComments.get(mComments.size() - 1).getComment_id();
                requestParams.add("since_id", commentId);
            } else if (status == GET_ALL_COMMENTS) {    // 初次加载评论显示加载框
                // Only the initial load turns the spinner on here; for pull-to-refresh the
                // SwipeRefreshLayout shows it itself.
                swipeRefreshLayout.setRefreshing(true) ;
            }

            HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_comment(), requestParams, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyLogger.getLogger().d(TAG + ":getComments:failure [" + statusCode + "]" + responseString);
                    stopRefreshingCircle();
                    Toast.makeText(mContext, "获取评论失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The spinner is stopped first, whatever the result turns out to be.
                    stopRefreshingCircle();
                    MyLogger.getLogger().d(TAG + ":getComments:success [" + statusCode + "]" + responseString);
                    if (statusCode == 200) {
                        JSONObject object = JSONObject.parseObject(responseString);
                        String result = object.getString("result");
                        if (result != null && result.trim().equals("1")) {
                            // The server like count is compared with mMoment's like count only,
                            // because mMoment's own comment count is passed in; when they differ
                            // the cached moment row is updated.
                            currentLikeNum = object.getString("like_num");
                            if (isCommentAndLikeNumChanged(mMoment.getComment_num(), Integer.parseInt(currentLikeNum.trim()))) {
                                updateDBLikeNum(Integer.parseInt(currentLikeNum.trim()));// 更新点赞数
                            }

                            mTempComments = JSONObject.parseArray(object.getString("comments"), CommentBean.class);
                            // No comments came back from the server.
                            if (mTempComments == null || mTempComments.isEmpty()) {
                                // On the initial load an empty result means the moment has no
                                // comments: counts are synced from the server, the list is
                                // cleared, and the cached rows are dropped so the cache matches.
                                // The posted event then shows the empty tip.
                                if (status == GET_ALL_COMMENTS) {   // 初次没有获取到有效评论
                                    currentCommentNum = object.getString("comment_num");
                                    int commentNum = Integer.parseInt(currentCommentNum.trim());
                                    int likeNum = Integer.parseInt(currentLikeNum.trim());
                                    if (isCommentAndLikeNumChanged(commentNum, likeNum)) {   // 若评论或点赞数发生改变就通知
                                        mMoment.setComment_num(commentNum);
                                        mMoment.setLike_num(likeNum);
                                        adapter.refreshMoment(mMoment);
                                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));
                                        isCommentAndLikeNumChange = false;
                                    } else {
                                        isCommentAndLikeNumChange = false;
                                    }
                                    mComments.clear();
                                    if (CommentDaoHelper.getInstance().hasKey(mMoment.getMoment_id())) {
                                        CommentDaoHelper.getInstance().deleteData(mMoment.getMoment_id());  // 清除数据库中评论信息，防止数据错误
                                    }
                                    EventBus.getDefault().post(new GetCommentsDoneEvent(status));
                                } else {  // 下拉动态列表时，更新点赞数
                                    int likeNum = Integer.parseInt(currentLikeNum.trim());
                                    if (isCommentAndLikeNumChanged(mMoment.getComment_num(), likeNum)) {   // 若评论或点赞数发生改变就通知
                                        mMoment.setLike_num(Integer.parseInt(currentLikeNum.trim()));
                                        adapter.refreshMoment(mMoment);
                                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));
                                        isCommentAndLikeNumChange = false;
                                    } else {
                                        isCommentAndLikeNumChange = false;
                                    }
                                }

                            } else {

                                // Incremental mode drops any returned comment equal, by
                                // CommentBean.equals, to one already held; if nothing is left the
                                // method returns with no event, count change or cache write.
                                if (status == GET_NEW_COMMENTS || status == PULL_TO_REFRESH_COMMENTS) {
                                    // 去掉已有的评论
                                    mTempComments.removeAll(mComments);
                                    if (mTempComments.isEmpty()) { // 实际没有有效新评论
                                        return;
                                    }
                                    // 设置当前评论数量
                                    int num = mComments.size() + mTempComments.size();
                                    currentCommentNum = "" + num;
                                    mMoment.setComment_num(num);
                                    mMoment.setLike_num(Integer.parseInt(currentLikeNum.trim()));
                                    adapter.refreshMoment(mMoment);
                                    EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));
                                    isCommentAndLikeNumChange = false;
                                } else if (status == GET_ALL_COMMENTS) {
                                    currentCommentNum = object.getString("comment_num");
                                    int commentNum = Integer.parseInt(currentCommentNum.trim());
                                    int likeNum = Integer.parseInt(currentLikeNum.trim());
                                    if (isCommentAndLikeNumChanged(commentNum, likeNum)) {   // 若评论或点赞数发生改变就通知
                                        mMoment.setComment_num(commentNum);
                                        mMoment.setLike_num(likeNum);
                                        adapter.refreshMoment(mMoment);
                                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));
                                        isCommentAndLikeNumChange = false;
                                    } else {
                                        isCommentAndLikeNumChange = false;
                                    }
                                    mComments.clear();
                                    CommentDaoHelper.getInstance().deleteData(mMoment.getMoment_id());
                                }

                                // 保证旧的集合与服务器获取到的评论集合时间升序排列
                                for (int i = mTempComments.size() - 1; i >= 0; i--) {
                                    mComments.add(mTempComments.get(i));
                                }
                                // The handler of this event reads mComments and mTempComments, so
                                // both are filled before it is posted.
                                EventBus.getDefault().post(new GetCommentsDoneEvent(status));

                                // 保存评论信息
                                List<Comment> commentList = new ArrayList<>();
                                if (mTempComments != null && !mTempComments.isEmpty()) {
                                    for (CommentBean commentBean : mTempComments) {
                                        Comment comment = new Comment();
                                        comment.setComment_id(commentBean.getComment_id());
                                        comment.setMoment_id(mMoment.getMoment_id());
                                        comment.setComment_time(commentBean.getCreate_time());
                                        comment.setContent(commentBean.getContent());
                                        comment.setAvatar(commentBean.getUserinfo().getAvatar());
                                        comment.setFrom_id(commentBean.getUserinfo().getId());
                                        comment.setFrom_name(commentBean.getUserinfo().getName());

                                        UserInfo replyUser = commentBean.getReplyUserinfo();
                                        if (replyUser != null) {
                                            comment.setTo_id(replyUser.getId());
                                            comment.setTo_name(replyUser.getName());
                                        }
                                        commentList.add(comment);
                                    }
                                    CommentDaoHelper.getInstance().addList(commentList);    // 存进数据库
                                }
                            }
                        } else if (result != null && result.trim().equals("1006")) {
                            momentIsDeleted();
                        }
                    } else {
                        Toast.makeText(mContext, "获取评论失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Writes mMoment's current like count to the cached moment row.
     */
    private void updateDBLikeNum() {
        updateDBLikeNum(mMoment.getLike_num());
    }

    /**
     * Changes only an existing cached row and never inserts one. The liked flag is converted with
     * Integer.valueOf, so mMoment's liked string must hold a number such as "0" or "1".
     */
    private void updateDBLikeNum(int likeNum) {
        if (MomentDaoHelper.getInstance().hasKey(mMoment.getMoment_id())) {
            Moment moment = (Moment) MomentDaoHelper.getInstance().getDataById(mMoment.getMoment_id());
            moment.setLike_num(likeNum);
            moment.setLiked(Integer.valueOf(mMoment.getLiked()));
            MomentDaoHelper.getInstance().updateData(moment);
        }
    }

    /**
     * True when either count differs from mMoment; for example mMoment at 3 likes and 4 comments
     * against server values 3 and 5 gives true.
     */
    public boolean isCommentAndLikeNumChanged(int commentNum, int likeNum) {
        return mMoment.getLike_num() != likeNum || mMoment.getComment_num() != commentNum;
    }

    /**
     * Posts MOMENT_DELETE with this moment, closes the screen and tells the user the moment was
     * deleted.
     */
    private void momentIsDeleted() {
        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_DELETE));
        finish();
        Toast.makeText(mContext, "动态已被删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds the refresh layout and list, sets up the input bar, the back navigation and the
     * toolbar delete item. The item animator is null, so list changes are applied without
     * animation.
     */
    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_comments);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        initSendView();
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        setTitle("动态详情");
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The delete item only triggers the confirmation dialog; the actual request
                    // runs from its positive action.
                    case R.id.delete_moment:
                        MobclickAgent.onEvent(mContext, "YiQiCircleDeleteMoment");
                        delMomentFragment.show(getSupportFragmentManager(), "DELETE_MOMENT_FRAGMENT");
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Sets up the input bar: the current user's avatar, a send button that starts disabled, and
     * the comment box.
     */
    private void initSendView() {
        sendContainer = (LinearLayout) findViewById(R.id.send_container);
        avatarSend = (RoundImageView) findViewById(R.id.iv_avatar_send);
        Account account = AccountManager.getInstance().getAccount();
        HeadImgCreate.getAvatarBitmap(avatarSend, account.getUserId(), account.getAvatarTime(), account.getName());
        send = (TextView) findViewById(R.id.tv_send);
        send.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent id and owner depend on the mode: the moment itself, or tempComment in
                // reply mode.
                if (!NetUtil.getNetworkState(mContext)) {
                    Toast.makeText(mContext, getResources().getString(R.string.mail_no_available_network_tips), Toast.LENGTH_SHORT).show();
                } else {
                    String momentId = mMoment.getMoment_id();
                    String ownerId = mMoment.getOwner_id();
                    String fatherId;
                    String fatherOwnerId;
                    if (isReplyMoment) {
                        fatherId = mMoment.getMoment_id();
                        fatherOwnerId = mMoment.getOwner_id();
                    } else {
                        fatherId = tempComment.getComment_id();
                        fatherOwnerId = tempComment.getOwner_id();
                    }
                    // Trimmed text is sent; enableSend only enables the button when the trimmed
                    // text is non-empty, so blank comments are never sent.
                    String text = (emojiEditText.getText()).toString().trim();
                    sendComment(text, momentId, ownerId, fatherId, fatherOwnerId);
                }
            }
        });
        emojiEditText = (EmojiEditText) findViewById(R.id.et_send);
        // The watcher both enforces MAX_LEN and calls enableSend on each edit, which is the only
        // place the send button is enabled as the user types.
        emojiEditText.addTextChangedListener(new MaxLengthWatcher(MAX_LEN, emojiEditText));
    }

    /**
     * The send button is active and blue only when no comment request is in flight and the trimmed
     * input is non-empty; otherwise it is grey and disabled.
     */
    private void enableSend() {
        String text = emojiEditText.getText().toString().trim();
        if (!canSendComment || TextUtils.isEmpty(text)) {
            send.setTextColor(getResources().getColor(R.color.cor3));
            send.setEnabled(false);
        } else {
            send.setTextColor(getResources().getColor(R.color.workmoment_detail_blue));
            send.setEnabled(true);
        }
    }


    /**
     * Resets the input to comment-on-moment mode before the request, so the next comment goes to
     * the moment unless another comment is tapped. canSendComment stays false until a callback
     * returns, which stops double sends.
     */
    private void sendComment(String text, String momentId, String ownerId, final String fatherId, String fatherOwnerId) {
        send.setEnabled(false);
        emojiEditText.setText("");
        emojiEditText.setHint(getResources().getString(R.string.workmoment_comment_sendview_hint));
        emojiEditText.clearFocus();
        KeyBoardUtil.closeKeybord(emojiEditText, mContext);
        isReplyMoment = true;
        canSendComment = false;

        RequestParams requestParams = new RequestParams();
        requestParams.add("gid", String.valueOf(mCorporation.getCorp_id()));
        requestParams.add("uid", mUserId);
        requestParams.add("content", text);
        requestParams.add("moment_id", momentId);
        requestParams.add("owner_id", ownerId);
        requestParams.add("father_id", fatherId);
        requestParams.add("father_owner_id", fatherOwnerId);

        HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_create_comment(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":create_comment:failure [" + statusCode + "]" + responseString);
                canSendComment = true;
                enableSend();
                Toast.makeText(mContext, "发布评论失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d(TAG + ":create_comment:success [" + statusCode + "]" + responseString);
                canSendComment = true;
                enableSend();
                if (statusCode == 200) {
                    String result = JSONObject.parseObject(responseString).getString("result");
                    // On success the new comment is fetched from the server with GET_NEW_COMMENTS
                    // instead of being inserted locally, so it appears with its server id and
                    // time.
                    if (!TextUtils.isEmpty(result) && result.trim().equals("1")) {
                        getComments(GET_NEW_COMMENTS);
                        return;
                    } else if (result != null && result.trim().equals("1007")) {
                        Toast.makeText(mContext, "该评论已被作者删除", Toast.LENGTH_SHORT).show();
                        int commentNum = mMoment.getComment_num() - 1;
                        mMoment.setComment_num(commentNum);
                        mComments.remove(tempComment);
                        adapter.refreshMoment(mMoment);
                        adapter.deleteComment(tempCommentPosition, tempComment);
                        if (CommentDaoHelper.getInstance().hasRealKey(fatherId)) {
                            CommentDaoHelper.getInstance().deleteDataBykey(fatherId);
                        }
                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));    // 发送事件通知当前动态被修改
                        isCommentAndLikeNumChange = false;
                        return;
                    } else if (result != null && result.trim().equals("1006")) {
                        momentIsDeleted();
                        return;
                    }
                }
                Toast.makeText(mContext, "发布评论失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof GetCommentsDoneEvent) {
            setComments(mComments, ((GetCommentsDoneEvent) iEventType).getStatus());
            refreshMoment();
        } else if (iEventType instanceof MomentEvent) {
            MomentEvent momentEvent = (MomentEvent) iEventType;
            if (momentEvent.getType() == MomentEvent.MOMENT_REFRESH) {
                refreshMoment();
            }
        }
    }

    /**
     * Shows the empty tip when mComments is empty and removes it otherwise.
     */
    private void refreshMoment() {
        if (mComments.size() == 0) {
            adapter.addEmptyTip();
        } else {
            adapter.deleEmptyTip();
        }
    }

    /**
     * For incremental modes, builds the rows to append from mTempComments in reverse, matching the
     * oldest-first order of mComments. GET_ALL_COMMENTS hands the full list to the adapter. The
     * empty tip is judged from the comments argument.
     */
    private void setComments(List<CommentBean> comments, int status) {
        List<CommentBean> newComments = new ArrayList<>();
        if (status == GET_NEW_COMMENTS || status == PULL_TO_REFRESH_COMMENTS) {
            for (int i = mTempComments.size() - 1; i >= 0; i--) {
                newComments.add(mTempComments.get(i));
            }
        }
        switch (status) {
            case GET_ALL_COMMENTS:
                adapter.refreshAllComments(comments);
                break;
            case PULL_TO_REFRESH_COMMENTS:
                adapter.addComments(newComments);
                break;
            case GET_NEW_COMMENTS:
                adapter.addComments(newComments);
                // After the user's own comment is fetched, the list scrolls to the index equal to
                // the number of held comments.
                recyclerView.scrollToPosition(mComments.size());
                break;
        }
        if (comments.size() == 0) {
            adapter.addEmptyTip();
        } else {
            adapter.deleEmptyTip();
        }
    }

    /**
     * Tapping a comment: if its author id equals mId, the input resets to moment mode and a delete
     * dialog opens. For anyone else, reply mode starts with hint "回复name:". The draft is cleared
     * only when the reply target changes, so a second tap on the same person keeps the typed text.
     */
    @Override
    public void onCommitItemClick(View view, int position, CommentBean comment) {
        MyLogger.getLogger().d(TAG + " clicked item position: " + position);
        tempComment = comment;
        tempCommentPosition = position;
        String id = comment.getUserinfo().getId().trim();
        if (id.equals(mId)) {
            MobclickAgent.onEvent(mContext, "YiQiCircleDeleteComment");
            isReplyMoment = true;
            emojiEditText.setHint(getResources().getString(R.string.workmoment_comment_sendview_hint));
            emojiEditText.setText("");
            emojiEditText.clearFocus();
            showDeleteCommentDialog(comment);
        } else {
            MobclickAgent.onEvent(mContext, "YiQiCircleDetailComment");
            isReplyMoment = false;
            String hint = "回复" + comment.getUserinfo().getName() + ":";
            if (emojiEditText.getHint().toString().trim().equals(hint)) {
                emojiEditText.requestFocus();
            } else {
                emojiEditText.setHint(hint);
                emojiEditText.setText("");
                emojiEditText.requestFocus();
            }
        }
    }

    /**
     * Tapping the comment icon switches to comment-on-moment mode and opens the keyboard; the
     * draft is kept if the default hint is already shown and cleared if a reply hint was shown.
     */
    @Override
    public void onCommitIconClick(View view, MomentBean momentBean) {
        isReplyMoment = true;
        emojiEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emojiEditText, InputMethodManager.SHOW_IMPLICIT);
        if (emojiEditText.getHint().toString().trim().equals(getResources().getString(R.string.workmoment_comment_sendview_hint))) {
            emojiEditText.requestFocus();
        } else {
            emojiEditText.setHint(getResources().getString(R.string.workmoment_comment_sendview_hint));
            emojiEditText.setText("");
            emojiEditText.requestFocus();
        }
    }

    /**
     * Toggles the like. like=-1 is sent when the moment is liked ("1") and like=1 otherwise. The
     * icon is disabled and spins until either callback runs.
     */
    @Override
    public void onLikeIconClick(final View view, MomentBean momentBean) {
        if (!NetUtil.getNetworkState(mContext)) {
            Toast.makeText(mContext, getResources().getString(R.string.mail_no_available_network_tips), Toast.LENGTH_SHORT).show();
        } else {
            view.setEnabled(false);
            RequestParams requestParams = new RequestParams();
            requestParams.add("gid", String.valueOf(mCorporation.getCorp_id()));
            requestParams.add("uid", mUserId);
            requestParams.add("moment_id", momentBean.getMoment_id());
            if (momentBean.getLiked().equals("1")) {
                requestParams.add("like", "-1");
            } else {
                requestParams.add("like", "1");
            }
            requestParams.add("owner_id", momentBean.getOwner_id());
            final RotateAnimation animation = new RotateAnimation(0, 360f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            view.setAnimation(animation);
            HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_like(), requestParams, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyLogger.getLogger().d(TAG + ":onLikeClick:failure [" + statusCode + "]" + responseString);
                    Toast.makeText(mContext, "请求出错", Toast.LENGTH_SHORT).show();
                    view.setEnabled(true);
                    animation.cancel();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    view.setEnabled(true);
                    animation.cancel();
                    MyLogger.getLogger().d(TAG + ":onLikeClick:success [" + statusCode + "]" + responseString);
                    String result = JSONObject.parseObject(responseString).getString("result");
                    // Result "1" flips mMoment locally; for example liked "1" with 8 likes becomes
                    // "0" with 7. The cached row and listeners are then updated.
                    if (result != null && result.trim().equals("1")) {
                        if (mMoment.getLiked().equals("1")) {
                            mMoment.setLiked("0");
                            mMoment.setLike_num(mMoment.getLike_num() - 1);
                        } else {
                            mMoment.setLiked("1");
                            mMoment.setLike_num(mMoment.getLike_num() + 1);
                        }
                        adapter.refreshMoment(mMoment);
                        updateDBLikeNum();
                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));
                    } else if (result != null && result.trim().equals("1006")) {
                        momentIsDeleted();
                    }
                }
            });
        }
    }

    /**
     * The moment's hyperlink is a JSON string; its "subject" and "source" fields are passed to the
     * web screen.
     */
    @Override
    public void onLinkClick(View view, MomentBean momentBean) {
        JSONObject urlHttpJSON = JSON.parseObject(momentBean.getHyperlink());
        RcsWebActivity.showActivity(mContext, urlHttpJSON.getString("subject"), urlHttpJSON.getString("source"));
    }

    /**
     * Opens the liker list with GET_LIKE_REQUEST; the updated like count comes back through
     * onActivityResult.
     */
    @Override
    public void onShowTotalLikedClick() {
        LikeDetailActivity.startActivity(this, GET_LIKE_REQUEST, mMoment.getMoment_id());
    }

    /**
     * Opens the real link of the first image of the moment.
     */
    @Override
    public void onPicClicked(View view, MomentBean moment) {
        ImageShowActivity.showActivity(mContext, moment.getImageUrls().get(0).getReal_link(), null);
    }

    /**
     * Builds a new confirmation dialog on each call, capturing the comment; the positive action
     * starts deleteComment and shows its loading dialog.
     */
    private void showDeleteCommentDialog(final CommentBean comment) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                deleteComment(comment);
                loadingDelComment.show();
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message("是否删除评论？")
                .line(false, true)
                .positiveAction("删除")
                .negativeAction("取消");
        DialogFragment delCommentFragment = DialogFragment.newInstance(builder);
        delCommentFragment.show(getSupportFragmentManager(), "DELETE_COMMENT_FRAGMENT");
    }

    /**
     * Posts the comment's moment_id and comment_id with ids read fresh from the account. Results
     * "1" and "1007" both remove the comment locally, "1006" closes the screen, and anything else
     * shows a failure toast.
     */
    private void deleteComment(final CommentBean comment) {
        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        String user_id = AccountManager.getInstance().getAccount().getUserId();

        RequestParams requestParams = new RequestParams();
        requestParams.add("gid", String.valueOf(corporation.getCorp_id()));
        requestParams.add("uid", user_id);
        requestParams.add("moment_id", mMoment.getMoment_id());
        requestParams.add("comment_id", comment.getComment_id());

        HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_delete_comment(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":deleteComment:failure [" + statusCode + "]" + responseString);
                loadingDelComment.dismiss();
                Toast.makeText(mContext, "删除评论失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d(TAG + ":deleteComment:success [" + statusCode + "]" + responseString);
                loadingDelComment.dismiss();
                if (statusCode == 200) {
                    String result = JSONObject.parseObject(responseString).getString("result");
                    if (result != null && result.trim().equals("1")) {
                        adapter.deleteComment(tempCommentPosition, tempComment);
                        // The count is computed before mComments.remove, so it equals the list
                        // size after removal; for example 6 held comments give 5.
                        int commentNum = mComments.size() - 1;
                        mMoment.setComment_num(commentNum);
                        adapter.refreshMoment(mMoment);
                        mComments.remove(tempComment);
                        // The cached row is removed by comment id only when it exists.
                        if (CommentDaoHelper.getInstance().hasRealKey(comment.getComment_id())) {
                            CommentDaoHelper.getInstance().deleteDataBykey(comment.getComment_id());
                        }
                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));    // 发送事件通知当前动态被修改
                        isCommentAndLikeNumChange = false;
                        return;
                    } else if (result != null && result.trim().equals("1007")) {    // 评论已被作者删除
                        // "1007" is handled like a successful delete, with a toast saying the
                        // comment was already deleted.
                        int commentNum = mComments.size() - 1;
                        adapter.deleteComment(tempCommentPosition, tempComment);
                        mMoment.setComment_num(commentNum);
                        adapter.refreshMoment(mMoment);
                        mComments.remove(tempComment);
                        if (CommentDaoHelper.getInstance().hasRealKey(comment.getComment_id())) {
                            CommentDaoHelper.getInstance().deleteDataBykey(comment.getComment_id());
                        }
                        Toast.makeText(mContext, "该评论已被删除", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new MomentEvent(mMoment, MomentEvent.MOMENT_REFRESH));    // 发送事件通知当前动态被修改
                        isCommentAndLikeNumChange = false;
                        return;
                    } else if (result != null && result.trim().equals("1006")) {
                        momentIsDeleted();
                        return;
                    }
                }
                Toast.makeText(mContext, "删除评论失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRefresh() {
        getComments(PULL_TO_REFRESH_COMMENTS);
    }

    /**
     * Hides the spinner 500 ms later, and only if it is showing, so a quick response still shows
     * it briefly.
     */
    private void stopRefreshingCircle() {
        if (swipeRefreshLayout.isRefreshing()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The delete-moment item is hidden and disabled unless the moment owner id equals mId;
     * hideDeleteMomentMenu assumes that item is the first one in the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_workmoment_detail, menu);
        this.menu = menu;
        String id = mMoment.getOwner_id().trim();
        if (!id.equals(mId)) {
            hideDeleteMomentMenu();
        }
        return true;
    }

    private void hideDeleteMomentMenu() {
        if (menu != null) {
            menu.getItem(0).setVisible(false);
            menu.getItem(0).setEnabled(false);
        }
    }

    /**
     * Returns the part before the first "_"; for example "42_7" gives "42".
     */
    private String getUserId(String id) {
        return id.split("_")[0];
    }

    /**
     * Builds a dialog listing likers with their count from likes.size(). Its window is sized to
     * 60% of the display height and 80% of its width; on a 1920x1080 display that is 1152 by 864.
     */
    public com.evrerel.ercs.common.view.dialog.Dialog getMomentLikedDialog(Context context, List<LikerBean> likes) {
        final com.evrerel.ercs.common.view.dialog.Dialog dialog = new com.evrerel.ercs.common.view.dialog.Dialog(context, R.style.Theme_CustomDialog);
        View dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_moment_like, null);
        RecyclerView recyclerView = (RecyclerView) dialogview.findViewById(R.id.rv_liked);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        MomentLikedAdapter adapter = new MomentLikedAdapter(likes, context);
        recyclerView.setAdapter(adapter);
        dialogview.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView likeNum = (TextView) dialogview.findViewById(R.id.tv_liked_num);
        String num = "" + likes.size();
        likeNum.setText(num);
        dialog.setContentView(dialogview);
        dialog.setCancelable(true);

        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.height = (int) (display.getHeight() * 0.6);
        params.width = (int) (display.getWidth() * 0.8);

        dialogWindow.setAttributes(params);
        return dialog;
    }

    /**
     * EditText 长度监听器
     */

    public class MaxLengthWatcher implements TextWatcher {

        /**
         * Character limit and the field it watches; both are fixed at construction.
         */
        private int maxLen = 0;
        private EditText editText = null;

        public MaxLengthWatcher(int maxLen, EditText editText) {
            this.maxLen = maxLen;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs after every edit. It updates the send button first, then cuts text longer than
         * maxLen back to maxLen characters.
         */
        @Override
        public void afterTextChanged(Editable s) {

            enableSend();

            // 得到输入框中的内容，并取得长度
            Editable editable = editText.getText();
            // Length is counted in chars; for example pasting to 1005 chars with maxLen 1000 cuts
            // the text to its first 1000.
            int len = editable.length();

            // 如果字符的长度大于最大长度
            if (len > maxLen) {
                // 取得光标的位置
                int selEndIndex = Selection.getSelectionEnd(editable);
                // 截取原始字符串的前maxLen个字符
                String str = editable.toString();
                // setText below fires afterTextChanged again, but the text is then at most maxLen
                // long, so that second pass only updates the send button.
                String newStr = str.substring(0, maxLen);

                // 给输入框重新设置内容，设置后，光标会跑到第一位去
                editText.setText(newStr);
                // setText replaces the content, so the Editable is read again before the cursor is
                // placed; a cursor that was at 1005 is moved to 1000.
                editable = editText.getText();

                // 新字符串的长度
                int newLen = editable.length();

                // 旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                // 设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);

                // Tells the user the limit, for example "最多输入1000个字符".
                Toast.makeText(mContext, "最多输入" + maxLen + "个字符", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
