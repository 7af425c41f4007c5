/*
 * Shows a "工作圈" feed screen: a RecyclerView of sample posts inside a pull-to-refresh layout. The
 * posts are built once at startup from up to ten contacts loaded from the local contact store.
 * Each contact becomes the creator of one post, which gets a fixed timestamp, fixed text, image
 * links, like uids and comment lines stored as JSON array strings. onCreate fills the list before
 * creating the adapter. Refreshing only hides the spinner after a second, and item clicks and menu
 * items do nothing beyond the base class.
 */
package com.evrerel.ercs.temp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.discover.adapter.WorkWorlAdapter;
import com.evrerel.ercs.discover.bean.WorkWorl;

import java.util.ArrayList;
import java.util.List;

public class WorkWorlActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener, WorkWorlAdapter.OnItemClickListener {

    private List<WorkWorl> mWorkWorlDataList = new ArrayList<>();
    private RecyclerView mSkyDiskListview = null;
    private WorkWorlAdapter workWorlAdapter = null;
    private SwipeRefreshLayout mSwipeLayout = null;
    /**
     * Epoch milliseconds, indexed by post position like content. Both arrays have ten entries,
     * which is why initData stops after ten posts.
     */
    private long[] createTimes={1452201072000l,1452211810000l,1452171060000l,1452151930000l,
            1452122333000l,1450401316000l,1450386503000l,1449882943000l,1447296643000l,1447114272000l};
    private String[] content = new String[]{"为配合政企公司需求，IT支撑中心计划于本周五（2016年1月8日）晚上进行统一邮件系统日常版本上线",
            "各位同事,大家好！\n在余杭参保满一个月且未使用医保卡发生的医疗费用（入职不足一月内产" +
                    "生的医疗费用只能走补充医疗报销程序，另行通知），我们将定期、分批为大家办理医保报销" +
                    "手续。\n第十一批医保报销办理材料收集截止时间为2016年1月12日下班前，请于截止" +
                    "时间之前提交材料给【1号楼101】王明(13800000000)，逾期将延至下批办理。",
            "大家好！昨日夜观星象，水星逆行！掐指一算，发现…明日吾等即将迎来第八期大“奖糖”是也！听犇人说，" +
                    "奖糖带来的IOS性能优化之旅可提升相关研发功力和修为，想必是极好的！！",
            "今天要向大家隆重推出一个线上分享交流平台：CMCC UEC BLOG",
            "编不出来，编不出来，编不出来",
            "编不出来，编不出来，编不出来，编不出来，编不出来",
            "编不出来，编不出来，编不出来",
            "编不出来，编不出来，编不出来，编不出来，编不出来",
            "编不出来，编不出来，编不出来，编不出来，编不出来",
            "编不出来，编不出来，编不出来，编不出来，编不出来，编不出来，编不出来"};

