/*
 * Runs a mail-only search screen whose text field is inflated into the toolbar. Each edit toggles
 * the clear button and passes the text to wantToSearch. An empty query empties the shared list at
 * once. Any other query goes to SearchMgr with type 4, and results come back later as a
 * SearchMailEvent to onEventMainThread. That handler refills the same list the adapter was built
 * with and then notifies the adapter.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.search.SearchMailEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.search.adapter.SearchMailAdapter;
import com.evrerel.ercs.search.manager.SearchMgr;
import android.support.v7.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SearchMailActivity extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener {

    private RecyclerView mSearchRv;
    private SearchMailAdapter mSearchAdapter;
    private EditText mSearchEt;
    private ImageView mEmptyLayout;
    private ImageButton mClearButton;

    /**
     * Handed to the adapter's constructor, then only ever cleared and refilled in place, never
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private List<MailMessages> list = new ArrayList<>();

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, SearchMailActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_search_main);

        findViewById(R.id.main_layout).setBackgroundResource(R.color.bgcor1);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mEmptyLayout = (ImageView) findViewById(R.id.fl_search_empty);

        View searchView = View.inflate(this, R.layout.toolbar_search_view, null);

        mSearchEt = (EditText) searchView.findViewById(R.id.search_et);
        // The watcher uses mClearButton, which is only assigned further down; this works because
        // no text change can occur between registering the watcher and that assignment.
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.GONE);
                }
                // Every edit starts a search, deletions included, so clearing the field also
                // routes through wantToSearch.
                wantToSearch(s.toString());
            }
        });

        mClearButton = (ImageButton) searchView.findViewById(R.id.clear_btn);
        mClearButton.setOnClickListener(this);
        getToolbar().addView(searchView);

        mSearchRv = (RecyclerView) findViewById(R.id.search_rv);
        mSearchRv.setHasFixedSize(true);
        mSearchRv.setItemAnimator(new DefaultItemAnimator());
        mSearchRv.setLayoutManager(new LinearLayoutManager(this));
        // The 1 matches DividerItemDecoration.VERTICAL, which draws a divider between stacked
        // rows.
        mSearchRv.addItemDecoration(new DividerItemDecoration(this, 1));

        mSearchAdapter = new SearchMailAdapter(list, this);
        mSearchRv.setAdapter(mSearchAdapter);
    }

    /**
     * No SearchMgr call is made for empty text; the list is emptied locally, so nothing is sent
     * for an empty query.
     */
    private void wantToSearch(String searchContent) {
        if (TextUtils.isEmpty(searchContent)) {
            list.clear();
            mSearchAdapter.notifyDataSetChanged();
        } else {
            // 4 is the mail search type
            SearchMgr.getInstance().searchMail(searchContent, 4);
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
        // Other event types that reach this activity are ignored.
        if (event instanceof SearchMailEvent) {
            // A result that arrives after the field was cleared belongs to an abandoned query.
            if (TextUtils.isEmpty(mSearchEt.getText())) {
                return;
            }
            list.clear();
            list.addAll(((SearchMailEvent) event).getSearchList());
            // For example, a query with zero matches leaves the list empty and shows the
            // empty-result image; one or more matches hide it.
            if (list.size() == 0) {
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
            }

            mSearchAdapter.notifyDataSetChanged();
        }
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.evrerel.ercs.R.id.clear_btn) {
            // Setting empty text fires afterTextChanged with length 0, which hides this button and
            // clears the list through wantToSearch.
            mSearchEt.setText("");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the view's normal handling.
        return false;
    }
}
