/*
 * Shows the users who liked one work moment and hands the like count back to the caller.
 * startActivity puts the moment id in the launch intent. onCreate reads the account and the moment
 * id, then starts the HTTP request before the views are bound. On success the response's Likers
 * array fills the RecyclerView, and one second later an enlarge animation on the loading panel
 * reveals the list. The like count is displayed and returned through setResult with code 1001.
 */
package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.workmoments.adapter.MomentLikedAdapter;
import com.evrerel.ercs.discover.workmoments.bean.LikerBean;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.utils.CommonUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class LikeDetailActivity extends BaseEventActivity implements View.OnClickListener{
    RelativeLayout rlShowList;
    RelativeLayout rlPrepare;
    TextView tvLikeNum;
    ProgressBar pb;
    TextView tvClose;
    private Corporation  mCorporation;
    private String mUserId;
    private String mMomentId;
    String TAG = "LikeDetailActivity";
    private RecyclerView recyclerView;

    /**
     * The caller gets result code 1001 with an int LikeNum extra only after a successful load, so
     * it must use the same requestCode to pick up the new count.
     */
    public static void startActivity(Activity activity,int requestCode, String momentId) {
        Intent i = new Intent(activity, LikeDetailActivity.class);
        i.putExtra("momentId", momentId);
        activity.startActivityForResult(i, requestCode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_detail);
        initData();
        initView();
    }


    /**
     * close and noClose have the public void method(View) shape that Android needs for handlers
     * named in a layout's onClick attribute; noClose does nothing, so a click routed to it is
     * consumed without closing the screen.
     */
    public void close(View v) {
        MyLogger.getLogger().i(v.toString());
        finish();
    }

    public void noClose(View v) {
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    /**
     * The request starts here, before initView runs, so the views are touched only inside the
     * asynchronous response callbacks that arrive later.
     */
    private void initData(){
        mCorporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        mUserId = AccountManager.getInstance().getAccount().getUserId();
        mMomentId = getIntent().getStringExtra("momentId");
        getLikeList();
    }
    private void initView(){
        rlShowList = (RelativeLayout) findViewById(R.id.rl_list_show);
        rlPrepare = (RelativeLayout) findViewById(R.id.rl_prepare);
        tvLikeNum = (TextView) findViewById(R.id.tv_like_num);
        pb = (ProgressBar) findViewById(R.id.progressbar);
        tvClose = (TextView) findViewById(R.id.close);
        recyclerView = (RecyclerView) findViewById(R.id.rv_like_list);
        tvClose.setOnClickListener(this);
    }

    /**
     * 获取点赞列表
     */
    public void getLikeList(){
        RequestParams params = new RequestParams();
        params.add("gid",String.valueOf(mCorporation.getCorp_id()));
        params.add("uid",mUserId);
        params.add("moment_id",mMomentId);
        // rows is set to 10000 so that one request returns the whole liker list without paging.
        params.add("rows","10000");
        HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_like(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":onShowTotalLikedClick:failure [" + i + "]" + s);
                CommonUtils.showErrorToast(LikeDetailActivity.this, s);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                MyLogger.getLogger().d(TAG + ":onShowTotalLikedClick:success [" + i + "]" + s);
                // Success needs HTTP 200 and a result field equal to "1" after trimming; any other
                // status or result falls through to the error toast at the end.
                if (i == 200) {
                    JSONObject resultjson = JSONObject.parseObject(s);
                    String result = resultjson.getString("result");
                    if (result != null && result.trim().equals("1")) {
                        String content = resultjson.getString("Likers");
                        List<LikerBean> likes = JSONObject.parseArray(content, LikerBean.class);
                        initList(likes);
                        // The list is filled at once, but the loading panel stays for one second
                        // before the reveal animation starts.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showList();
                            }
                        }, 1000);
                        String likeNum = resultjson.getString("like_num");
                        // like_num is trimmed and parsed before display, so " 12 " is shown as 12.
                        if(!TextUtils.isEmpty(likeNum))
                            tvLikeNum.setText(""+Integer.parseInt(likeNum.trim()));
                        /** 把点赞数作为结果返回给调用方 */
                        if(!TextUtils.isEmpty(likeNum)){
                            Intent intent = new Intent();
                            intent.putExtra("LikeNum",Integer.parseInt(likeNum.trim()));
                            setResult(1001,intent);
                        }
                        // Returning here skips the error toast that follows.
                        return;
                    }
                }

                Toast.makeText(LikeDetailActivity.this, "获取点赞列表出错", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Plays scale_enlarge on the loading panel. The progress bar hides when the animation starts,
     * and the panel is swapped for the list container only when it ends.
     */
    private void showList(){
        Animation anima = AnimationUtils.loadAnimation(this, R.anim.scale_enlarge);
        anima.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {


                rlPrepare.setVisibility(View.GONE);
                rlShowList.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rlPrepare.startAnimation(anima);

    }

    /**
     * Builds a new adapter over the given list on each call and replaces any previous one.
     */
    private void initList(List<LikerBean> likeList) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MomentLikedAdapter likedAdapter = new MomentLikedAdapter(likeList,this);
        recyclerView.setAdapter(likedAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the close text view is registered with this listener, in initView.
        switch (v.getId()){
            case R.id.close:
                finish();
                break;
        }
    }


}
