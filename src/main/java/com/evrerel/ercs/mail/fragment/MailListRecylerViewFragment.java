/*
 * Shows one account's mail folder as a pull-to-refresh list. It first shows the messages cached in
 * the local database, then asks the messaging controller to sync that folder from the server.
 * newInstance packs the account uuid, folder name and folder id into arguments, and onCreateView
 * reads them, builds the adapter and views, and posts the first load. When a sync finishes it
 * posts bus events; the handler for those events re-reads the folder from the database and stops
 * the refresh spinner.
 */
package com.evrerel.ercs.mail.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.app.event.mail.MailListFolderStatusChangeEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.mail.adapter.MailListRecyclerViewAdapter;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.preferences.Preferences;
import android.support.v7.widget.DividerItemDecoration;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MailListRecylerViewFragment extends Fragment {
    public final static int MAIL_UNREAD = 0;
    public final static int MAIL_READ = 1;

    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static final String ARG_UUID = "uuid";
    private static final String ARG_FOLDERNAME = "foldername";
    private static final String ARG_FOLDERID = "folderid";

    private String uuid;
    private String folderName;
    private int folderId;
    /**
     * Holds the rows currently shown. Item clicks index into it, so it must be replaced together
     * with the adapter's data or a position would point at the wrong message.
     */
    private List<MailMessages> mailList = new ArrayList<MailMessages>();
    private MailAccount mAccount;

    private MailListRecyclerViewAdapter mAdapter;
    private MailMessageDaoHelper daoHelper;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;


    public MailListRecylerViewFragment() {
    }

    /**
     * Arguments go into a Bundle, not fields, so the framework can restore them when it recreates
     * the fragment through the empty constructor.
     */
    public static MailListRecylerViewFragment newInstance(String uuid, String foldername, int folderId) {
        MailListRecylerViewFragment fragment = new MailListRecylerViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        args.putString(ARG_FOLDERNAME, foldername);
        args.putInt(ARG_FOLDERID, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so bus events reach onEventMainThread for the whole
        // fragment lifetime, not only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_list_recyclerview_fragment, container, false);
        // The order matters: initData creates the adapter that initViews attaches, and findViews
        // must fill the widget fields before initViews and setUpListeners use them.
        initData();
        findViews(view);
        initViews();
        setUpListeners();
        goToLoadData();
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
        MobclickAgent.onPageStart("MailListRecylerViewFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MailListRecylerViewFragment");
    }

    private void initData() {
        // With no arguments, uuid, mAccount, folderName and daoHelper stay null and folderId stays
        // 0.
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_UUID);
            mAccount = Preferences.getIntance(getActivity()).getAccount(uuid);
            folderName = getArguments().getString(ARG_FOLDERNAME);
            folderId = getArguments().getInt(ARG_FOLDERID);
            daoHelper = MailMessageDaoHelper.getInstance();
        }
        mAdapter = new MailListRecyclerViewAdapter(getActivity());
        mAdapter.setOnItemClickListener(new MailListRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // The position indexes mailList, which lines up with the adapter rows because both
                // are set from the same list object.
                MailDetailActivity.showMailDetailActivity(getActivity(), uuid, mailList.get(postion).getUid(), folderName);
            }

            @Override
            public void onItemLongClick(View view, int postion) {

            }
        });
    }

    private void findViews(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipe);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);

    }

    private void initViews() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The value 1 is the vertical orientation constant, so a divider is drawn between the
        // stacked rows.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setUpListeners() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner stays on until onEventMainThread receives a list-change or
                // folder-status event after the sync.
                mSwipeRefreshLayout.setRefreshing(true);
                MessagingController controller = MessagingController.getInstance(getActivity().getApplication());
                controller.synchronizeMailbox(mAccount, folderName, null,
                        null, 15);
            }
        });
    }

    private void goToLoadData() {
        // Posted to the RecyclerView so it runs after the view is attached; setting the refreshing
        // state earlier may not show the spinner.
        mRecyclerView.post(new Runnable() {

            @Override
            public void run() {
                MyLogger.getLogger().d("MailListFragment :: onCreateView, show Swipe");
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                // Cached rows are shown first so the list is not empty while the server sync is
                // running.
                mailList = daoHelper.getData(folderId);
                mAdapter.setmDatas(mailList);
                MessagingController controller = MessagingController.getInstance(getActivity().getApplication());
                controller.synchronizeMailbox(mAccount, folderName, null,
                        null, 15);

            }
        });
    }

    /**
     * EventBus calls this on the main thread for each posted IEventType. Only the two mail-list
     * event types are acted on, and all others are ignored. The rows are re-read from the database
     * for folderId rather than taken from the event, so the list always reflects what the sync
     * stored.
     */
    public void onEventMainThread(
            IEventType iEventType) {
        if (iEventType instanceof MailListChangeEvent || iEventType instanceof MailListFolderStatusChangeEvent) {
            mSwipeRefreshLayout.setRefreshing(false);
            mailList = daoHelper.getData(folderId);
            mAdapter.setmDatas(mailList);
            mAdapter.notifyDataSetChanged();
        }
    }
}
