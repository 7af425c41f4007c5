/*
 * Shows one page of conference members in a grid and reports clicks in terms of the whole list.
 * newInstance puts the members, page index and creator phone into the arguments, onCreate reads
 * them back, onCreateView inflates the grid, and onActivityCreated, which runs after it, attaches
 * a ConferenceMemberAdapter and this fragment as click handler.
 */
package com.evrerel.ercs.talk.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.talk.adapter.ConferenceMemberAdapter;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.mobile.voip.sdk.api.utils.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class ViewPageFragment extends Fragment implements AdapterView.OnItemClickListener {
 private static final MyLogger sLogger= MyLogger.getLogger("ViewPageFragment");

    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String KEY_LIST = "list";
    private static final String KEY_PAGE_INDEX = "pageIndex";
    private static final String KEY_CREATE_PHONE = "createPhone";
    private String createPhone;
    private View mViewContent;
    private List<ConferenceMember> mList=new ArrayList<ConferenceMember>();
    /**
     * Must equal the adapter's page size, or the index passed to the outer listener points at the
     * wrong member.
     */
    private int FIXEDNUM=8;

    private int pageIndex;

    public static  ViewPageFragment newInstance(String createPhone, List<ConferenceMember> mList, int pageIndex){

        sLogger.e("newInstance ,createPhone:"+createPhone);
        ViewPageFragment  fragment = new ViewPageFragment();
        // Passed as arguments so they come back when the system recreates the fragment; onCreate
        // reads them. The adapter's list itself is put in, so it stays shared with the adapter's map.
        Bundle args = new Bundle();
        // The cast holds for lists coming from FragmentViewPageAdapter, which always builds
        // ArrayLists.
        args.putParcelableArrayList(KEY_LIST, (ArrayList<ConferenceMember>) mList);
        args.putInt(KEY_PAGE_INDEX, pageIndex);
        args.putString(KEY_CREATE_PHONE, createPhone);
        fragment.setArguments(args);
        return  fragment ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, mList stays the empty list it was initialized with and
            // createPhone stays null.
            mList = getArguments().getParcelableArrayList(KEY_LIST);
            pageIndex = getArguments().getInt(KEY_PAGE_INDEX);
            createPhone = getArguments().getString(KEY_CREATE_PHONE);
        }
    }

    public  void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        mOnItemClickListener=listener;
    }
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private GridView mGridView;
    private ConferenceMemberAdapter sim_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sLogger.w("onCreateView,+mList:"+mList.hashCode());
        mViewContent = inflater.inflate(R.layout.fragment_member_grid, container, false);
        mGridView=(GridView)mViewContent.findViewById(R.id.gridView);
        return mViewContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already set mGridView; the grid adapter is given the same
        // list object as mList.
        sim_adapter = new ConferenceMemberAdapter(getActivity(), createPhone, mList);
        mGridView.setAdapter(sim_adapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // Clicks do nothing until a listener is set; the position is shifted by page, so item 3 on
       // page 2 is reported as 3 + 8 * 2 = 19, while id passes through unchanged.
       if(mOnItemClickListener!=null){
           mOnItemClickListener.onItemClick(parent,view,position+FIXEDNUM*pageIndex,id);
       }
    }
}
