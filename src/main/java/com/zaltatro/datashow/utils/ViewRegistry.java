/*
 * Holds a fixed table of view identification rules keyed by page class name, with "any" also used
 * as a key. Each rule is a ViewConfig that names a view class, a numeric view id or a position
 * value, and it may carry click and long-click flags. The instance initializer fills the table
 * whenever a ViewRegistry is constructed. Every add method funnels into addEntry, which appends to
 * the list for its key.
 */
package com.zaltatro.datashow.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按页面类名登记需要特殊识别的view, 可按view类名、id或数值登记
 */
public class ViewRegistry {
    /**
     * Keys are page class names or "any". Each list keeps registrations in insertion order and may
     * hold equal entries.
     */
    Map<String, List<ViewConfig>> entriesByClass = new HashMap<String, List<ViewConfig>>();
    {
        // This block runs as part of every construction, so each instance builds its own full copy
        // of the table.
        addById("any", 2131693132L);
        addById("any", 2131693149L);
        addByName("any", "com.zaltatro.common.widget.listview.PullToRefreshListView$InternalListViewSDK9");
        addByName("any", "com.zaltatro.ktv.android.common.widget.PullToRefreshGridListView$InternalListViewSDK9");
        addByName("any", "com.zaltatro.common.datacollect.view.KgListView");
        addByName("any", "com.zaltatro.android.common.widget.KGPullListView");

        addById("any", 2131689540L);
        addById("any", 2131689540L);
        addById("any", 2131690728L);

        // Page-specific rules use the page's fully qualified class name as their key.
        addById("com.zaltatro.android.app.personalfm.middlepage.MiddlePageFragment", 2131694849L);
        addById("com.zaltatro.android.app.player.PlayerFragment", 2131694863L);
        addById("com.zaltatro.android.app.player.PlayerFragment", 2131695061L);
        addById("com.zaltatro.android.app.NavigationFragment", 2131692553L);

        addById("com.zaltatro.android.netmusic.discovery.ui.DiscoveryRankFragment", 2131691990L);
        addById("com.zaltatro.android.netmusic.discovery.ui.DiscoveryTagFragment", 2131692121L);
        addById("com.zaltatro.android.netmusic.bills.rankinglist.RankingSongListFragment", 2131691077L);
        addById("com.zaltatro.android.netmusic.bills.TagDetailFragment", 2131695938L);
        // This is the only rule created with flags: clickable is set and long-clickable is left
        // false.
        addWithFlags("com.zaltatro.android.mymusic.localmusic.LocalSingerFragment", "com.zaltatro.android.mymusic.widget.LocalSingerListView",
                true, false);
        addById("any", 2131693975L);
        addById("com.zaltatro.android.userCenter.newest.UserCenterStatusListFragment", 2131696538L);
        addById("com.zaltatro.android.userCenter.newest.UserCenterStatusListFragment", 2131696538L);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterStatusListFragment", 839561777);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterStatusListFragment", -760354709);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterStatusListFragment", 2095134215);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterSongListFragment", -760354709);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterSongListFragment", 2095134215);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterInfoFragment", -1186233649);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterInfoFragment", -552033716);
        addByPosition("com.zaltatro.android.userCenter.newest.UserCenterInfoFragment", -552033714);
        addByPosition("com.zaltatro.android.mymusic.FavFocusSingerFragment", 824643428);
        addByPosition("com.zaltatro.android.mymusic.FavFocusSingerFragment", 67248866);

        addByPosition("com.zaltatro.fanxing.kugoulive.KugouLiveHomePageForMainFragment", 445095380);
        addByPosition("com.zaltatro.fanxing.kugoulive.KugouLiveHomePageForMainFragment", 1197352390);

        addById("com.zaltatro.android.app.NavigationFragment", 2131692872L);
        addByPosition("com.zaltatro.android.netmusic.discovery.flow.ui.DiscoveryFlowFragment", 53335283);
        addByPosition("com.zaltatro.android.netmusic.discovery.flow.ui.DiscoveryFlowFragment", 1102980162);
        addByPosition("com.zaltatro.android.netmusic.discovery.flow.ui.DiscoveryFlowFragment", 913139099);
        addByPosition("com.zaltatro.android.netmusic.discovery.flow.ui.DiscoveryFlowFragment", -1121070584);

        addById("com.zaltatro.android.mymusic.FavFocusSingerFragment", 2131691546L);
        addByPosition("com.zaltatro.android.mymusic.FavFocusSingerFragment", -1506375823);

        addByPosition("com.zaltatro.android.download.DownloadedMVFragment", -2103106478);
        addByPosition("com.zaltatro.android.download.DownloadedMVFragment", 899166267);
        addByPosition("com.zaltatro.android.mymusic.playlist.HistoryPlayListFragment", -126515259);
        addByPosition("com.zaltatro.android.mymusic.playlist.HistoryPlayListFragment", 935859361);

        addByPosition("com.zaltatro.android.netmusic.bills.SingerDetailFragment", -1533475595);

        addByPosition("com.zaltatro.android.app.player.comment.CommentsListFragment", -946962685);
        addByPosition("com.zaltatro.android.netmusic.discovery.ui.DiscoveryRecFragment", -343220604);
        addByPosition("com.zaltatro.android.netmusic.discovery.ui.DiscoveryRecFragment", -343220480);
        addByPosition("com.zaltatro.android.netmusic.discovery.ui.DiscoveryRecFragment", -343220356);
        addByPosition("com.zaltatro.android.kuqun.main.discovery.KuqunDiscoveryFragment", 1112417120);
    }

    /**
     * Registers a rule by view class name with id 0, and stores both flags on the config as
     * passed.
     */
    void addWithFlags(String className, String viewName, boolean clickable, boolean longClickable) {
        ViewConfig config = new ViewConfig(viewName, 0);
        config.setClickable(clickable);
        config.setLongClickable(longClickable);
        addEntry(className, config);
    }

    /**
     * Registers a rule by view class name; its id is 0 and both flags stay false.
     */
    void addByName(String className, String viewName) {
        addEntry(className, new ViewConfig(viewName, 0));
    }

    /**
     * Registers a rule by view id; the name is left empty rather than null.
     */
    void addById(String className, long viewId) {
        addEntry(className, new ViewConfig("", viewId));
    }

    /**
     * Registers a rule by position only; the name stays null, the id 0 and both flags false.
     */
    void addByPosition(String className, int position) {
        addEntry(className, new ViewConfig(position));
    }

    /**
     * The list is created on the first registration for a key and later ones are appended, so a
     * repeated registration becomes a second, equal entry rather than being merged.
     */
    void addEntry(String className, ViewConfig config) {
        List<ViewConfig> list = entriesByClass.get(className);
        if (list == null) {
            list = new ArrayList<ViewConfig>();
            entriesByClass.put(className, list);
        }
        list.add(config);
    }

    /*
     * 指定对象类型中view有点击或者长按
     */
    public static class ViewConfig {
        /**
         * Set for name rules, empty for id rules and null for position rules.
         */
        String viewName;
        /**
         * 0 for rules registered by name or by position.
         */
        long viewId;
        /**
         * Set only through the int constructor; it stays 0 for name and id rules.
         */
        int position;
        /**
         * Both flags default to false and change only through the setters, which addWithFlags
         * calls.
         */
        boolean clickable = false;
        boolean longClickable = false;

        /**
         * Used by addByPosition; leaves viewName null and viewId 0.
         */
        public ViewConfig(int position) {
            super();
            this.position = position;
        }

        /**
         * Used by the name and id registrations; position stays 0.
         */
        public ViewConfig(String viewName, long viewId) {
            super();
            this.viewName = viewName;
            this.viewId = viewId;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        public void setLongClickable(boolean longClickable) {
            this.longClickable = longClickable;
        }

    }

}
