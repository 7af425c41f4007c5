package com.evrerel.ercs.discover.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.discover.DiscoverUnReadRefreshEvent;
import com.evrerel.ercs.app.event.main.AuthoGrantEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.discover.adapter.DisPlugAdapter;
import com.evrerel.ercs.discover.bean.DisPlug;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static com.evrerel.ercs.discover.manager.DiscoversMgr.APP_EMPTY;

/**
 * The Discover tab of the main screen: a grid of its entries (work moments across the top, then
 * cloud disk, attendance and the corporation's plug-ins, each with its unread count). A tap opens
 * the entry through DiscoversMgr; pulling down asks for the unread counts again. The grid is
 * rebuilt when the corporation (and with it its plug-ins) changes.
 */
public class DiscoverFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /** Cells per row of the grid. */
    private static final int COLUMNS = 4;

    private final List<DisPlug> plugList = new ArrayList<>();
    private DisPlugAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeLayout = new SwipeRefreshLayout(getActivity());
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(this);

        recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundColor(getResources().getColor(R.color.bgcor1));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMNS);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first entry is the large card across the whole row.
                return position == 0 ? COLUMNS : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DisPlugAdapter(plugList, getActivity());
        recyclerView.setAdapter(adapter);
        swipeLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        reloadPlugs();
        return swipeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DiscoverFragment");
        if (!isHidden()) {
            reloadPlugs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DiscoverFragment");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadPlugs();
        }
    }

    @Override
    public void onRefresh() {
        DiscoversMgr.getInstance().getDiscoverUnreadCount(false);
    }

    /**
     * Takes the entries from DiscoversMgr and pads the rows after the large first card with blank
     * cells, so the last row of the grid is full.
     */
    private void reloadPlugs() {
        if (adapter == null) {
            return;
        }
        List<DisPlug> plugs = DiscoversMgr.getInstance().getDisPlugs();
        int cells = plugs.size() - 1;
        while (cells > 0 && cells % COLUMNS != 0) {
            DisPlug empty = new DisPlug();
            empty.appId = APP_EMPTY;
            plugs.add(empty);
            cells++;
        }
        plugList.clear();
        plugList.addAll(plugs);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(IEventType event) {
        if (event instanceof DiscoverUnReadRefreshEvent) {
            if (swipeLayout != null && swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            reloadPlugs();
        } else if (event instanceof AuthoGrantEvent || event instanceof ChangeCropEvent) {
            // The corporation info (with its plug-ins) was loaded again, or another one was entered.
            reloadPlugs();
        }
    }
}
