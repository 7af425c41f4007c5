/*
 * Shows a company work-moments feed in a pull-to-refresh RecyclerView whose list starts with a
 * fixed item (id "publish_things_item") followed by real moments. On start, initViews wires the
 * views, adapter and scroll listener, then initData fills the list from the local Moment cache and
 * immediately requests fresh data. getMomentList builds paging parameters from the ids of the
 * first and last real items, calls the server, and parseData merges the results: pulls insert them
 * after the fixed item and write them to the cache, while load-more appends them. EventBus moment
 * events and the like button keep the list, the cache and the unread badge in step. The scroll
 * listener slides a top publish entrance out of view on upward scrolls and back in on downward
 * ones.
 */
package com.evrerel.ercs.discover.workmoments.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Moment;
import com.evrerel.ercs.app.db.daohelper.CommentDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MomentDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.workmoment.CircleNotifyEvent;
import com.evrerel.ercs.app.event.workmoment.MomentEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.discover.workmoments.adapter.WorkMomentsAdapter;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;
import com.evrerel.ercs.discover.workmoments.bean.PageInfo;
import com.evrerel.ercs.discover.workmoments.bean.UserInfo;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.util.TextUtils;

/**
 * 工作圈主界面
 */
public class WorkMomentMainActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener, WorkMomentsAdapter.OnLikeClickListener {
    /**
     * Show animation started when scrolling stops; kept so it can be cancelled as soon as the user
     * starts dragging again.
     */
    private ObjectAnimator mAnimator = null;
    /**
     * 是否已经显示出来
     */
    private boolean isAlreadyShow = false;
    /**
     * true the list from down to up else up to down
     */
    private boolean isFromUpToDown = true, isFromDownToUp = false;
    /**
     * translationY of the publish entrance recorded on every onScrolled; the idle handler reads it
     * to decide whether to animate the entrance fully back into place.
     */
    private float mLastDy = 0;
    /**
     * Written on every scroll step from the layout manager; it is not read again in this activity.
     */
    private int firstVisibleItem;//第一个可视见的位置
    private int lastVisibleItem;//最后一个可视见的位置
    /**
     * Last accumulated distance in the current direction; when the direction flips it seeds the
     * other accumulator so the entrance continues from its current offset instead of jumping.
     */
    private int mTotalDy = 0;//总共 不一样的方向Y轴之间的误差
    /**
     * Negative running total of upward scroll, used directly as translationY and clamped at minus
     * the entrance's bottom edge.
     */
    private int mUpDistance = 0;
    /**
     * Positive running total of downward scroll; the entrance only starts moving once this exceeds
     * offset, and it is capped at the entrance height plus offset.
     */
    private int mDownDistance = 0;
    /**
     * Dead zone in pixels before a downward scroll starts revealing the entrance. Example: height
     * 120 and mDownDistance 200 give translationY -120 + (200 - 150) = -70.
     */
    private final int offset = 150;//下拉偏移。最大高度为布局高度 + offset
    /**
     * Top publish entrance that slides with scrolling; it starts INVISIBLE and opens the publish
     * screen when tapped.
     */
    private View mTargetView = null;

    /**
     * Kept so scroll callbacks can query the first and last visible positions.
     */
    private LinearLayoutManager mLayoutManager;


