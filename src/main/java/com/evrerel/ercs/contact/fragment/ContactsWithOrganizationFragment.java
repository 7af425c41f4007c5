/*
 * Browses the organization tree: the list shows what `OrgAdapter.bindData` returns for the current
 * organization, its sub-organizations and member entries, and a row of breadcrumb text views above
 * it holds the path from the root. `orgList` and `textViewList` run in parallel: entry i of each
 * is the same breadcrumb, and each text view's tag is that index. Tapping an organization binds it
 * and appends a breadcrumb. Tapping a breadcrumb cuts both lists back to that entry and binds its
 * organization. Database and account events bind the last breadcrumb's organization again; a
 * corporation change rebuilds the path from the new root.
 */
package com.evrerel.ercs.contact.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.adapter.OrgAdapter;
import com.evrerel.ercs.main.manager.AccountManager;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ContactsWithOrganizationFragment extends Fragment {
  private static final String EXTRA_DATE = "com.evrerel.ercs.organization";
  private RecyclerView recyclerView;
  private OrgAdapter adapter;
  private LinearLayout naviLayout;
  private List<Organization> orgList;
  private List<TextView> textViewList;
  private Organization currentOrg;
  private Organization root;

  public static ContactsWithOrganizationFragment newInstance(Organization organization) {
    Bundle bundle = new Bundle();
    ContactsWithOrganizationFragment fragment = new ContactsWithOrganizationFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // `root` is loaded here, before `onCreateView` binds it as the first level.
    initData();
    EventBus.getDefault().register(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("ContactsWithOrganizationFragment");
  }

  @Override public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("ContactsWithOrganizationFragment");
  }

  private void initData() {
    root = OrgDaoHelper.getInstance().getRootOrg();
    orgList = new ArrayList<>();
    textViewList = new ArrayList<>();
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_contact_organize_list, container, false);
    naviLayout = (LinearLayout) view.findViewById(R.id.contact_org_breadcrumbs_ll);
    recyclerView = (RecyclerView) view.findViewById(R.id.org_or_contact_rv);
    adapter = new OrgAdapter();
    // `bindData` returns a count that `setRecyclerViewBg` uses to choose the background.
    int num = adapter.bindData(root);
    adapter.setOnOrgItemClickListener(mListener);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }
    setRecyclerViewBg(num);
    // A freshly inflated breadcrumb layout is empty, so both lists are cleared to match it before
    // the root breadcrumb is added.
    orgList.clear();
    textViewList.clear();
    addNavigationItem(root);
    return view;
  }

  private void addNavigationItem(Organization org) {
    if (org != null) {
      // Organizations already in the path are matched by `org_id` and not added again;
      // `reloadData` depends on this when it passes the last organization back in.
      for (Organization item : orgList) {
        if (item.getOrg_id().equals(org.getOrg_id())) return;
      }
      // The new breadcrumb's index in both lists, stored as its tag so the click handler can find
      // its place.
      final int j = textViewList.size();
      TextView tv = new TextView(getActivity());
      tv.setTag(j);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      tv.setLayoutParams(lp);
      tv.setGravity(Gravity.CENTER_VERTICAL);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      tv.setText(org.getName());
      tv.setTextColor(getResources().getColor(R.color.cor3));
      tv.setIncludeFontPadding(false);
      tv.setSingleLine(true);
      int oneDp2Px = ThemeUtil.dpToPx(getActivity(), 1);
      // The first breadcrumb gets 15dp of left padding and no arrow; each later one gets 5dp and a
      // right-arrow drawable before its text.
      if (j == 0) {
        tv.setPadding(oneDp2Px * 15, 0, 0, oneDp2Px * 2);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      } else {
        tv.setPadding(oneDp2Px * 5, 0, 0, oneDp2Px * 2);
        tv.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.navi_arrow_right), null, null, null);
        tv.setCompoundDrawablePadding(oneDp2Px * 5);
      }
      // Existing breadcrumbs are recolored before the new one is added, so only the newest keeps
      // `cor3`. With root and A shown, adding B turns root and A to `bgcor3` while B stays `cor3`.
      setScrollTextViewColor();
      textViewList.add(tv);
      orgList.add(org);
      naviLayout.addView(tv);
      setScrollerPosition();
      tv.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          int clickIndex = (int) v.getTag();
          int rightIndex = textViewList.size() - 1;
          // Tapping the last breadcrumb does nothing, since its organization is already shown.
          if (clickIndex == rightIndex) {
            return;
          }
          // Removes breadcrumbs from the right end. With four breadcrumbs and a tap on index 1,
          // entries 3 and then 2 are removed, and the loop stops at 1.
          while (clickIndex < rightIndex) {
            naviLayout.removeView(textViewList.get(rightIndex));
            textViewList.remove(rightIndex);
            orgList.remove(rightIndex);
            rightIndex--;
          }
          // The clicked breadcrumb is now the last one, so it takes the highlight color.
          textViewList.get(clickIndex).setTextColor(getResources().getColor(R.color.cor3));
          int num = adapter.bindData(orgList.get(clickIndex));
          setRecyclerViewBg(num);
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  // 设置滚动项目的文本颜色
  private void setScrollTextViewColor() {
    for (int i = 0; i < textViewList.size(); i++) {
      textViewList.get(i).setTextColor(getResources().getColor(R.color.bgcor3));
    }
  }

  private void setScrollerPosition() {
    // An UNSPECIFIED spec measures the breadcrumb row at its full natural width, even when it is
    // wider than the screen.
    int w = View.MeasureSpec.makeMeasureSpec(0,
        View.MeasureSpec.UNSPECIFIED);
    int h = View.MeasureSpec.makeMeasureSpec(0,
        View.MeasureSpec.UNSPECIFIED);
    naviLayout.measure(w, h);
    // Requires the breadcrumb layout's parent to be a `HorizontalScrollView`.
    final HorizontalScrollView scrollView = (HorizontalScrollView) naviLayout.getParent();
    final int svWidth = naviLayout.getMeasuredWidth();
    // The scroll to the right end runs 100 ms later, after the new breadcrumb has been laid out,
    // so the newest level stays in view.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        scrollView.scrollTo(svWidth, 0);
      }
    }, 100);
  }

  /**
   * 设置RecyclerView背景颜色
   *
   * @param num
   */
  private void setRecyclerViewBg(int num) {
    // A positive count gets the `bgcor2` background; zero removes the background.
    if (num > 0) {
      recyclerView.setBackgroundColor(getResources().getColor(
          R.color.bgcor2));
    } else {
      recyclerView.setBackgroundResource(0);
    }
  }

  /**
   * 重新加载数据
   */
  private void reloadData() {
    // Puts the current corporation name on the first breadcrumb, then binds the last breadcrumb's
    // organization again. The later `addNavigationItem` call adds nothing, because that
    // organization is already in the path.
    resetNavigationFirstItem();
    if (orgList != null && orgList.size() > 0) {
      Organization temp = orgList.get(orgList.size() - 1);
      if (adapter != null) {
        int num = adapter.bindData(temp);
        setRecyclerViewBg(num);
        adapter.notifyDataSetChanged();
        addNavigationItem(temp);
      }
    }
  }

  public void resetNavigationFirstItem() {
    // `naviLayout` is set only in `onCreateView`, and an event can arrive before that because the
    // fragment registers in `onCreate`.
    if (naviLayout != null) {
      ((TextView) naviLayout.getChildAt(0)).setText(
          AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
    }
  }

  private OrgAdapter.OnOrgItemClickListener mListener = new OrgAdapter.OnOrgItemClickListener() {
    @Override public void onItemClick(View view, int position, Object data) {
      // An `Organization` item drills one level down. Any other item is treated as a `ContactOrg`,
      // and its contact's detail page opens.
      if (data instanceof Organization) {
        Organization temp = (Organization) data;
        if (adapter != null) {
          int num = adapter.bindData(temp);
          setRecyclerViewBg(num);
          adapter.notifyDataSetChanged();
          addNavigationItem(temp);
        }
      } else {
        ContactOrg contactOrg = (ContactOrg) data;
        Contact contact = contactOrg.getContact();
        if (contact != null) {
          ContactDetailActivity.showDetailActivity(getActivity(), contact);
        } else {
          Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override public void onItemLongClick(View view, int position) {

    }
  };

  public void onEventMainThread(IEventType eventType) {
    if (eventType instanceof ContactDaoEvent) {
      reloadData();
    } else if (eventType instanceof ChangeCropEvent) {
      // After a corporation switch, the breadcrumbs are rebuilt from the new root. `reloadData`
      // then binds that root, since it is the only entry left in `orgList`.
      root = OrgDaoHelper.getInstance().getRootOrg();
      if (naviLayout != null && root != null) {
        naviLayout.removeAllViews();
        orgList.clear();
        textViewList.clear();
        addNavigationItem(root);
      }
      reloadData();
    } else if (eventType instanceof AccountUpdateEvent) {
      reloadData();
    }
  }
}
