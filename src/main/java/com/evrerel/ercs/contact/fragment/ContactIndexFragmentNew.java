/*
 * Shows the local contact list, sorted by pinyin, behind one or two built-in head rows, with a
 * side letter bar that jumps through the list. `onCreateView` finds the views, calls `init` to set
 * up the adapter, then `loadContact` to fill `contactList`. `init` must run first, because
 * `loadContact` notifies the adapter it creates. The fragment is subscribed to `EventBus` from
 * `onCreate` to `onDestroy`. Each of the three handled event types reloads the whole list from the
 * database. For administrators, a long press can remove a member on the server; success deletes
 * the local row and posts `ContactDaoEvent`, which loads the list again.
 */
package com.evrerel.ercs.contact.fragment;

import android.app.Dialog;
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
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.ContactsWithOrganizationListActivity;
import com.evrerel.ercs.contact.adapter.ContactIndexListAdapterNew;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.activity.GroupListActivity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;

/**
 * 创建通讯录首页
 *
 *
 */
public class ContactIndexFragmentNew extends Fragment{

    private static final String TAG = "ContactIndexFragment";

    private RecyclerView mListView;

    private ProgressBar mloading_pb;

    /**
     * 索引集合
     */
    private SideBar mSideBar;
    private TextView mDialogText;

    private ContactIndexListAdapterNew mContactIndexListAdapter = null;

    /**
     * The adapter gets this same list instance in `init`, so `loadContact` clears and refills it
     * rather than replacing it, and the adapter sees every reload.
     */
    private List<Contact> contactList = new ArrayList<>();
    private Dialog waitingDialog;

    /**
     * Special uid values that mark the two rows `loadContact` builds itself rather than reading
     * from the database; both click handlers compare a row's uid against them.
     */
    private String TYPE_COMPANY = "TYPE_COMPANY";
    private String TYPE_GROUP_CHAT = "TYPE_GROUP_CHAT";

    public static ContactIndexFragmentNew newInstance() {
        return new ContactIndexFragmentNew();
    }