    /**
     * Runs on the main thread, so it can change the list and views directly. A refresh event
     * replaces the matching item at the same index. A delete event removes it and its cached rows.
     * A publish event reloads from the top. Both loops stop at the first id match, and nothing
     * changes if no item matches.
     */
    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof CircleNotifyEvent) {
            getNotifyNum();
        } else if (event instanceof MomentEvent) {
            MomentEvent momentEvent = (MomentEvent) event;
            if (momentEvent.getType() == MomentEvent.MOMENT_REFRESH) {
                String moment_id = momentEvent.getMomentBean().getMoment_id();
                for (int i = 0; i < momentBeanList.size(); i++) {
                    if (moment_id.equals(momentBeanList.get(i).getMoment_id())) {
                        // Removing and re-inserting at the same index keeps the refreshed moment
                        // in its position in the feed.
                        momentBeanList.remove(i);
                        momentBeanList.add(i, momentEvent.getMomentBean());
                        workMomentsAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                        return;
                    }
                }
            } else if (momentEvent.getType() == MomentEvent.MOMENT_DELETE) {
                // The badge is refreshed before the search, so it updates even when the deleted
                // moment is not in this list.
                getNotifyNum();
                String moment_id = momentEvent.getMomentBean().getMoment_id();
                for (int i = 0; i < momentBeanList.size(); i++) {
                    if (moment_id.equals(momentBeanList.get(i).getMoment_id())) {
                        momentBeanList.remove(i);
                        workMomentsAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                        // Cached comments for the moment are deleted only when the moment itself
                        // was in the cache.
                        if (MomentDaoHelper.getInstance().hasKey(moment_id)) {
                            MomentDaoHelper.getInstance().deleteData(moment_id);
                            if (CommentDaoHelper.getInstance().hasKey(moment_id)) {
                                CommentDaoHelper.getInstance().deleteData(moment_id);
                            }
                        }
                        return;
                    }
                }
            } else if (momentEvent.getType() == MomentEvent.MOMENT_PUBLISH) {
                // Once the first load has finished, this pull sends only since_id of the newest
                // shown moment, so only newer posts are fetched and inserted at the top.
                getMomentList(true);
            }
        }
    }

    public static final String PARAM_TITLE = "title";

    /**
     * A null title is allowed; initViews then shows the default title.
     */
    public static void showActivity(Context context, String title) {
        Intent intent = new Intent(context, WorkMomentMainActivity.class);
        intent.putExtra(PARAM_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workmoment_main);
        // Views and the adapter must exist before initData, which notifies the adapter and posts
        // to the list.
        initViews();
        initData();
    }

    /**
     * 布局界面整体颜色
     */
    private void setRecyclerViewBg() {
        // Size 1 means only the fixed publish item is present, so the background is cleared until
        // at least one real moment exists.
        if (momentBeanList.size() > 1) {
            listMoments.setBackgroundColor(getResources().getColor(R.color.bgcor2));
        } else {
            listMoments.setBackgroundResource(0);
        }
    }


    /**
     * 初次加载
     */
    boolean isFirst;

    /**
     * The list is shown from the cache first so the screen is not empty while the network request
     * runs.
     */
    private void initData() {
        isFirst = true;
        goToPublishItem = new MomentBean();
        goToPublishItem.setMoment_id("publish_things_item");
        momentBeanList.add(goToPublishItem);
        List<Moment> momentList = MomentDaoHelper.getInstance().getAllData();
        if (momentList != null && !momentList.isEmpty()) {
            //若缓存中有内容 则直接显示
            for (Moment moment : momentList) {
                // Each cached Moment is mapped back to a MomentBean. Null content and image become
                // "", a null public flag becomes 0, and the stored corp name becomes a one-element
                // orgname list.
                MomentBean momentBean = new MomentBean();
                momentBean.setHyperlink(moment.getExtra_1());
                momentBean.setMoment_id(moment.getMoment_id());
                momentBean.setUserinfo(new UserInfo());
                momentBean.getUserinfo().setAvatar(moment.getAvatar());
                if (!TextUtils.isEmpty(moment.getCorp_name())) {
                    List<String> orgname = new ArrayList<String>();
                    orgname.add(moment.getCorp_name());
                    momentBean.getUserinfo().setOrgname(orgname);
                }
                momentBean.getUserinfo().setName(moment.getName());
                // liked is kept as text because onLikeClick compares it with "1".
                momentBean.setLiked(moment.getLiked() + "");
                momentBean.setContent(moment.getContent() == null ? "" : moment.getContent());
                momentBean.setComment_num(moment.getComment_num());
                momentBean.setLike_num(moment.getLike_num());
                momentBean.setCreate_time(moment.getCreate_time());
                momentBean.setImg(moment.getImg() == null ? "" : moment.getImg());
                momentBean.setOwner_id(moment.getUid());
                momentBean.setPublic(moment.isPublic() == null ? 0 : moment.isPublic());
                momentBeanList.add(momentBean);
            }
        }
        workMomentsAdapter.notifyDataSetChanged();
        setRecyclerViewBg();

        // Posting defers the work until the list is laid out, so the refresh spinner can be shown
        // before the first request starts.
        listMoments.post(new Runnable() {
            @Override
            public void run() {
                if (!swipe.isRefreshing()) {
                    swipe.setRefreshing(true);
                }
                getMomentList(true);
            }
        });
    }

    /**
     * 获取通知个数
     */
    private void getNotifyNum() {
        // Asks the server for unread comment and like counts for the logged-in corporation and
        // user, then shows their sum on the tv_count badge.
        Corporation mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        String user_id = AccountManager.getInstance().getAccount().getUserId();
        RequestParams params = new RequestParams();
        params.add("gid", String.valueOf(mCorporation.getCorp_id()));
        params.add("uid", user_id);
        HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_unread_num(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("WorkMomentMainActivity:getNotifyNum:failure [" + statusCode + "]" + responseString);
                Toast.makeText(WorkMomentMainActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("WorkMomentMainActivity:getNotifyNum:success [" + statusCode + "]" + responseString);
                // The body must carry result == 1; any other value only shows an error toast and
                // leaves the badge unchanged.
                if (JSON.parseObject(responseString).getIntValue("result") != 1) {
                    Toast.makeText(WorkMomentMainActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject object = JSON.parseObject(responseString);
                    int comment_unread = object.getIntValue("comment_unread");
                    int like_unread = object.getIntValue("like_unread");
                    int unread = comment_unread + like_unread;
                    // Example: 3 shows "3" on the small background, 42 shows "42" on the large
                    // one, and 150 shows "···" on the large one. Zero hides the badge.
                    if (unread > 0) {
                        tv_count.setVisibility(View.VISIBLE);
                        // This text is overwritten by each of the branches below.
                        tv_count.setText("" + unread);
                        if (unread < 10) {
                            tv_count.setText(unread + "");
                            tv_count.setBackgroundResource(R.drawable.public_list_item_notify);
                        } else if (unread < 100) {
                            tv_count.setText(unread + "");
                            tv_count.setBackgroundResource(R.drawable.public_list_item_notify_large);
                        } else {
                            tv_count.setText("···");
                            tv_count.setBackgroundResource(R.drawable.public_list_item_notify_large);

                        }
                    } else {
                        tv_count.setVisibility(View.GONE);
                    }

                }
            }
        });
    }

    /**
     * Rebuilt on every getMomentList call, so no paging state carries over between requests.
     */
    PageInfo info;
    /**
     * Blocks overlapping load-more requests. It is cleared when a load-more starts and set again
     * in every response path. While it is false, a pull-to-refresh only stops the spinner.
     */
    boolean canUpPull = true;

    /**
     * 获取公开动态列表
     *
     * @param isPull true 下拉刷新 false上新加载
     */
    private void getMomentList(final boolean isPull) {
        if (canUpPull) {
            // Without a network connection the spinner is stopped and no request is sent, and
            // canUpPull stays unchanged.
            if (!NetUtil.getNetworkState(this)) {
                Toast.makeText(this, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
                swipe.setRefreshing(false);
                return;
            }
            // Only load-more clears the flag, so pull-to-refresh requests never block each other.
            if (!isPull) canUpPull = false;
            getNotifyNum();//获取通知
            info = new PageInfo();
            if (!isPull) {
                // Load-more sends page -1; a pull keeps PageInfo's default page.
                info.setPage(-1);
            }
            // Example: with [publish item, A, B, C] after the first load, a pull sends since_id =
            // A's id and a load-more sends max_id = C's id. On the first load, or with only the
            // publish item present, both are "0".
            if (momentBeanList.size() > 1 && !isFirst) {//若有一页以上的数据 则计算增加的数据量
                if (isPull) {
                    info.setSince_id(momentBeanList.get(1).getMoment_id());
                } else {
                    info.setMax_id(momentBeanList.get(momentBeanList.size() - 1).getMoment_id());
                }
            } else {
                info.setSince_id("0");
                info.setMax_id("0");
            }
            Corporation mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
            String user_id = AccountManager.getInstance().getAccount().getUserId();
            RequestParams params = new RequestParams();
            params.add("gid", String.valueOf(mCorporation.getCorp_id()));
            params.add("uid", user_id);
            params.add("page", "" + info.getPage());
            params.add("rows", "" + info.getRows());
            params.add("since_id", info.getSince_id());
            params.add("max_id", info.getMax_id());
            HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_public_timeline(), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    MyLogger.getLogger().d("WorkMomentMainActivity:getMomentList:failure [" + statusCode + "]" + responseString);
                    Toast.makeText(WorkMomentMainActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                    // The spinner is stopped after a 500 ms delay.
                    listMoments.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipe.setRefreshing(false);
                        }
                    }, 500);
                    // Restored here so the next scroll to the bottom can request more items.
                    canUpPull = true;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    MyLogger.getLogger().d("WorkMomentMainActivity:getMomentList:success [" + statusCode + "]" + responseString);
                    listMoments.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipe.setRefreshing(false);
                        }
                    }, 500);
                    if (JSON.parseObject(responseString).getIntValue("result") != 1) {
                        Toast.makeText(WorkMomentMainActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                        canUpPull = true;
                    } else {
                        try {
                            // Parsing errors are only printed. isFirst and canUpPull are still
                            // reset below, so later pulls become incremental either way.
                            parseData(responseString, isPull);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isFirst = false;
                        canUpPull = true;
                    }

                }
            });
        } else {
            swipe.setRefreshing(false);
        }

    }

    /**
     * 数据处理
     */
    private void parseData(String responseString, boolean isPull) throws Exception {
        // Entries without a userinfo object are skipped. A non-empty pull result goes after the
        // fixed item and into the cache. A load-more result is appended to the end only. An empty
        // load-more shows "no more".
        List<MomentBean> refreshMoments = new ArrayList<MomentBean>();
        JSONObject jsonObject = JSON.parseObject(responseString);
        JSONArray momentBeanRefreshlist = JSON.parseArray(jsonObject.getString("moments"));
        int len = momentBeanRefreshlist.size();
        for (int i = 0; i < len; i++) {
            JSONObject momentbeanobj = momentBeanRefreshlist.getJSONObject(i);
            MomentBean momentBean = new MomentBean();
            momentBean.setContent(momentbeanobj.getString("content"));
            momentBean.setImg(momentbeanobj.getString("img"));
            momentBean.setComment_num(momentbeanobj.getIntValue("comment_num"));
            momentBean.setPublic(momentbeanobj.getIntValue("isPublic"));
            momentBean.setCreate_time(momentbeanobj.getString("create_time"));
            momentBean.setLike_num(momentbeanobj.getIntValue("like_num"));
            // The numeric liked flag is stored as "0" or "1" text to match the cached form and the
            // check in onLikeClick.
            momentBean.setLiked(String.valueOf(momentbeanobj.getIntValue("liked")));
            momentBean.setMoment_id(momentbeanobj.getString("moment_id"));
            momentBean.setOwner_id(momentbeanobj.getString("owner_id"));
            momentBean.setHyperlink(momentbeanobj.getString("hyperlink"));
            JSONObject userInfoObj = momentbeanobj.getJSONObject("userinfo");
            if (userInfoObj != null) {
                UserInfo userInfo = new UserInfo();
                userInfo.setAvatar(userInfoObj.getString("avatar"));
                userInfo.setGid(userInfoObj.getString("gid"));
                userInfo.setId(userInfoObj.getString("id"));
                userInfo.setName(userInfoObj.getString("name"));
                JSONArray orgnamelist = userInfoObj.getJSONArray("orgname");
                List<String> orgName = new ArrayList<String>();
                // A missing orgname array yields an empty list rather than null.
                for (int j = 0; orgnamelist != null && j < orgnamelist.size(); j++) {
                    String org = orgnamelist.getString(j);
                    orgName.add(org);
                }
                userInfo.setOrgname(orgName);
                momentBean.setUserinfo(userInfo);
                refreshMoments.add(momentBean);
            }
        }
        if (refreshMoments != null && !refreshMoments.isEmpty()) {
            if (isPull) {//下拉
                // The first successful pull discards the cached items that initData showed and
                // clears the Moment table, so the cache then holds only server data.
                if (isFirst) {
                    momentBeanList.clear();
                    momentBeanList.add(goToPublishItem);
                    MomentDaoHelper.getInstance().deleteAll();
                }
                // Inserting at index 1 keeps the fixed publish item first and puts the newest
                // batch ahead of older moments.
                momentBeanList.addAll(1, refreshMoments);
                List<Moment> momentList = new ArrayList<Moment>();
                // Each pulled batch is written to the Moment cache. Load-more pages are never
                // cached, so the cache holds only the newest items fetched by pulls.
                for (MomentBean momentBean : refreshMoments) {
                    Moment moment = new Moment();
                    moment.setMoment_id(momentBean.getMoment_id());
                    moment.setUid(momentBean.getUserinfo().getId());
                    moment.setAvatar(momentBean.getUserinfo().getAvatar() == null ? "" : momentBean.getUserinfo().getAvatar());
                    moment.setContent(momentBean.getContent() == null ? "" : momentBean.getContent());
                    moment.setName(momentBean.getUserinfo().getName());
                    moment.setComment_num(momentBean.getComment_num());
                    moment.setLike_num(momentBean.getLike_num());
                    moment.setPublic(momentBean.isPublic());
                    moment.setCreate_time(momentBean.getCreate_time());
                    moment.setImg(momentBean.getImg() == null ? "" : momentBean.getImg());
                    moment.setExtra_1(momentBean.getHyperlink() == null ? "" : momentBean.getHyperlink());
                    moment.setImg(momentBean.getImg() == null ? "" : momentBean.getImg());
                    // Only the first org name is stored, which matches initData restoring a
                    // one-element orgname list.
                    if (momentBean.getUserinfo().getOrgname() != null && momentBean.getUserinfo().getOrgname().size() > 0) {
                        moment.setCorp_name(momentBean.getUserinfo().getOrgname().get(0));
                    }
                    // Parses the "0" or "1" text back to an int for the cache column.
                    moment.setLiked(Integer.valueOf(momentBean.getLiked()));
                    momentList.add(moment);
                }
                MomentDaoHelper.getInstance().addList(momentList);
            } else {
                momentBeanList.addAll(refreshMoments);
            }

            workMomentsAdapter.notifyDataSetChanged();
            setRecyclerViewBg();
        } else {
            if (!isPull) Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same list object is given to WorkMomentsAdapter in initViews, and every change here is
     * followed by an adapter notify call.
     */
    List<MomentBean> momentBeanList = new ArrayList<MomentBean>();
    /**
     * Kept as a field so the fixed first item can be re-added after the list is cleared on the
     * first pull.
     */
    MomentBean goToPublishItem;
    WorkMomentsAdapter workMomentsAdapter;
    TextView tv_title, tv_count;
    RoundImageView iv_avatar;
    RelativeLayout rl_title_bar_back;
    RecyclerView listMoments;
    SwipeRefreshLayout swipe;
    ImageView iv_notify;

    private void initViews() {
        tv_title = (TextView) findViewById(R.id.tv_title_bar_title);
        // Falls back to the default title when the caller passed none.
        tv_title.setText(getIntent().getStringExtra(PARAM_TITLE) == null ? "工作圈" : getIntent().getStringExtra(PARAM_TITLE));
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_count = (TextView) findViewById(R.id.tv_count);
        mTargetView = findViewById(R.id.top_pubilsh_entrance);
        mTargetView.setVisibility(View.INVISIBLE);
        mTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(WorkMomentMainActivity.this,"YiQiCircleShareThings");
                WorkMomentPublishActivity.showWorkMomentPublishActivity(WorkMomentMainActivity.this);
            }
        });
        iv_avatar = (RoundImageView) findViewById(R.id.iv_avatar);
        Account account = AccountManager.getInstance().getAccount();
        // Loads the logged-in account's avatar from its user id, avatar time and name.
        HeadImgCreate.getAvatarBitmap(iv_avatar, account.getUserId(), account.getAvatarTime(), account.getName());
        iv_notify = (ImageView) findViewById(R.id.iv_notify);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        listMoments = (RecyclerView) findViewById(R.id.listMoments);
        swipe.setOnRefreshListener(this);
        listMoments.setHasFixedSize(true);
        // With no item animator, notifyItemChanged calls redraw rows without change animations.
        listMoments.setItemAnimator(null);
        mLayoutManager = new LinearLayoutManager(this);
        listMoments.setLayoutManager(mLayoutManager);
        workMomentsAdapter = new WorkMomentsAdapter(this, momentBeanList);
        listMoments.setAdapter(workMomentsAdapter);
        // Like taps from rows come back to onLikeClick in this activity.
        workMomentsAdapter.setOnLikeClickListener(this);

        rl_title_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        //滑动时 隐藏标题 窗口跟着上移 向下滑则窗口出来 标题跟着下拉动画
        listMoments.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // When scrolling stops, the accumulators are reset. A load-more is triggered if the
            // last row is visible. The entrance animates fully into view if it was partly shown.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // This is top minus bottom, a negative number. Example: top 10 and bottom
                        // 130 give -120, while the fully hidden position is -130.
                        final int targetHeight = mTargetView.getTop() - mTargetView.getBottom();
                        int hideHeight = -mTargetView.getBottom(); //隐藏时Y轴


                        //clear
                        mTotalDy = 0;
                        // mUpDistance restarts at the fully hidden position, and mDownDistance
                        // restarts at zero.
                        mUpDistance = hideHeight;
                        mDownDistance = 0;
                        // Reaching the last adapter row loads more. canUpPull drops repeats while
                        // a load-more is pending.
                        if (lastVisibleItem + 1 == workMomentsAdapter.getItemCount()) {
                            //滑到底部 加载更多
                            getMomentList(false);
                        }

                        MyLogger.getLogger().i("mLastDy: " + mLastDy);
                        // Example with top 10 and bottom 130: mLastDy -130 or any positive value
                        // leaves the entrance as it is, while -60 animates it to 0. mUpDistance is
                        // then set to 0 so the next upward scroll starts from the shown position.
                        if (mLastDy < targetHeight || mLastDy > 0) {
                            isAlreadyShow = false;
                        } else {
                            mAnimator = animateShow(mTargetView);
                            isAlreadyShow = true;
                            mUpDistance = 0;
                        }
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        // Stops the show animation so the entrance follows the user's drag instead
                        // of fighting it.
                        if (mAnimator != null && mAnimator.isRunning()) {
                            mAnimator.cancel();
                        }
                    }
                    break;
                    default:
                        break;
                }

            }

            // Accumulates scroll distance per direction and converts it into the entrance's
            // translationY. Upward scroll slides it off the top, and downward scroll reveals it
            // after the offset dead zone.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive height here, unlike the negative value in the idle handler.
                int targetHeight = mTargetView.getBottom() - mTargetView.getTop();//总高度 也就是 要隐藏的多的height
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                boolean alphaFag = true;
                int mBottomPositon = mTargetView.getBottom();//偏移值

                // A positive dy means the content moves up toward later items.
                if (dy > 0) {//向上滑动
                    mUpDistance = mUpDistance - dy;
                    if (!isFromDownToUp) {//首次或者从上到下滑动变为从下到上滑动
                        isFromDownToUp = true;
                        isFromUpToDown = false;
                        //when dy from +10 to -5 ,occurs a negative number
                        if (Math.abs(mTotalDy) > 0 && Math.abs(mTotalDy) < mBottomPositon) {
                            mUpDistance = -(mBottomPositon - Math.abs(mTotalDy));
                        } else if (Math.abs(mTotalDy) > mBottomPositon) {
                            mUpDistance = 0;
                        }
                    }
                    isAlreadyShow = false;
                    mTotalDy = mUpDistance;
                } else if (dy < 0) {//向下滑动
                    mDownDistance = mDownDistance - dy;
                    if (!isFromUpToDown) {
                        isFromDownToUp = false;
                        isFromUpToDown = true;
                        //when dy from -10 to +5 ,occurs a number too bit
                        if (Math.abs(mTotalDy) > 0 && Math.abs(mTotalDy) < targetHeight) {
                            // Example: height 120 and mTotalDy -40 give 120 - 40 + 150 = 230,
                            // which maps to translationY -120 + 80 = -40. The entrance stays where
                            // the upward scroll left it.
                            mDownDistance = targetHeight - Math.abs(mTotalDy) + offset;
                        } else if (Math.abs(mTotalDy) > targetHeight) {
                            mDownDistance = 0;
                        }
                    }
                    mTotalDy = mDownDistance;
                }

                float transY = mTargetView.getTranslationY();
                mLastDy = transY;
                if (alphaFag) {
                    // When the first row is flush with the top, the entrance is hidden and marked
                    // shown, which stops downward scrolling from revealing it there.
                    if (firstVisibleItem == 0) {
                        View firstVisibleItemView = listMoments.getChildAt(0);
                        if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
                            MyLogger.getLogger().i("hide top");
                            mTargetView.setVisibility(View.INVISIBLE);
                            isAlreadyShow = true;
                        }
                    }
                }

                if (isFromDownToUp) {//从下到上
                    if (mUpDistance < 0) {//累积为负数，效果往上滑
                        // Past the fully hidden position the total is clamped, so further upward
                        // scroll does not push the entrance further.
                        if (mUpDistance < 0 && mUpDistance > -mBottomPositon) {
                            mTargetView.setTranslationY(mUpDistance);
                        } else if (mUpDistance < -mBottomPositon) {
                            mUpDistance = -mBottomPositon;
                            mTargetView.setTranslationY(-mBottomPositon);
                            isAlreadyShow = false;
                        }
                    }
                } else if (isFromUpToDown) {//从上到下
                    // These nested checks reduce to mDownDistance > offset. The entrance moves
                    // only while it is not already marked shown.
                    if (mDownDistance > 0 && mDownDistance >= offset) {//累积的正数大于offset，动画显示
                        if (mDownDistance <= offset) {
                        } else if (mDownDistance > offset) {
                            if (mDownDistance > offset) {
                                if (!isAlreadyShow) {
                                    {
                                        if (mTargetView.getVisibility() == View.INVISIBLE) {
                                            mTargetView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    {
                                        // Capping at height plus offset gives translationY 0
                                        // (fully shown), and the shown flag stops further updates
                                        // until the next upward scroll.
                                        if (mDownDistance > targetHeight + offset) {
                                            mDownDistance = targetHeight + offset;
                                            isAlreadyShow = true;
                                        }
                                        mTargetView.setTranslationY(-targetHeight + (mDownDistance - offset));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

    }


    /**
     * Slides the view up by its bottom coordinate, so its bottom edge ends at the parent's top.
     */
    private ObjectAnimator animateHide(View view) {
        int hideHeight = -view.getBottom();//往上偏移必然是负值
        MyLogger.getLogger().i("hide!");
        return animationFromTo(view, view.getTranslationY(), hideHeight);
    }

    private ObjectAnimator animateShow(View view) {
        MyLogger.getLogger().i("show!");
        return animationFromTo(view, view.getTranslationY(), 0);
    }

    /**
     * Starts immediately from the given value and returns the animator so the caller can cancel
     * it.
     */
    private ObjectAnimator animationFromTo(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", from, to);
        animator.start();
        return animator;
    }


    /**
     * 所有通知点击事件
     */
    public void onNotify(View view) {
        // Records an analytics event and opens the notification list.
        MobclickAgent.onEvent(this,"YiQiCircleNotify");
        WorkMomentNotifyActivity.showActivity(this);
    }

    /**
     * 返回事件
     */
    private void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks DiscoversMgr to recount unread items when this screen closes.
        DiscoversMgr.getInstance().getDiscoverUnreadCount(true);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A swipe starts an incremental pull, or a full reload while the first load has not yet
        // succeeded.
        getMomentList(true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 点击赞
     */
    @Override
    public void onLikeClick(final MomentBean momentBean, final int position, final View view) {

        // Toggles the like on the server and changes the bean's liked flag and count only after a
        // result of "1". Until a response arrives, the tapped view is disabled and spins. Results
        // other than "1" or "1006" only re-enable the view.
        if (!NetUtil.getNetworkState(this)) {
            Toast.makeText(this, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        view.setEnabled(false);
        Corporation mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        String user_id = AccountManager.getInstance().getAccount().getUserId();
        RequestParams params = new RequestParams();
        params.add("gid", String.valueOf(mCorporation.getCorp_id()));
        params.add("uid", user_id);
        params.add("moment_id", momentBean.getMoment_id());
        // A currently liked moment sends -1 to unlike it; any other liked text sends 1.
        if (momentBean.getLiked().equals("1")) {
            params.add("like", "-1");
        } else {
            params.add("like", "1");
        }
        params.add("owner_id", momentBean.getOwner_id());
        // Rotates the view around its own center, one turn every 500 ms, until a response cancels
        // it.
        final RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        view.setAnimation(animation);
        animation.startNow();
        workMomentsAdapter.notifyItemChanged(position);
        HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_like(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("WorkMomentMainActivity:onLikeClick:failure [" + statusCode + "]" + responseString);
                Toast.makeText(WorkMomentMainActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                swipe.setRefreshing(false);
                view.setEnabled(true);
                animation.cancel();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                animation.cancel();
                MyLogger.getLogger().d("WorkMomentMainActivity:onLikeClick:success [" + statusCode + "]" + responseString);
                swipe.setRefreshing(false);
                view.setEnabled(true);
                String result = JSONObject.parseObject(responseString).getString("result");
                //动态已被删除，更新列表
                if (result != null && result.trim().equals("1006")) {
                    // This activity's own onEventMainThread receives the event, removes the item
                    // and deletes its cached rows.
                    EventBus.getDefault().post(new MomentEvent(momentBean, MomentEvent.MOMENT_DELETE));
                    Toast.makeText(WorkMomentMainActivity.this, "动态已被删除", Toast.LENGTH_SHORT).show();
                    return;
                } else if (result != null && result.trim().equals("1")) {
                    // Example: liked "0" with like_num 4 becomes liked "1" with like_num 5, and
                    // the reverse for an unlike.
                    if (momentBean.getLiked().equals("1")) {
                        momentBean.setLiked("0");
                        momentBean.setLike_num(momentBean.getLike_num() - 1);
                    } else {
                        momentBean.setLiked("1");
                        momentBean.setLike_num(momentBean.getLike_num() + 1);
                    }
                    // The cached row is updated only when the moment is in the cache, for example
                    // when it was loaded by load-more.
                    if(MomentDaoHelper.getInstance().hasKey(momentBean.getMoment_id())){
                        Moment moment = (Moment) MomentDaoHelper.getInstance().getDataById(momentBean.getMoment_id());
                        moment.setLike_num(momentBean.getLike_num());
                        moment.setLiked(Integer.valueOf(momentBean.getLiked()));
                        MomentDaoHelper.getInstance().updateData(moment);
                    }
                    // Rebinds only this row, passing payload 1 to the adapter.
                    workMomentsAdapter.notifyItemChanged(position, 1);
                    setRecyclerViewBg();
                }
            }
        });
    }
}
