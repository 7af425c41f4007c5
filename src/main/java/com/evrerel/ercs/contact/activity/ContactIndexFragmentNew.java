/*
 * Shows the contacts home list: a company entry, a group-chat entry and then all stored contacts,
 * with a letter side bar for jumping through the list. onCreateView inflates the layout, connects
 * the side bar and then calls init and loadContact. loadContact refills the list object given to
 * the adapter and rebuilds its letter index. EventBus events for contact data, corporation changes
 * and account updates trigger a reload, and item taps open a screen based on the entry's uid.
 */
package com.evrerel.ercs.contact.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.contact.adapter.ContactIndexListAdapterNew;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.GroupListActivity;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录首页fragment
 */
public class ContactIndexFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG = "ContactIndexFragment";
    private RecyclerView mListView;
    private ProgressBar mloading_pb;
    private SideBar mSideBar;
    private TextView mDialogText;

    private ContactIndexListAdapterNew mContactIndexListAdapter = null;
    /**
     * The same list object is passed to the adapter in init; loadContact clears and refills it in
     * place.
     */
    private List<Contact> contactList = new ArrayList<>();

    /**
     * Marker uids that mark the two synthetic entries, so item clicks can tell them apart from
     * real contacts.
     */
    private String TYPE_COMPANY = "TYPE_COMPANY";
    private String TYPE_GROUP_CHAT = "TYPE_GROUP_CHAT";

    public static ContactIndexFragmentNew newInstance() {
        ContactIndexFragmentNew fragment = new ContactIndexFragmentNew();
        return fragment;
    }

    /**
     * Must run after the views are found in onCreateView and before loadContact, which uses the
     * adapter created here.
     */
    public void init() {


        mListView.setHasFixedSize(true);

        //使用默认动画器
        mListView.setItemAnimator(new DefaultItemAnimator());

        //使用线性布局管理器
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mContactIndexListAdapter = new ContactIndexListAdapterNew(contactList, getActivity());

        //adapter 的 item 点击事件
        mListView.setAdapter(mContactIndexListAdapter);
        mContactIndexListAdapter.setOnItemClickListener(new ContactIndexListAdapterNew.OnItemClickListener() {
            @Override
            public void onItemClick(Contact contact) {
                // A null contact shows a no-data toast instead of opening a screen.
                if (contact != null) {

                    // The uid is compared against the marker strings, so a real contact's uid must
                    // not equal either of them.
                    if (contact.getUid().equals(TYPE_COMPANY)) {
                        MobclickAgent.onEvent(getActivity(), "ContactOrganizationChart");
                        ContactsWithOrganizationListActivity.showActivity(getActivity());
                    } else if (contact.getUid().equals(TYPE_GROUP_CHAT)) {
                        GroupListActivity.startGroupListActivity(getActivity());
                    } else {
                        ContactDetailActivity.showDetailActivity(getActivity(), contact);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLogger.getLogger(TAG).i("onCreate");
        // Registered here and unregistered in onDestroy, so events can arrive while there is no
        // view; loadContact needs the adapter set up by init.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLogger.getLogger(TAG).i("onCreateView");
        View view = inflater.inflate(R.layout.fragment_tab_contact_new, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.contact_index_List);
        mSideBar = (SideBar) view.findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) view.findViewById(R.id.listview_dialog_text);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);
        init();
        loadContact();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ContactFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactFragment");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MyLogger.getLogger(TAG).i("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        MyLogger.getLogger(TAG).i("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MyLogger.getLogger(TAG).i("onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Each of the three handled event types triggers a full reload; other IEventType events are
     * ignored.
     */
    public void onEventMainThread(IEventType eventType) {

        if (eventType instanceof ContactDaoEvent) {
            loadContact();
        } else if (eventType instanceof ChangeCropEvent) {
            loadContact();
        } else if (eventType instanceof AccountUpdateEvent) {
            loadContact();
        }

    }

    public void loadContact() {
        // The list is cleared first so repeated reloads do not stack duplicate entries.
        contactList.clear();

        // The company entry is added only when more than one organization record exists, for
        // example a count of 2 but not 1.
        if (OrgDaoHelper.getInstance().getTotalCount() > 1) {
            Contact company = new Contact();
            company.setName(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
            company.setPinyin(PinYinUtility.converterToPinYin(company.getName()));
            company.setUid(TYPE_COMPANY);
            contactList.add(company);
        }

        // The group-chat entry is always added, after the optional company entry.
        Contact group = new Contact();
        group.setName(getActivity().getString(R.string.group));
        group.setUid(TYPE_GROUP_CHAT);
        group.setPinyin(PinYinUtility.converterToPinYin(group.getName()));
        contactList.add(group);


        List<Contact> dbList = ContactDaoHelper.getInstance().getAllData();
        // A null result from the DAO leaves only the synthetic entries.
        if (dbList != null) {
            contactList.addAll(dbList);
        }


        mContactIndexListAdapter.notifyDataSetChanged();
        // The letter-to-position map is rebuilt after the refill so side-bar jumps match the new
        // order.
        mContactIndexListAdapter.initLetterToPosition();
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            // "↑" jumps to the top, "☆" does nothing, and any other label jumps to the adapter
            // position of its first character.
            if (s.equals("↑")) {
                mListView.scrollToPosition(0);
            } else if (!s.equals("☆")) {
                int position = mContactIndexListAdapter.getLetterToPosition(s.charAt(0));
                // -1 means no entry starts with that letter, so the list stays where it is.
                if (position != -1) {
                    mListView.scrollToPosition(position);
                }
            }
        }

        @Override
        public void onThouchFinish() {
            // Hides the letter popup when the touch ends, but only if a popup view exists and is
            // visible.
            if (mSideBar.getTextView() != null && mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                mSideBar.getTextView().setVisibility(View.INVISIBLE);
            }
        }
    };

}
