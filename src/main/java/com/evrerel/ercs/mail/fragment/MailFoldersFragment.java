package com.evrerel.ercs.mail.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.mail.adapter.FolderInfoHolder;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.mailstore.LocalFolder;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.preferences.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folders of the default mail account with their unread counts. Choosing one hands it to
 * the mail list: directly when hosted by MailListActivity, otherwise as the activity result
 * (extras "foldername" and "folderid").
 */
public class MailFoldersFragment extends Fragment {
    private static final String ARG_FOLDER_NAME = "foldername";
    private static final String ARG_FOLDER_ID = "folderid";
    public static final String EXTRA_FOLDER_NAME = "foldername";
    public static final String EXTRA_FOLDER_ID = "folderid";

    private String mCurrentFolderName;
    private MailAccount mAccount;
    private final List<FolderInfoHolder> mFolders = new ArrayList<FolderInfoHolder>();
    private FolderAdapter mAdapter;

    public static MailFoldersFragment newInstance(String currentFolderName, int currentFolderId) {
        MailFoldersFragment fragment = new MailFoldersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_NAME, currentFolderName);
        args.putInt(ARG_FOLDER_ID, currentFolderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentFolderName = getArguments().getString(ARG_FOLDER_NAME);
        }
        mAccount = Preferences.getIntance(getActivity()).getDefaultAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFolder(mFolders.get(position));
            }
        });
        loadFolders();
        refreshFromServer();
        return listView;
    }

    private void openFolder(FolderInfoHolder folder) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof MailListActivity) {
            ((MailListActivity) activity).selectItem(folder.name, folder.id);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_FOLDER_NAME, folder.name);
            data.putExtra(EXTRA_FOLDER_ID, folder.id);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    private void loadFolders() {
        mFolders.clear();
        if (mAccount != null) {
            try {
                LocalStore store = mAccount.getLocalStore();
                for (LocalFolder folder : store.getFolders()) {
                    mFolders.add(new FolderInfoHolder(getActivity(), mAccount, folder.getName(),
                            (int) folder.getId(), folder.getUnreadCount()));
                }
            } catch (Exception e) {
                MyLogger.getLogger().e("MailFoldersFragment: cannot read folders", e);
            }
        }
        Collections.sort(mFolders, new Comparator<FolderInfoHolder>() {
            @Override
            public int compare(FolderInfoHolder a, FolderInfoHolder b) {
                int ra = rank(a.name);
                int rb = rank(b.name);
                return ra != rb ? ra - rb : a.displayName.compareToIgnoreCase(b.displayName);
            }
        });
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Inbox first, then Drafts, Sent, Trash, Spam, then the other folders. */
    private int rank(String name) {
        if (name.equals(mAccount.getInboxFolderName())) {
            return 0;
        }
        if (name.equals(mAccount.getDraftsFolderName())) {
            return 1;
        }
        if (name.equals(mAccount.getSentFolderName())) {
            return 2;
        }
        if (name.equals(mAccount.getTrashFolderName())) {
            return 3;
        }
        if (name.equals(mAccount.getSpamFolderName())) {
            return 4;
        }
        return 5;
    }

    /** Reads the folder list from the server in the background and shows it when done. */
    private void refreshFromServer() {
        if (mAccount == null) {
            return;
        }
        final MailAccount account = mAccount;
        MessagingController.getInstance(getActivity()).runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagingController.getInstance(account.getLocalStore().getContext())
                            .listFoldersSynchronous(account, true, null);
                } catch (Exception e) {
                    MyLogger.getLogger().w("MailFoldersFragment: folder list not refreshed", e);
                    return;
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                loadFolders();
                            }
                        }
                    });
                }
            }
        });
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public FolderInfoHolder getItem(int position) {
            return mFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mFolders.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView name;
            TextView count;
            if (convertView == null) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                        getResources().getDisplayMetrics());
                row.setPadding(padding, padding, padding, padding);
                name = new TextView(getActivity());
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                count = new TextView(getActivity());
                count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setTag(new TextView[]{name, count});
            } else {
                row = (LinearLayout) convertView;
                TextView[] views = (TextView[]) row.getTag();
                name = views[0];
                count = views[1];
            }
            FolderInfoHolder folder = getItem(position);
            name.setText(folder.displayName);
            count.setText(folder.unreadCount > 0 ? String.valueOf(folder.unreadCount) : "");
            boolean current = folder.name.equals(mCurrentFolderName);
            row.setBackgroundColor(current ? Color.argb(25, 42, 42, 42) : Color.TRANSPARENT);
            return row;
        }
    }
}
