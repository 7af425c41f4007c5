/*
 * Runs the all-category search screen. Its toolbar text field sends each non-empty query to
 * SearchMgr.searchAll, and an empty query clears the shared result list at once. Results arrive as
 * SearchMainEvent in onEventMainThread, which replaces the list contents. It then gives the
 * adapter the field's current text before asking it to redraw. A touch listener on the result list
 * tracks vertical drag distance and closes the soft keyboard once a drag passes twice the platform
 * touch slop.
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
import com.evrerel.ercs.app.event.search.SearchMainEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.search.adapter.SearchAdapter;
import com.evrerel.ercs.search.bean.SearchInfo;
import com.evrerel.ercs.search.manager.SearchMgr;

import java.util.ArrayList;
import java.util.List;

public class SearchMainActivity extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener {

    private RecyclerView mSearchRv;
    private SearchAdapter mSearchAdapter;
    private EditText mSearchEt;
    private ImageView mEmptyLayout;
    private ImageButton mClearBtn;

    private List<SearchInfo> list = new ArrayList<>();

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, SearchMainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_search_main);

        mEmptyLayout = (ImageView) findViewById(R.id.fl_search_empty);
        // The slop is doubled so a short scroll does not dismiss the keyboard; with a scaled slop
        // of 8 px a drag must move more than 16 px. The value is set here, before any touch can
        // reach onTouch.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop()* 2;


        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        View searchview = View.inflate(this, R.layout.toolbar_search_view, null);

        mSearchEt = (EditText) searchview.findViewById(R.id.search_et);
        mSearchEt.setHint(getResources().getString(R.string.search_hint));
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() >0){
                    mClearBtn.setVisibility(View.VISIBLE);
                }else {
                    mClearBtn.setVisibility(View.GONE);
                }
                // Runs after the clear button is shown or hidden, so the button reflects the text
                // that is being searched.
                wantToSearch(s.toString());
            }
        });

        mClearBtn = (ImageButton)searchview.findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        getToolbar().addView(searchview);

        mSearchRv = (RecyclerView) findViewById(R.id.search_rv);
        mSearchRv.setHasFixedSize(true);
        mSearchRv.setItemAnimator(new DefaultItemAnimator());
        mSearchRv.setLayoutManager(new LinearLayoutManager(this));
        // Needed for onTouch to see the list's gestures and close the keyboard while scrolling.
        mSearchRv.setOnTouchListener(this);

        mSearchAdapter = new SearchAdapter(list, this);
        mSearchRv.setAdapter(mSearchAdapter);
    }

    private void wantToSearch(String searchContent) {
        if(TextUtils.isEmpty(searchContent)){
            list.clear();
            mSearchAdapter.notifyDataSetChanged();
        }else {
            // No type is passed, unlike the single-type screens.
            SearchMgr.getInstance().searchAll(searchContent);
        }

    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof SearchMainEvent) {
            SearchMainEvent searchMainEvent = (SearchMainEvent)event;
            // A result arriving after the field was emptied is dropped, so a cleared screen does
            // not fill again.
            if (TextUtils.isEmpty(mSearchEt.getText())) {
                return;
            }
            list.clear();
            list.addAll(searchMainEvent.getSearchList());
            // Testing the event's list matches testing the local list here, because the local list
            // was just cleared and refilled from it.
            if(searchMainEvent.getSearchList().size() == 0){
                mEmptyLayout.setVisibility(View.VISIBLE);
            }else {
                mEmptyLayout.setVisibility(View.GONE);
            }
            // The string is read from the field when the result is delivered, not taken from the
            // query that produced the result.
            mSearchAdapter.setCurrentSearchStr(mSearchEt.getText().toString());
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == com.evrerel.ercs.R.id.clear_btn){
            mSearchEt.setText("");
        }
    }


    /**
     * Raw screen Y where the current drag is measured from; 0 serves as "no start point yet".
     */
    float downY = 0;
    private int mTouchSlop = 0;

    // Hides the keyboard once the result list is dragged further than the touch slop
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener is only registered on the result list.
        if(v.getId() == R.id.search_rv){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                downY = event.getRawY();
            }else if(event.getAction() == MotionEvent.ACTION_UP){

            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // Covers a move with no recorded start, such as one after a reset, by anchoring
                // the measurement at this move.
                if(downY == 0){
                    downY = event.getRawY();
                }
                // Example: start at 500, move to 480, threshold 16: |500-480| = 20 > 16, so the
                // anchor resets and the keyboard closes. Later moves re-anchor, and the next close
                // needs another drag of more than 16 px.
                if(Math.abs(downY - event.getRawY()) > mTouchSlop){
                    downY = 0;
                    KeyBoardUtil.closeKeybord(mSearchEt,this);

                }
            }

        }
        // Returning false lets the RecyclerView still receive the events and scroll.
        return false;
    }
}