    public void init() {
        mListView.setHasFixedSize(true);
        mListView.setItemAnimator(new DefaultItemAnimator());
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mContactIndexListAdapter = new ContactIndexListAdapterNew(contactList, getActivity());
        mListView.setAdapter(mContactIndexListAdapter);

        // A tap routes by uid: the company row opens the organization list, the group row opens
        // the group list, and any other row opens that contact's detail page.
        mContactIndexListAdapter.setOnItemClickListener(new ContactIndexListAdapterNew.OnItemClickListener() {
            @Override
            public void onItemClick(Contact contact) {
                if (contact != null) {
                    if (contact.getUid().equals(TYPE_COMPANY)) {
                        MobclickAgent.onEvent(getActivity(), "ContactOrganizationChart");
                        ContactsWithOrganizationListActivity.showActivity(getActivity());
                    } else if (contact.getUid().equals(TYPE_GROUP_CHAT)) {
                        GroupListActivity.startGroupListActivity(ContactIndexFragmentNew.this.getActivity());
                    }else {
                        ContactDetailActivity.showDetailActivity(ContactIndexFragmentNew.this.getActivity(), contact);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Admin status is checked once per `init`, so the long-press listener is set only if the
        // user was an administrator when the view was built.
        if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
            mContactIndexListAdapter.setOnItemLongClickListener(new ContactIndexListAdapterNew.OnItemLongClickListener() {
                @Override
                public void onItemClick(final Contact contact) {
                    // A long press does nothing on the two built-in rows or on the logged-in
                    // user's own entry, so an administrator cannot remove themselves.
                    if (!contact.getUid().equals(TYPE_COMPANY) && !contact.getUid().equals(TYPE_GROUP_CHAT) &&
                            !contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                        Dialog dialog = DialogFactory.getConfirmDialog(getActivity(),
                                "移除成员后，该成员将无法登陆团队"
                                        + "\"" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name()
                                        + "\"，是否确定移除？", "取消", "移除", null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteMember(contact);
                                    }
                                });
                        dialog.show();
                    }

                }
            });
        }

    }

    private void deleteMember(final Contact contact) {
        // The dialog is kept in a field so whichever HTTP callback runs can dismiss it through
        // `dismissDialog`.
        waitingDialog = DialogFactory.getLoadingDialog(getActivity(),
                "正在删除...");
        waitingDialog.show();
        RequestParams params = new RequestParams();
        HttpEqClient.delete(HttpEqClient.Account.getDeleteUserUrl(contact.getUid()), params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   String responseString, Throwable throwable) {
                dismissDialog();
                Toast.makeText(getActivity(), "移除成员失败，请检查网络设置", Toast
                        .LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                dismissDialog();
                //更新数据库
                try {
                    // A failed local delete is only printed, so the event below is still posted
                    // and the corporation info is still refreshed after the server has removed the
                    // member.
                    ContactDaoHelper.getInstance().delete(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Triggers `onEventMainThread` here, so the list reloads without the removed
                // member, and any other subscriber to this event refreshes too.
                EventBus.getDefault().post(new ContactDaoEvent());

                // Refreshes the data of the corporation the user is logged into after its
                // membership has changed.
                LoginManager.getInstance().getCorporationInfo(
                        AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            }
        });
    }

    private void dismissDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            waitingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.getLogger(TAG).i("onCreate");
        // Registered here rather than when the view is created, so events can arrive during the
        // whole lifetime of the fragment.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getLogger(TAG).i("onCreateView");
        View view = inflater.inflate(R.layout.fragment_tab_contact_new, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.contact_index_List);

        mSideBar = (SideBar) view.findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) view.findViewById(R.id.listview_dialog_text);
        // The side bar shows the letter being touched in this text view; `onThouchFinish` below
        // hides it again.
        mSideBar.setTextView(mDialogText);

        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);

        // `init` must come before `loadContact`, which calls `notifyDataSetChanged` and
        // `initLetterToPosition` on the adapter that `init` creates.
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

    /**
     * 事件方法
     *
     * @param eventType
     */
    public void onEventMainThread(IEventType eventType) {
        // Database changes, a corporation switch and an account update are handled the same way,
        // by a full reload.
        if (eventType instanceof ContactDaoEvent) {
            loadContact();
        } else if (eventType instanceof ChangeCropEvent) {
            loadContact();
        } else if (eventType instanceof AccountUpdateEvent) {
            loadContact();
        }
    }

    public void loadContact() {
        // A null result leaves the list as it was; an empty list still produces the head rows.
        List<Contact> dbList = ContactDaoHelper.getInstance().getAllData();
        if (dbList != null) {
            //所有数据先进行排序
            Collections.sort(dbList, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    return PinYinUtility.compare(lhs.getPinyin(), rhs.getPinyin());
                }
            });


            //向头部添加群组一项
            Contact groupContact = new Contact();
            groupContact.setName(getActivity().getString(R.string.group));
            groupContact.setUid(TYPE_GROUP_CHAT);
            groupContact.setPinyin(PinYinUtility.converterToPinYin(groupContact.getName()));
            // The group row is inserted at position 0 after sorting, so it always heads the
            // contacts.
            dbList.add(0, groupContact);

            // The company row is added only when the database holds more than one organization. It
            // is inserted at 0 ahead of the group row: with three contacts and two organizations
            // the list becomes company, group and the three contacts, five rows in all.
            if (OrgDaoHelper.getInstance().getTotalCount() > 1) {
                //向头部添加企业一项
                Contact contact = new Contact();
                contact.setName(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
                contact.setPinyin(PinYinUtility.converterToPinYin(contact.getName()));
                contact.setUid(TYPE_COMPANY);
                dbList.add(0, contact);
            }

            contactList.clear();
            contactList.addAll(dbList);
            mContactIndexListAdapter.notifyDataSetChanged();
            // The letter index is rebuilt after the data swap, so its positions count the head
            // rows at the top of the list.
            mContactIndexListAdapter.initLetterToPosition();
        }
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // "↑" jumps to the top of the list and "☆" is ignored. Any other entry is looked up by
            // its first character, and -1 means no row is filed under that letter, so the list
            // stays where it is.
            if (s.equals("↑")) {
                mListView.scrollToPosition(0);
            } else if (s.equals("☆")) {
            } else {
                int position = mContactIndexListAdapter.getLetterToPosition(s.charAt(0));
                if (position != -1) {
                    mListView.scrollToPosition(position);
                }
            }
        }

        @Override
        public void onThouchFinish() {
            // Hides the letter overlay once the finger leaves the side bar.
            if (mSideBar.getTextView() != null && mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                mSideBar.getTextView().setVisibility(View.INVISIBLE);
            }
        }
    };
}
