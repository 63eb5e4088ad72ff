/*
 * Hosts the file-list fragments in a ViewPager and passes activity events on to them. Each
 * attached fragment is kept as a weak reference in fragList. Lookup by fragment id, refresh,
 * layout updates and ending action modes all walk that list, and they skip cleared references and,
 * where they check, fragments that are not resumed. TabsAdapter keeps the tab strip and the pager
 * on the same index in both directions and ends action modes whenever the page changes. Account
 * results from onActivityResult, and every onResume, pass to AccountManager together with the
 * cloud fragment.
 */
package com.cylevex.reader.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows three FilesFragment tabs: recent, device and cloud. From HONEYCOMB on, action bar tabs
 * are used; on earlier versions a TabHost is used. Both drive a ViewPager.
 */
public class HomeScreen extends FragmentActivity implements FilesFragment.OnViewChangedListener
{
    private TabsAdapter tabsAdapter;
    private ViewPager viewPager;
    /**
     * Set only below HONEYCOMB; it stays null when action bar tabs are used.
     */
    private TabHost tabHost;

    /**
     * Set only on HONEYCOMB and later.
     */
    private ActionBar actionBar;

    /**
     * Weak references do not keep detached fragments alive. Entries are not removed here, so every
     * reader must null-check get().
     */
    private ArrayList<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An account request returns an authentication result. Failure or missing data ends
        // authentication. An error result with a nonzero error extra first shows that message.
        // Success resumes authentication in the cloud fragment, if one is attached.
        if (requestCode == Constants.REQUEST_ACCOUNT) {
            if ((resultCode != RESULT_OK) || (data == null)) {
                if (resultCode == Constants.RESULT_ERROR && data != null) {
                    // An error extra of 0, which is also the default when the extra is absent,
                    // shows no message.
                    int error = data.getIntExtra(Constants.EXTRA_ERROR, 0);
                    if (error != 0) {
                        Utils.showAlertDlg(this, error, false);
                    }
                }

                // Cancel, error and a missing intent all end authentication with no result.
                AccountManager.getInstance(this).finishAuthentication(null);
            } else {
                // If no cloud fragment can be found, the result data is not passed on.
                FilesFragment fragment = findFragment(FilesFragment.FRAGMENT_ID_CLOUD);
                if (fragment != null) {
                    AccountManager.getInstance(this).resumeAuthentication(this, data, fragment);
                }
            }
        } else if (requestCode == Constants.REQUEST_SETTINGS) {
            // The settings screen was started from the menu. Any result refreshes the lists.
            onItemsChanged();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // Each attached fragment is recorded before the FilesFragment listener is hooked up.
        fragList.add(new WeakReference<Fragment>(fragment));

        if (fragment instanceof FilesFragment) {
            ((FilesFragment) fragment).setOnViewChangedListener(this);
        }

        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed()
    {
        FilesFragment fragment = getActiveFragment();

        // Back first lets the visible tab go up a level. Only when it cannot, or no fragment
        // matches the current page, does the activity handle back normally.
        if (fragment == null || !fragment.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Two setups: HONEYCOMB and later build the pager in code with action bar tabs, and
        // earlier versions inflate cer_home with a TabHost. In both, each tab's arguments carry
        // its fragment id, which findTab and findFragment read back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            viewPager = new ViewPager(this);
            // The pager needs an id, because FragmentPagerAdapter names its fragments after the
            // container's view id.
            viewPager.setId(R.id.pager);
            setContentView(viewPager);

            actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            tabsAdapter = new TabsAdapter(this, null, viewPager);

            String title = getResources().getString(R.string.cer_tab_recent);
            Bundle args = new Bundle();
            args.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_RECENT);
            // Tabs are added in the same order in both branches, so pager positions 0, 1 and 2
            // hold the recent, device and cloud ids.
            tabsAdapter.addTab(actionBar.newTab().setText(title), FilesFragment.class, args);

            title = getResources().getString(R.string.cer_tab_device);
            Bundle args2 = new Bundle();
            args2.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_DEVICE);
            tabsAdapter.addTab(actionBar.newTab().setText(title), FilesFragment.class, args2);

            title = getResources().getString(R.string.cer_tab_cloud);
            Bundle args3 = new Bundle();
            args3.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_CLOUD);
            tabsAdapter.addTab(actionBar.newTab().setText(title), FilesFragment.class, args3);
        } else {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.cer_home);
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.cer_ic_app);

            tabHost = (TabHost) findViewById(android.R.id.tabhost);
            // A TabHost found through findViewById must have setup called before tabs are added.
            tabHost.setup();

            viewPager = (ViewPager) findViewById(R.id.pager);

            tabsAdapter = new TabsAdapter(this, tabHost, viewPager);

            String title = getResources().getString(R.string.cer_tab_recent);
            Bundle args = new Bundle();
            args.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_RECENT);
            tabsAdapter.addTab(tabHost.newTabSpec(title).setIndicator(title, getResources().getDrawable(R.drawable.cer_selector_tab_recent)), FilesFragment.class, args);

            title = getResources().getString(R.string.cer_tab_device);
            Bundle args2 = new Bundle();
            args2.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_DEVICE);
            tabsAdapter.addTab(tabHost.newTabSpec(title).setIndicator(title, getResources().getDrawable(R.drawable.cer_selector_tab_explorer)), FilesFragment.class, args2);

            title = getResources().getString(R.string.cer_tab_cloud);
            Bundle args3 = new Bundle();
            args3.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_CLOUD);
            tabsAdapter.addTab(tabHost.newTabSpec(title).setIndicator(title, getResources().getDrawable(R.drawable.cer_selector_tab_cloud)), FilesFragment.class, args3);
        }

        // Startup checks run only after the tabs are in place.
        Utils.performStartupChecks(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Settings are started for a result so that returning from them reaches the
        // REQUEST_SETTINGS branch and refreshes the lists.
        if (item.getItemId() == R.id.cer_menu_settings) {
            Intent intent = new Intent(this, SettingsScreen.class);
            intent.putExtra(SettingsScreen.EXTRA_CACHE_SETTINGS, true);
            startActivityForResult(intent, Constants.REQUEST_SETTINGS);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every resume calls resumeAuthentication with no result data, as long as the cloud
        // fragment can be found.
        FilesFragment fragment = findFragment(FilesFragment.FRAGMENT_ID_CLOUD);
        if (fragment != null) {
            AccountManager.getInstance(this).resumeAuthentication(this, null, fragment);
        }
    }

    @Override
    public void onItemsChanged()
    {
        // runOnUiThread makes the refresh run on the UI thread whichever thread reports the
        // change. When called on the UI thread, it runs at once.
        runOnUiThread(new Runnable() {
            public void run()
            {
                Iterator<WeakReference<Fragment>> iter = fragList.iterator();

                while (iter.hasNext()) {
                    FilesFragment fragment = (FilesFragment) iter.next().get();
                    if ((fragment != null) && (fragment.isResumed())) {
                        fragment.refresh();
                    }
                }
            }
        });
    }

    @Override
    public void onLayoutChanged()
    {
        // Unlike onItemsChanged, this runs directly on the caller's thread. It redraws every
        // resumed fragment's view with a null argument.
        Iterator<WeakReference<Fragment>> iter = fragList.iterator();

        while (iter.hasNext()) {
            FilesFragment fragment = (FilesFragment) iter.next().get();
            if ((fragment != null) && (fragment.isResumed())) {
                fragment.updateView(null);
            }
        }
    }

    /**
     * Returns the first live fragment whose argument id matches, whether or not it is resumed, or
     * null when none matches.
     */
    private FilesFragment findFragment(int fragmentId)
    {
        Iterator<WeakReference<Fragment>> iter = fragList.iterator();

        while (iter.hasNext()) {
            FilesFragment fragment = (FilesFragment) iter.next().get();
            if (fragment == null) {
                continue;
            }

            int id = fragment.getArguments().getInt(FilesFragment.ARG_FRAGMENT_ID);
            if (id == fragmentId) {
                return fragment;
            }
        }

        return null;
    }

    /**
     * Called from onPageSelected, so any action mode in a resumed fragment ends when the page
     * changes.
     */
    private void finishActionMode()
    {
        Iterator<WeakReference<Fragment>> iter = fragList.iterator();

        while (iter.hasNext()) {
            FilesFragment fragment = (FilesFragment) iter.next().get();
            if ((fragment != null) && (fragment.isResumed())) {
                fragment.finishActionMode();
            }
        }
    }

    /**
     * The active fragment is the first live one whose id maps through findTab to the pager's
     * current page. Fragments without arguments are skipped. Returns null if none matches.
     */
    private FilesFragment getActiveFragment()
    {
        Iterator<WeakReference<Fragment>> iter = fragList.iterator();

        while (iter.hasNext()) {
            FilesFragment fragment = (FilesFragment) iter.next().get();
            if (fragment == null) {
                continue;
            }

            Bundle args = fragment.getArguments();
            if (args == null) {
                continue;
            }

            int id = args.getInt(FilesFragment.ARG_FRAGMENT_ID);

            if (((id == FilesFragment.FRAGMENT_ID_RECENT) && (isRecentTabActive())) || ((id == FilesFragment.FRAGMENT_ID_DEVICE) && (isDeviceTabActive())) || ((id == FilesFragment.FRAGMENT_ID_CLOUD) && (isCloudTabActive()))) {
                return fragment;
            }
        }

        return null;
    }

    private boolean isCloudTabActive()
    {
        // findTab returns -1 for an unknown id. The current item is never negative, so such a tab
        // never counts as active.
        return (viewPager.getCurrentItem() == tabsAdapter.findTab(FilesFragment.FRAGMENT_ID_CLOUD));
    }

    private boolean isDeviceTabActive()
    {
        return (viewPager.getCurrentItem() == tabsAdapter.findTab(FilesFragment.FRAGMENT_ID_DEVICE));
    }

    private boolean isRecentTabActive()
    {
        return (viewPager.getCurrentItem() == tabsAdapter.findTab(FilesFragment.FRAGMENT_ID_RECENT));
    }

    /**
     * The index in tabs, the pager position and the tab strip index all refer to the same tab.
     * Both addTab versions append to tabs and to the strip together, and notifyDataSetChanged
     * tells the pager that the page count changed.
     */
    private class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
    {
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        private final ActionBar actionBar;
        private final ArrayList<TabInfo> tabs;

        /**
         * TabHost requires content for each tab. This supplies empty zero-size views, because the
         * pager shows the real content.
         */
        private class DummyTabFactory implements TabHost.TabContentFactory
        {
            private final Context mContext;

            public DummyTabFactory(Context context)
            {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag)
            {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Fragment class and arguments for one page, used by getItem to build that page's
         * fragment.
         */
        private class TabInfo
        {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> clss, Bundle args)
            {
                this.clss = clss;
                this.args = args;
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost host, ViewPager pager)
        {
            super(activity.getSupportFragmentManager());

            context = activity;
            tabs = new ArrayList<TabInfo>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                actionBar = activity.getActionBar();
            } else {
                actionBar = null;
            }

            tabHost = host;
            if (tabHost != null) {
                // Choosing a TabHost tab moves the pager to the same index; onPageSelected handles
                // the other direction.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId)
                    {
                        int position = tabHost.getCurrentTab();
                        viewPager.setCurrentItem(position);
                    }
                });
            }

            viewPager = pager;
            // The adapter and page listener are set here, so each later addTab only needs to
            // notify the pager.
            viewPager.setAdapter(this);
            viewPager.setOnPageChangeListener(this);
        }

        /**
         * Used only for action bar tabs, since actionBar is null below HONEYCOMB.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args)
        {
            TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            tab.setTabListener(new ActionBar.TabListener() {
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                    // Intentionally left blank
                }

                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                    // Tabs are matched by identity with their TabInfo tag, and the pager scrolls
                    // to that index.
                    Object tag = tab.getTag();
                    for (int i = 0; i < tabs.size(); i++) {
                        if (tabs.get(i) == tag) {
                            viewPager.setCurrentItem(i);
                        }
                    }
                }

                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                    // Intentionally left blank
                }
            });

            tabs.add(info);
            // info is already in tabs, so if adding the tab selects it at once, onTabSelected can
            // still find its index.
            actionBar.addTab(tab);
            notifyDataSetChanged();
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
        {
            tabSpec.setContent(new DummyTabFactory(context));

            TabInfo info = new TabInfo(clss, args);
            tabs.add(info);

            tabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        /**
         * Linear search by the id stored in each tab's arguments. Tabs without arguments are
         * skipped, and a missing id reads as FRAGMENT_ID_NONE. After onCreate, the device id gives
         * 1, and an id that no tab has gives -1.
         */
        public int findTab(int fragmentId)
        {
            int index = -1;

            for (int i = 0; i < tabs.size(); i++) {
                TabInfo info = tabs.get(i);
                if ((info != null) && (info.args != null)) {
                    int id = info.args.getInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_NONE);
                    if (id == fragmentId) {
                        index = i;
                        break;
                    }
                }
            }

            return (index);
        }

        @Override
        public int getCount()
        {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            TabInfo info = tabs.get(position);
            // FragmentPagerAdapter calls this only when it has no fragment for the position. The
            // new fragment then attaches and reaches fragList through onAttachFragment.
            return Fragment.instantiate(context, info.clss.getName(), info.args);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void removeTab(int index)
        {
            // Removes the same index from the list and from whichever tab strip exists, so their
            // indexes stay aligned.
            tabs.remove(index);
            if (actionBar != null) {
                actionBar.removeTabAt(index);
            }
            if (tabHost != null) {
                tabHost.getTabWidget().removeViewAt(index);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // This method is intentionally left blank
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageSelected(int position)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // A page change selects the tab at the same position.
                actionBar.setSelectedNavigationItem(position);
            } else {
                TabWidget widget = tabHost.getTabWidget();
                // Descendant focus is blocked while the tab switches, so setCurrentTab cannot move
                // focus into the tab widget. The earlier setting is restored afterwards.
                int oldFocusability = widget.getDescendantFocusability();
                widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                tabHost.setCurrentTab(position);
                widget.setDescendantFocusability(oldFocusability);
            }

            finishActionMode();
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            // This method is intentionally left blank
        }
    }
}
