/*
 * Hosts the task home screen: a swipeable pager of three task pages (ongoing, important, closed)
 * with a tab indicator that carries an update badge. The pager adapter keeps one page fragment per
 * tab and, after recreation, reuses the page fragments the child fragment manager already holds.
 * Task and dynamic events from the event bus drive two things. A TaskChangeEvent locks or unlocks
 * paging while the add-task input is open. Any task or dynamic event triggers a delayed badge
 * refresh.
 */
package com.evrerel.ercs.task.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.DynamicDataEvent;
import com.evrerel.ercs.app.event.task.DynamicDbEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDataEvent;
import com.evrerel.ercs.app.event.task.TaskDbEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import android.support.v4.app.FragmentPagerAdapter;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.evrerel.ercs.task.widget.CustomViewPager;
import com.evrerel.ercs.task.widget.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 主页项目列表
 */
public class TaskTabFragment extends Fragment {
    /**
     * Order here defines page order, and each Tab.position must equal its index in this array,
     * since setCurrentItem uses position.
     */
    private Tab[] mItems = {Tab.ONGOING, Tab.IMPORTANT, Tab.CLOSED};
    private PagerAdapter mPagerAdapter;
    private CustomViewPager vp;
    private TabPageIndicator tpi;

    private ImageView mNothingIv;

    public static TaskTabFragment newInstance() {
        TaskTabFragment fragment = new TaskTabFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life (until onDestroy), not just while visible, so
        // the badge keeps updating across view recreation.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_task, container, false);

        mNothingIv = (ImageView)view.findViewById(R.id.nothing_iv);
        vp = (CustomViewPager) view.findViewById(R.id.main_vp);
        // A limit of 2 with three pages keeps every page alive, so each page's list and event
        // registration survive tab switches.
        vp.setOffscreenPageLimit(2);
        tpi = (TabPageIndicator) view.findViewById(R.id.main_tpi);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mItems);
        vp.setAdapter(mPagerAdapter);
        tpi.setViewPager(vp);
        vp.setCurrentItem(Tab.ONGOING.position);

        return view;
    }

    /**
     * Locking first jumps back to the ONGOING page, because only that page shows the add-task
     * card; then it disables swiping so the user cannot leave it. The canScroll checks make
     * repeated lock or unlock calls no-ops.
     */
    public void lockViewPage(boolean isLock) {
        MyLogger.getLogger().d("TaskTabFragment::lockViewPage, want to lock is " + isLock);
        if(isLock) {
            if(vp.isCanScroll()) {
                if(vp.getCurrentItem() != Tab.ONGOING.position) {
                    vp.setCurrentItem(Tab.ONGOING.position);
                }
                vp.setCanScroll(false);
            }
        }else {
            if(!vp.isCanScroll()) {
                vp.setCanScroll(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TaskTabFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TaskTabFragment");
    }

    /**
     * Events of the other listed types fall through to the badge refresh below.
     */
    public void onEventMainThread(IEventType eventType) {
        if(eventType instanceof TaskDbEvent) {
            int result = ((TaskDbEvent) eventType).getResult();
            MyLogger.getLogger().d("TaskTabFragment::onEventMainThread, want to GetTaskListFormDb, Result=" + result);
            if(result == 1) {
                // Only a result of 1 reloads the task list from the database; any other result
                // still refreshes the badge below.
                TaskMgr.getInstance().getTaskListFormDb(false);
            }
        }else if(eventType instanceof TaskChangeEvent) {
            TaskChangeEvent taskChageEvent = (TaskChangeEvent)eventType;
            // Action -3 is the cancel-add signal and -1 the show-add signal, matching the codes
            // handled in TaskTabWorkFragment.
            if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_OVER_ADD) {
                lockViewPage(false);
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_WANT_ADD) {
                lockViewPage(true);
            }
        }

        if(eventType instanceof TaskDbEvent || eventType instanceof TaskDataEvent
                                            || eventType instanceof DynamicDbEvent
                                            || eventType instanceof DynamicDataEvent
                                            || eventType instanceof TaskChangeEvent) {
            // Debounce: each qualifying event cancels the pending badge update and reschedules it,
            // so a burst of events within 800 ms yields one database count query.
            tpi.removeCallbacks(runnable);
            tpi.postDelayed(runnable, 800);
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tpi.makeUpdateNotify(TaskDaoHelper.getInstance().getTaskNotifNum());
        }
    };

    /**
     * Mirrors the tab list into an array of page fragments so getItem can return existing
     * instances instead of creating duplicates.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the support FragmentManagerImpl's private mActive list, opened by reflection; it
         * stays null if the class or field is not found.
         */
        private static final Field sActiveField;
        static {
            Field f = null;
            try {
                Class<?> FragmentManagerImplClass = Class.forName("android.support.v4.app.FragmentManagerImpl");
                f = FragmentManagerImplClass.getDeclaredField("mActive");
                f.setAccessible(true);
            } catch (Exception e) {
                // 未找到
            }
            sActiveField = f;
        }

        Tab[] mTabs;

        Fragment[] mFragments;

        public PagerAdapter(FragmentManager fm, Tab[] tabs) {
            super(fm);
            mTabs = tabs;
            mFragments = new Fragment[mTabs.length];

            try {
                // If sActiveField is null, get throws here; the catch leaves every slot empty, and
                // getItem then creates fresh pages.
                ArrayList<Fragment> mActive = (ArrayList<Fragment>) sActiveField.get(fm);
                if (mActive != null) {
                    for (Fragment fragment : mActive) {
                        if (fragment instanceof TaskTabWorkFragment) {
                            if(fragment != null && fragment.getArguments() != null) {
                                // The tab stored by TaskTabWorkFragment.newInstance identifies
                                // which slot a restored page belongs to.
                                Tab tab = (Tab) fragment.getArguments().get(TaskTabWorkFragment.INTENT_ARGUMENT_TYPE);
                                setFragment(tab, fragment);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        /**
         * Places the fragment in the slot whose tab matches; an unknown or null tab matches
         * nothing and is ignored.
         */
        private void setFragment(Tab type, Fragment f) {
            for (int i = 0; i < mTabs.length; i++) {
                if (mTabs[i] == type) {
                    mFragments[i] = f;
                    return;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Slots are filled lazily and then cached, so each position always returns the same
            // fragment instance.
            if (mFragments[position] == null) {
                switch (mTabs[position]) {
                    case ONGOING:
                        mFragments[position] = TaskTabWorkFragment.newInstance(mTabs[position]);
                        break;
                    case IMPORTANT:
                        mFragments[position] = TaskTabWorkFragment.newInstance(mTabs[position]);
                        break;
                    case CLOSED:
                        mFragments[position] = TaskTabWorkFragment.newInstance(mTabs[position]);
                        break;
                }
            }
            return mFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position].name;
        }

        @Override
        public int getCount() {
            // Equal to the number of tabs (3 here), since the array is sized from mTabs.
            return mFragments.length;
        }
    }

    /**
     * Titles are resolved from app resources when the enum class is first loaded, so the
     * application instance must already exist before any Tab is touched.
     */
    public enum Tab {
        ONGOING(RCSApp.getInstance().getResources().getString(R.string.task_is_ongoing), 0),
        IMPORTANT(RCSApp.getInstance().getResources().getString(R.string.task_is_start), 1),
        CLOSED(RCSApp.getInstance().getResources().getString(R.string.task_is_complete), 2);

        private final String name;
        private final int position;

        Tab(String name, int position) {
            this.name = name;
            this.position = position;
        }

        public String getName() {
            return name;
        }
    }
}