    /**
     * Starts this screen from any Context.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, WorkWorlActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skydisk_main);
        setTitle("工作圈");
        // The navigation click handler closes the screen.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        // The list is filled here, before the adapter below is given it. Items added later would
        // need an adapter notification to appear.
        initData();
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipeLayout.setOnRefreshListener(this);
        mSkyDiskListview = (RecyclerView) findViewById(R.id.sky_rv);
        mSkyDiskListview.setHasFixedSize(true);
        mSkyDiskListview.setItemAnimator(new DefaultItemAnimator());
        mSkyDiskListview.setLayoutManager(new LinearLayoutManager(this));
        workWorlAdapter = new WorkWorlAdapter(mWorkWorlDataList, this);
        workWorlAdapter.setOnItemClickListener(this);
        mSkyDiskListview.setAdapter(workWorlAdapter);
    }

    private void initData() {
        // If no contacts come back, the loop never runs and the feed is empty. No index lookups
        // happen in that case.
        List<Contact> contacts = ContactDaoHelper.getInstance().tempQueryContact("", 15);
        WorkWorl workWorl;
        // size clamps every contacts.get(size<=k?0:k): when there are k or fewer contacts, the
        // first one is used instead. For example, with size 4, index 4 falls back to 0.
        int size =contacts.size();
        int tempI=0;
        for (Contact contact : contacts) {
            workWorl = new WorkWorl();
            workWorl.id = ViewUtil.generateViewId();
            workWorl.creator=contact.getUid();
            // tempI is the post position and indexes both fixed arrays. It never exceeds 9,
            // because of the break below.
            workWorl.createTime=createTimes[tempI];
            workWorl.content=content[tempI];
            // Posts 0 to 3 each get their own image links, and every later post shares one link.
            // The list is stored as a JSON string.
            JSONArray images =new JSONArray();
            if(tempI==0){
                images.add("http://pic39.nipic.com/20140308/6608733_201339765000_2.jpg?878_586");
            }else if (tempI==1){
                images.add("http://images.zhongmin.cn/topics/images/TopicsNews_fileUpload/2014021214375385.jpg?433_343");
                images.add("http://pic.baike.soso.com/p/20120417/bki-20120417094504-1314916266.jpg?300_295");
            }else if (tempI==2){
                images.add("http://img3.qianzhan123.com/news/201506/09/20150609-c6cbcf8085738441_600x5000.jpg?390_586");
            }else if (tempI==3){
                images.add("http://blog.example/Public/img/Cover/PabloRuizPicasso.jpg?324_218");
                images.add("http://blog.example/Public/img/Cover/SpeakCandy.jpg?324_218");
                images.add("http://blog.example/Public/img/Cover/ExperiencePackaging.jpg?324_218");
            }else{
                images.add("http://a4.att.hudong.com/80/28/01300000336478123823281160033.jpg?487_277");
            }
            workWorl.images=images.toJSONString();
            // okSize holds the uids of contacts picked by fixed positions. Posts 4 and later get
            // an empty array, stored as "[]".
            JSONArray okSize =new JSONArray();
            if(tempI==0){
                okSize.add(contacts.get(0).getUid());
                okSize.add(contacts.get(size<=1?0:1).getUid());
            }else if (tempI==1){
                okSize.add(contacts.get(size<=1?0:1).getUid());
                okSize.add(contacts.get(size<=3?0:3).getUid());
                okSize.add(contacts.get(size<=4?0:4).getUid());
            }else if (tempI==2){
                okSize.add(contacts.get(size<=10?0:10).getUid());
            }else if (tempI==3){
                okSize.add(contacts.get(size<=3?0:3).getUid());
                okSize.add(contacts.get(size<=8?0:8).getUid());
                okSize.add(contacts.get(size<=10?0:10).getUid());
                okSize.add(contacts.get(size<=11?0:11).getUid());
            }
            workWorl.okSize=okSize.toJSONString();
            // Each talkSize entry is a ready-made display line of the form name + "：" + text.
            // Posts 4 and later have no entries.
            JSONArray talkSize =new JSONArray();
            if(tempI==0){
                talkSize.add(contacts.get(0).getName()+"："+"期待上线");
                talkSize.add(contacts.get(size<=1?0:1).getName()+"："+"坐等");
            }else if (tempI==1){
                talkSize.add(contacts.get(size<=1?0:1).getName()+"："+"最晚什么时候交");
                // contact is the loop's current contact, which is this post's creator, so the
                // creator appears to reply to contact 1.
                talkSize.add(contact.getName()+"回复"+contacts.get(size<=1?0:1).getName()+"："+"明天下午");
                talkSize.add(contacts.get(size<=4?0:4).getName()+"："+"终于可以报销了！");
            }else if (tempI==2){
                talkSize.add(contacts.get(size<=10?0:10).getName()+"："+"参加");
                talkSize.add(contacts.get(size<=10?0:10).getName()+"："+"参加");
                talkSize.add(contacts.get(size<=10?0:10).getName()+"："+"参加");
            }else if (tempI==3){
                talkSize.add(contacts.get(size<=3?0:3).getName()+"："+"UI不错");
                talkSize.add(contacts.get(size<=11?0:11).getName()+"："+"好网站");
            }
            workWorl.talkSize=talkSize.toJSONString();
            tempI++;
            mWorkWorlDataList.add(workWorl);
            // Ten posts at most, matching the lengths of createTimes and content. With fewer
            // contacts, there are fewer posts.
            if(tempI==10){
                break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_skydisl_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used; handling is left to the base class.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * No events are handled on the main thread.
     */
    @Override
    public void onEventMainThread(IEventType event) {
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onRefresh() {
        // No data is reloaded. Posting through the RecyclerView clears the refresh spinner after
        // 1000 ms on the UI thread.
        mSkyDiskListview.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Clicking a post does nothing.
     */
    @Override
    public void onItemClick(WorkWorl workWorl) {

    }
}
