/*
 * Runs a search limited to one result category, opened through showActivity with a type code and a
 * starting query. The type becomes the hint text and the title of a header row, and the adapter
 * gets the type as well. The header's resultId stores the type, and wantToSearch reads it back for
 * each SearchMgr.searchByType call. The starting text is put into the field in a posted runnable,
 * which fires the text watcher and so the first search. Each SearchTypeEvent rebuilds the list
 * with the header first, and list drags close the keyboard past twice the touch slop.
 */
package com.evrerel.ercs.search.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.search.SearchTypeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.search.adapter.SearchTypeAdapter;
import com.evrerel.ercs.search.bean.SearchChildInfo;
import com.evrerel.ercs.search.manager.SearchMgr;

import java.util.ArrayList;
import java.util.List;

public class SearchTypeActivity extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Intent extra keys written by showActivity and read in onCreate.
     */
    public static final String INTENT_SEARCH_TYPE = "search_type";
    public static final String INTENT_SEARCH_MSG = "search_msg";
    private RecyclerView mSearchRv;
    private SearchTypeAdapter mSearchAdapter;
    private EditText mSearchEt;
    private ImageView mEmptyLayout;
    private ImageButton mClearBtn;


    private SearchChildInfo headChildInfo;
    private List<SearchChildInfo> list = new ArrayList<>();

    public static void showActivity(Context context, int type, String searchMsg) {
        Intent intent = new Intent(context, SearchTypeActivity.class);
        intent.putExtra(INTENT_SEARCH_TYPE, type);
        intent.putExtra(INTENT_SEARCH_MSG, searchMsg);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Without the type extra the default -1 applies, and the activity finishes before
        // setContentView, so none of its views are created.
        final int searchType = getIntent().getIntExtra(INTENT_SEARCH_TYPE, -1);
        if(searchType == -1){
            finishActivity();
            return;
        }
        setContentView(R.layout.activity_search_main);
        findViewById(R.id.main_layout).setBackgroundResource(R.color.bgcor1);
        // For example, a scaled slop of 8 px gives a 16 px drag threshold for closing the
        // keyboard.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop()* 2;
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mEmptyLayout = (ImageView) findViewById(R.id.fl_search_empty);

        View searchview = View.inflate(this, R.layout.toolbar_search_view, null);

        mSearchEt = (EditText) searchview.findViewById(R.id.search_et);
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field holds text.
                if(s.length() >0){
                    mClearBtn.setVisibility(View.VISIBLE);
                }else {
                    mClearBtn.setVisibility(View.GONE);
                }
                wantToSearch(s.toString());
            }
        });

        // Assigned after the watcher is registered; no edit can happen in between, so the watcher
        // never sees it unset.
        mClearBtn = (ImageButton)searchview.findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        getToolbar().addView(searchview);

        mSearchRv = (RecyclerView) findViewById(R.id.search_rv);
        // Lets onTouch track list drags so scrolling the results closes the keyboard.
        mSearchRv.setOnTouchListener(this);
        mSearchRv.setHasFixedSize(true);
        mSearchRv.setItemAnimator(new DefaultItemAnimator());
        mSearchRv.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives the type as well as the shared list, which is only ever cleared and
        // refilled in place.
        mSearchAdapter = new SearchTypeAdapter(list, this, searchType);
        mSearchRv.setAdapter(mSearchAdapter);


        headChildInfo = new SearchChildInfo();
        // The type is kept as a string here and parsed back in wantToSearch, e.g. type 2 becomes
        // "2" and then 2 again.
        headChildInfo.resultId = String.valueOf(searchType);
        // 4 mail, 1 chat records, 2 tasks, 3 task comments, 5 groups. Any other value, 0 included, falls
        // through to contacts.
        if (searchType == SearchMgr.SEARCH_MAIL) {
            headChildInfo.resultTitle = "邮件";
            mSearchEt.setHint("搜索邮件");
        } else if (searchType == SearchMgr.SEARCH_MESSAGE) {
            headChildInfo.resultTitle = "聊天记录";
            mSearchEt.setHint("搜索聊天记录");
        } else if (searchType == SearchMgr.SEARCH_TASK) {
            headChildInfo.resultTitle = "事儿";
            mSearchEt.setHint("搜索事儿");
        } else if (searchType == SearchMgr.SEARCH_DYNAMIC) {
            headChildInfo.resultTitle = "事儿评论";
            mSearchEt.setHint("搜索事儿评论");
        } else if (searchType == SearchMgr.SEARCH_GROUP) {
            headChildInfo.resultTitle = "群聊";
            mSearchEt.setHint("搜索群聊");
        } else {
            headChildInfo.resultTitle = "联系人";
            mSearchEt.setHint("搜索联系人");
        }
        // Posting defers this until after onCreate finishes. Setting the text fires
        // afterTextChanged, which shows the clear button and starts the first search. The
        // selection puts the cursor at the end, e.g. index 3 for a three-character query.
        mSearchEt.post(new Runnable() {
            @Override
            public void run() {
                String msg = getIntent().getStringExtra(INTENT_SEARCH_MSG);
                mSearchEt.setText(msg);
                mSearchEt.setSelection(msg.length());
            }
        });
    }

    private void wantToSearch(String searchContent) {
        if(TextUtils.isEmpty(searchContent)){
            list.clear();
            mSearchAdapter.notifyDataSetChanged();
        }else {
            // Uses the stored type on every query, so this screen only ever searches that one
            // category.
            SearchMgr.getInstance().searchByType(searchContent, Integer.parseInt(headChildInfo.resultId));
        }

    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof SearchTypeEvent) {
            SearchTypeEvent searchTypeEvent = (SearchTypeEvent)event;
            // Results that arrive after the field was cleared are dropped.
            if (TextUtils.isEmpty(mSearchEt.getText())) {
                return;
            }
            list.clear();
            // The header always comes first, so with zero matches the list still holds one entry
            // while the empty-result image is visible.
            list.add(headChildInfo);
            list.addAll(searchTypeEvent.getSearchList());
            // The event's list is checked rather than the local one, because the local list always
            // holds at least the header.
            if(searchTypeEvent.getSearchList().size() == 0){
                mEmptyLayout.setVisibility(View.VISIBLE);
            }else {
                mEmptyLayout.setVisibility(View.GONE);
            }
            // The text is read from the field at delivery time.
            mSearchAdapter.setCurrentSearchStr(mSearchEt.getText().toString());
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == com.evrerel.ercs.R.id.clear_btn){
            // Empty text fires the watcher, which hides this button and clears the list.
            mSearchEt.setText("");
        }
    }


    /**
     * Raw Y where the drag is measured from; 0 means no start point is recorded.
     */
    float downY = 0;
    private int mTouchSlop = 0;

    // Hides the keyboard once the result list is dragged further than the touch slop
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.search_rv){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                downY = event.getRawY();
            }else if(event.getAction() == MotionEvent.ACTION_UP){

            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // Anchors the measurement at this move when no start was recorded, such as after a
                // reset.
                if(downY == 0){
                    downY = event.getRawY();
                }
                // Example: anchor 300, current 320, threshold 16: 20 > 16, so the anchor resets
                // and the keyboard closes; further closes need another drag past 16 px.
                if(Math.abs(downY - event.getRawY()) > mTouchSlop){
                    downY = 0;
                    KeyBoardUtil.closeKeybord(mSearchEt,this);

                }
            }

        }
        // Returning false keeps the list scrolling normally.
        return false;
    }
}
