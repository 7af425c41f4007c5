/*
 * Lists the mass-texting conversations that ConversationDaoHelper returns in a RecyclerView, shows
 * a blank placeholder when there are none, and has a button that opens the contact selector to
 * start a new one. The fragment registers with the default EventBus in onCreate and unregisters in
 * onDestroy. Between those two calls, events arrive on the main thread and either reload the list
 * or only redraw it. The conversation list is shared with the adapter, so a reload changes that
 * list in place and then notifies the adapter.
 */
package com.evrerel.ercs.discover.masstexting.fragement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.message.GroupOperateEvent;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.message.adapter.ConversationAdapter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 综合群发 聊天列表
 */
public class MassTextingConversationFragment extends Fragment implements View.OnClickListener {
    private RecyclerView list_conversation;
    private FrameLayout fl_content_blank;
    /**
     * This same instance is handed to the adapter, so initDatas must clear and refill it rather
     * than assign a new list, or the adapter would keep showing the old data.
     */
    private List<Conversation> conversationList = new ArrayList<Conversation>();
    private ConversationAdapter conversationAdapter;

    private Button newMassTextingBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any view exists, so events can arrive before onCreateView;
        // the event handler checks for a null adapter to cover that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time the page is visible for
        // analytics.
        MobclickAgent.onPageStart("ConversationFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ConversationFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_masstexing_conversation, container, false);
        // Data is loaded before the views are built so the placeholder check in initViews sees the
        // current count.
        initDatas();
        initViews(view);
        return view;
    }

    public void initDatas() {
        List<Conversation> list = ConversationDaoHelper.getInstance().getAllMassTextingOrderData();
        // A null result leaves the previous contents as they were instead of emptying the list.
        if (list != null) {
            conversationList.clear();
            conversationList.addAll(list);
        }
    }

    public void initViews(View view) {
        list_conversation = (RecyclerView) view.findViewById(R.id.list_converstaion);
        list_conversation.setHasFixedSize(true);

        list_conversation.setItemAnimator(new DefaultItemAnimator());
        list_conversation.setLayoutManager(new LinearLayoutManager(getActivity()));
        fl_content_blank = (FrameLayout) view.findViewById(R.id.fl_content_blank);

        newMassTextingBtn = (Button)view.findViewById(R.id.btn_new_mass_texting);
        newMassTextingBtn.setOnClickListener(this);


        conversationAdapter = new ConversationAdapter(getActivity(), conversationList);
        list_conversation.setAdapter(conversationAdapter);

        // An empty list shows the placeholder and any other count hides it; the event handler
        // repeats this rule after a reload.
        if (conversationList.size() == 0) {
            fl_content_blank.setVisibility(View.VISIBLE);
        } else {
            fl_content_blank.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus delivers every posted IEventType here on the main thread; types not matched below
     * are ignored.
     */
    public void onEventMainThread(IEventType iEventType) {
        // The adapter is null until onCreateView has run, so early events are dropped.
        if (conversationAdapter == null) {
            return;
        }
        // Only a conversation change refetches from the database and re-checks the placeholder;
        // the other matched events just redraw the existing rows.
        if (iEventType instanceof ConvChangeEvent) {
            initDatas();
            conversationAdapter.notifyDataSetChanged();
            if (conversationList.size() == 0) {
                fl_content_blank.setVisibility(View.VISIBLE);
            } else {
                fl_content_blank.setVisibility(View.GONE);
            }
        } else if (iEventType instanceof QuitContactSearchEvent) {
            conversationAdapter.notifyDataSetChanged();
        } else if (iEventType instanceof GroupOperateEvent
                && ((GroupOperateEvent) iEventType).getType() == GroupOperateEvent.GROUP_TYPE_CHANGE) {
            // Group operations cause a redraw only when their type is GROUP_TYPE_CHANGE.
            conversationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_new_mass_texting:
                // Opens the contact selector from the host activity; the literal and null
                // arguments are passed as they stand.
                SelectContactActivity.startSelectContactActivityByList(
                        getActivity(), 189, null, null, null, null,false);
                break;
            default:
                break;
        }
    }
}
