/*
 * Lists interaction notifications, comments and likes, with pull-to-refresh and load-more when the
 * list is scrolled to the bottom. getNotifyInfo handles every load: it builds a PageInfo cursor
 * from the head or tail of the current list, calls the notify endpoint, and merges the results at
 * the front for a pull or at the end for load-more. Each returned notification also updates the
 * locally cached moment's counts, posts a MOMENT_REFRESH event, and stores comment notifications
 * as Comment rows. The flags isFirst and isLoadingMore are shared between the scroll listener and
 * the request callbacks. Closing the screen posts a CircleNotifyEvent.
 */
package com.evrerel.ercs.discover.workmoments.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Comment;
import com.evrerel.ercs.app.db.bean.Moment;
import com.evrerel.ercs.app.db.daohelper.CommentDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MomentDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.workmoment.CircleNotifyEvent;
import com.evrerel.ercs.app.event.workmoment.MomentEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.workmoments.adapter.WorkMomentNotifyAdapter;
import com.evrerel.ercs.discover.workmoments.bean.CommentBean;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;
import com.evrerel.ercs.discover.workmoments.bean.NotifyBean;
import com.evrerel.ercs.discover.workmoments.bean.PageInfo;
import com.evrerel.ercs.discover.workmoments.bean.UserInfo;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class WorkMomentNotifyActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in the constructor so that the adapter built in initViews holds this same list,
     * which later clear and addAll calls change in place.
     */
    private List<NotifyBean> notifyBeanList;
    private WorkMomentNotifyAdapter workMomentNotifyAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    private ImageView nothingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Position of the last visible row. It is updated on every scroll and read when scrolling
     * stops, to detect the bottom.
     */
    private int lastVisibleItem;
    /**
     * True until the first successful response; while it is true, requests send zero cursors.
     */
    boolean isFirst;
    /**
     * Blocks overlapping load-more requests. It is set when a load-more starts and cleared in both
     * callbacks; pulls never change it.
     */
    private boolean isLoadingMore;
    /**
     * Values of notify_type. Only LIKE_FOR_MY_MOMENT (4) carries a like instead of a comment, and
     * setMaxId, setSinceId and the comment caching branch on that.
     */
    public static final int COMMENT_FOR_MY_MOMENT = 1;
    public static final int COMMENT_FOR_COMMENT_IN_MY_MOMENT = 2;
    public static final int COMMENT_FOR_MY_COMMENT = 3;
    public static final int LIKE_FOR_MY_MOMENT = 4;
    /**
     * Cursor for the request being built; each getNotifyInfo call replaces it.
     */
    PageInfo info;

    public WorkMomentNotifyActivity() {
        notifyBeanList = new ArrayList<>();
    }

    public static void showActivity(Context mContext) {
        Intent intent = new Intent(mContext, WorkMomentNotifyActivity.class);
        mContext.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workmoment_notify);
        setTitle("互动消息");
        initNavigation(0, new ExitListener());
        initViews();
        initData();
    }

    /**
     * The first load is delayed by 300 ms through the RecyclerView and runs as a pull, so the
     * refresh spinner shows.
     */
    private void initData() {
        isFirst = true;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getNotifyInfo(true);
            }
        }, 300);
    }

    private void initViews() {
        nothingView = (ImageView) findViewById(R.id.workmoment_notify_nothing_iv);
        recyclerView = (RecyclerView) findViewById(R.id.notify_rv);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        workMomentNotifyAdapter = new WorkMomentNotifyAdapter(this, notifyBeanList);
        recyclerView.setAdapter(workMomentNotifyAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires when scrolling settles with the last row visible: with 20 items,
                // lastVisibleItem 19 gives 19 + 1 == 20. isLoadingMore stops a second request
                // until the first one answers.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == workMomentNotifyAdapter.getItemCount() && !isLoadingMore) {
                    getNotifyInfo(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 退出Activity
     */
    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        // When a moment is deleted, the whole list is dropped and reloaded. With the list empty,
        // the reload uses zero cursors.
        if (iEventType instanceof MomentEvent) {
            MomentEvent ev = (MomentEvent) iEventType;
            if (ev.getType() == MomentEvent.MOMENT_DELETE) {
                notifyBeanList.clear();
                workMomentNotifyAdapter.notifyDataSetChanged();
                getNotifyInfo(true);
            }
        }

    }

    @Override
    public void onRefresh() {
        getNotifyInfo(true);
    }

    public void getNotifyInfo(final boolean isPull) {
        // With no network this stops the refresh spinner and returns early.
        if (!NetUtil.getNetworkState(this)) {
            Toast.makeText(this, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        info = new PageInfo();
        // Load-more sends page -1; a pull keeps PageInfo's default page. rows always uses
        // PageInfo's default.
        if(!isPull){
            info.setPage(-1);
            isLoadingMore = true;
        }
        // An empty list or the first load sends both cursors as "0". Otherwise a pull sends the
        // newest item's id as since_id, and load-more sends the oldest item's id as max_id.
        // Because of this guard, setSinceId and setMaxId are only reached with a non-empty list.
        if (notifyBeanList.isEmpty() || isFirst) {
            info.setSince_id("0");
            info.setMax_id("0");
        } else {
            if (isPull) {
                setSinceId(info);
            } else {
                setMaxId(info);
            }
        }
        Corporation mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        String userId = AccountManager.getInstance().getAccount().getUserId();
        RequestParams params = new RequestParams();
        params.add("gid", String.valueOf(mCorporation.getCorp_id()));
        params.add("uid", userId);
        params.add("page", "" + info.getPage());
        params.add("rows", "" + info.getRows());
        params.add("since_id", info.getSince_id());
        params.add("max_id", info.getMax_id());

        // Only pulls force the spinner on; load-more runs without a visible indicator.
        if (isPull && !swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);
        HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_notify(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("WorkMomentNotifyActivity:getNotifyInfo:failure [" + statusCode + "]" + responseString);
                Toast.makeText(WorkMomentNotifyActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                // Both callbacks stop the spinner and release the load-more guard, so the next
                // scroll to the bottom can try again.
                swipeRefreshLayout.setRefreshing(false);
                if (!isPull) isLoadingMore = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("WorkMomentNotifyActivity:getNotifyInfo:success [" + statusCode + "]" + responseString);
                swipeRefreshLayout.setRefreshing(false);
                if (!isPull) isLoadingMore = false;
                JSONObject jsonObject = JSON.parseObject(responseString);
                int result = jsonObject.getIntValue("result");
                // Any result other than 1 is treated as an error, including a missing field, which
                // getIntValue reads as 0; the list and the placeholder are then left unchanged.
                if (result != 1) {
                    Toast.makeText(WorkMomentNotifyActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                } else {
                    // Cleared on any successful response, so from now on requests build their
                    // cursors from the list's ends.
                    isFirst = false;
                    List<NotifyBean> refreshNotifyList;
                    String notifyList = jsonObject.getString("notifyList");
                    refreshNotifyList = JSON.parseArray(notifyList, NotifyBean.class);
                    if (refreshNotifyList != null && !refreshNotifyList.isEmpty()) {
                        // Pull results are put at the front, which keeps the newest first;
                        // load-more results are appended after the oldest.
                        if (isPull) {
                            if(isFirst){
                                notifyBeanList.clear();
                            }
                            notifyBeanList.addAll(0, refreshNotifyList);
                        } else {
                            notifyBeanList.addAll(refreshNotifyList);
                        }
                        workMomentNotifyAdapter.notifyDataSetChanged();
                        // For each notification, a moment already in the local database gets the
                        // server's like and comment counts. The MOMENT_REFRESH event is posted
                        // whether or not the moment was cached.
                        for (NotifyBean notifyBn : refreshNotifyList) {
                            MomentBean momentBean = notifyBn.getMoment();
                            if (MomentDaoHelper.getInstance().hasKey(momentBean.getMoment_id())) {
                                Moment moment = (Moment) MomentDaoHelper.getInstance().getDataById(momentBean.getMoment_id());
                                moment.setLike_num(momentBean.getLike_num());
                                moment.setComment_num(momentBean.getComment_num());
                                MomentDaoHelper.getInstance().updateData(moment);

                            }
                            EventBus.getDefault().post(new MomentEvent(momentBean, MomentEvent.MOMENT_REFRESH));

                            // Every type except 4 (a like) carries a comment, which is stored as a
                            // Comment row. The reply target is filled only when replyUserinfo is
                            // present.
                            if (notifyBn.getNotify_type() != 4) {
                                CommentBean commentBean = notifyBn.getComment();
                                Comment comment = new Comment();
                                comment.setComment_id(commentBean.getComment_id());
                                comment.setMoment_id(momentBean.getMoment_id());
                                comment.setComment_time(commentBean.getCreate_time());
                                comment.setContent(commentBean.getContent());
                                comment.setAvatar(commentBean.getUserinfo().getAvatar());
                                comment.setFrom_id(commentBean.getUserinfo().getId());
                                comment.setFrom_name(commentBean.getUserinfo().getName());
                                UserInfo toUserinfo = commentBean.getReplyUserinfo();
                                if (toUserinfo != null) {
                                    comment.setTo_id(toUserinfo.getId());
                                    comment.setTo_name(toUserinfo.getName());
                                }
                                CommentDaoHelper.getInstance().addData(comment);
                            }
                        }

                    } else {
                        if (!isPull) {
                            //no more data
                        }
                    }

                    // The placeholder image depends on the whole list, not on this response, so an
                    // empty load-more still leaves loaded items visible.
                    if (notifyBeanList.isEmpty()) {
                        nothingView.setVisibility(View.VISIBLE);
                    } else {
                        nothingView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Takes the oldest (last) item's like id or comment id, depending on its type, as the upper
     * bound for load-more.
     */
    private void setMaxId(PageInfo info) {
        NotifyBean tail = notifyBeanList.get(notifyBeanList.size() - 1);
        if (tail.getNotify_type() == WorkMomentNotifyActivity.LIKE_FOR_MY_MOMENT) {
            info.setMax_id(tail.getLike().getLike_id());
        } else {
            info.setMax_id(tail.getComment().getComment_id());
        }
    }

    /**
     * Does the same as setMaxId from the newest (first) item, giving the lower bound for a pull.
     */
    private void setSinceId(PageInfo info) {
        NotifyBean head = notifyBeanList.get(0);
        if (head.getNotify_type() == WorkMomentNotifyActivity.LIKE_FOR_MY_MOMENT) {
            info.setSince_id(head.getLike().getLike_id());
        } else {
            info.setSince_id(head.getComment().getComment_id());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted every time the screen is destroyed, after the base class has run its own
        // onDestroy.
        EventBus.getDefault().post(new CircleNotifyEvent());
    }

    /**
     * Passed to initNavigation in onCreate as the handler for the navigation exit control; it only
     * finishes the screen.
     */
    class ExitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishActivity();
        }
    }

}
