/*
 * Splits a conference member list into pages of eight for a ViewPager, giving each page a
 * ViewPageFragment built on cloned members. Per-page lists live in a static map keyed by page
 * index and shared by every instance of the adapter; getItem and setData both empty and refill
 * those lists in place rather than replacing them, so a fragment already holding a page's list
 * sees its contents change. setData takes the new size and refills each page before calling
 * notifyDataSetChanged.
 */
package com.evrerel.ercs.talk.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.AdapterView;

import com.evrerel.ercs.talk.data.ConferenceMember;
import com.mobile.voip.sdk.api.utils.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentViewPageAdapter extends FragmentPagerAdapter {
    private static final MyLogger sLogger = MyLogger.getLogger("FragmentViewPageAdapter");
    private int mCount;
    private String createPhone;

    private List<ConferenceMember> conferMemberList;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Page size; must match ViewPageFragment's FIXEDNUM, which maps grid clicks back to an index
     * in the whole list.
     */
    private int FIXEDNUM = 8;
    private static HashMap<Integer, List<ConferenceMember>> map = new HashMap<Integer, List<ConferenceMember>>();

    public FragmentViewPageAdapter(FragmentManager fm, String createrPhone, List<ConferenceMember> conferMemberList) {
        super(fm);
        this.conferMemberList = conferMemberList;
        this.createPhone = createrPhone;
        mCount = conferMemberList.size();
    }

    public void setData(List<ConferenceMember> conferMemberList) {
        mCount = conferMemberList.size();

        for (int position = 0; position < getCount(); position++) {
            List<ConferenceMember> mTemp = null;
            List<ConferenceMember> mLocal = null;
            // The last page ends at mCount instead of a full eight; with 17 members, page 2 is
            // subList(16, 17).
            if (mCount < (position + 1) * FIXEDNUM) {
                mTemp = conferMemberList.subList(position * FIXEDNUM, mCount);
            } else {
                mTemp = conferMemberList.subList(position * FIXEDNUM, (position + 1) * FIXEDNUM);
            }
            mLocal = map.get(position);
            if (mLocal == null) {
                sLogger.w(" new ArrayLis");
                mLocal = new ArrayList<ConferenceMember>();
            } else {
                mLocal.clear();
            }

            for (ConferenceMember member : mTemp) {
                try {

                    // A member whose clone throws is logged and left out, so that page can hold
                    // fewer items.
                    mLocal.add(member.clone());
                    sLogger.w("setData new data:" + member.clone().getUserName() + "," + member.clone().getStatus());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            map.put(position, mLocal);
            sLogger.w("setData:" + mLocal.toString() + "mList:" + mLocal.hashCode());
            notifyDataSetChanged();
        }


    }

    @Override
    public Fragment getItem(int position) {
        List<ConferenceMember> mTemp = null;
        List<ConferenceMember> mLocal = null;
        if (mCount < (position + 1) * FIXEDNUM) {
            mTemp = conferMemberList.subList(position * FIXEDNUM, mCount);
        } else {
            mTemp = conferMemberList.subList(position * FIXEDNUM, (position + 1) * FIXEDNUM);
        }
        mLocal = map.get(position);
        if (mLocal == null) {
            sLogger.w(" new ArrayLis");
            mLocal = new ArrayList<ConferenceMember>();
        } else {
            mLocal.clear();
        }

        for (ConferenceMember member : mTemp) {
            try {
                mLocal.add(member.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        map.put(position, mLocal);
        // The map's lists are always ArrayLists created here, which the cast inside newInstance
        // relies on.
        ViewPageFragment fragment = ViewPageFragment.newInstance(createPhone, mLocal, position);
        fragment.setOnItemClickListener(mOnItemClickListener);
        return fragment;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Pages are the member count divided by eight, rounded up: 17 gives (17 + 7) / 8 = 3, and
        // 0 still gives one empty page.
        return Math.max(1, (mCount + FIXEDNUM - 1) / FIXEDNUM); //每页 FIXEDNUM 个，至少一页
    }
}
