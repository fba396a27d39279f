/*
 * Holds the fixed bottom-tab setup of the main screen: a lazily built list of four tab
 * descriptors, the index of the selected tab, and a factory that maps a tab index to its fragment.
 * getTabs builds the list once and reuses it afterwards. TAB_COUNT calls getTabs during class
 * initialisation, so the list exists before any other code asks for it. selectedTab is public and
 * never changed here; the isXSelected checks only read it. createFragment first asks UrlRouter for
 * a configured fragment and constructs one directly only when none comes back.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainTabConfig
{
    public static final int TAB_BOOKSHELF = 0;
    public static final int TAB_BOOKSTORE = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_MINE = 3;


    /**
     * TAB_HOME shares the value 0 with TAB_BOOKSHELF, so the shelf tab is the home tab.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_NONE = -1;


    /**
     * This evaluates to 4 during class init. It relies on tabs having no initializer: Java runs
     * static initializers in source order, so an explicit "= null" on tabs would wipe the list
     * built here and make the next getTabs call build a second one.
     */
    public static final int TAB_COUNT = getTabs().size();
    /**
     * Starts at TAB_NONE (-1), so every isXSelected check returns false until some code assigns a
     * tab.
     */
    public static int selectedTab = TAB_NONE;
    private static List<BookStoreBottomTab> tabs;

    public static List<BookStoreBottomTab> getTabs()
    {
        if (tabs != null)
        {
            return tabs;
        }

        // Tabs are added in the order of their type values 0 to 3, so each tab's list index equals
        // its type.
        tabs = new ArrayList<>();

        BookStoreBottomTab tabBookShelf = new BookStoreBottomTab();
        tabBookShelf.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        tabBookShelf.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        tabBookShelf.tabName = R.string.tab_bookshelf;
        tabBookShelf.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        tabBookShelf.type = TAB_BOOKSHELF;
        tabs.add(tabBookShelf);

        BookStoreBottomTab tabBookStore = new BookStoreBottomTab();
        tabBookStore.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        tabBookStore.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        tabBookStore.tabName = R.string.tab_bookstore;
        tabBookStore.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        tabBookStore.type = TAB_BOOKSTORE;
        tabs.add(tabBookStore);

        BookStoreBottomTab tabDiscover = new BookStoreBottomTab();
        tabDiscover.tabIconNormal = R.drawable.main_tab_icon_discover_n_new;
        tabDiscover.tabIconSelected = R.drawable.main_tab_icon_discover_p_new;
        tabDiscover.tabName = R.string.tab_discover;
        // Discover and mine set no tabUrl, which leaves it null; only the first two tabs carry a
        // URL, and both use the same online homepage.
        tabDiscover.type = TAB_DISCOVER;
        tabs.add(tabDiscover);

        BookStoreBottomTab tabMine = new BookStoreBottomTab();
        tabMine.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        tabMine.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        tabMine.tabName = R.string.tab_me;
        tabMine.type = TAB_MINE;
        tabs.add(tabMine);


        return tabs;
    }

    /** 底部有多个标签页时为标签模式 */
    public static boolean isTabMode()
    {
        // With the four tabs built in getTabs this is always true.
        return TAB_COUNT > 1;
    }

    public static boolean isBookshelfSelected()
    {
        return selectedTab == TAB_BOOKSHELF;
    }

    public static boolean isBookStoreSelected()
    {
        return selectedTab == TAB_BOOKSTORE;
    }

    public static boolean isDiscoverSelected()
    {
        return selectedTab == TAB_DISCOVER;
    }

    public static boolean isMineSelected()
    {
        return selectedTab == TAB_MINE;
    }


    public static BaseFragment createFragment(int position)
    {
        Class clz;
        switch (position)
        {
            case TAB_BOOKSHELF:
                clz = BookShelfFragment.class;
                break;
            case TAB_BOOKSTORE:
                clz = BookLibraryFragment.class;
                break;
            case TAB_DISCOVER:
                clz = DiscoverFragment.class;
                break;
            // Any position outside 0 to 2, including TAB_NONE, maps to MineFragment.
            default:
                clz = MineFragment.class;
        }

        BaseFragment targetFragment;

        // The page URL is built from the fragment's class name, so renaming or moving a fragment
        // class changes which configured page is looked up.
        String url = UrlRouter.buildPageUrl(clz.getName());
        targetFragment = UrlRouter.getFragmentFromConfig(url, null);
        // Direct construction is the fallback when the router config yields nothing; this switch
        // repeats the position-to-class mapping above and must be kept in step with it.
        if (targetFragment == null)
        {
            switch (position)
            {
                case TAB_BOOKSHELF:
                    targetFragment = new BookShelfFragment();
                    break;
                case TAB_BOOKSTORE:
                    targetFragment = new BookLibraryFragment();
                    break;
                case TAB_DISCOVER:
                    targetFragment = new DiscoverFragment();
                    break;
                default:
                    targetFragment = new MineFragment();
            }
        }

        return targetFragment;

    }

    /**
     * A Serializable data holder: the three int fields other than type hold Android resource ids
     * for the icons and the name, and type holds one of the TAB_ constants.
     */
    public static class BookStoreBottomTab implements Serializable
    {
        public String tabUrl;
        public int tabIconNormal;
        public int tabIconSelected;
        public int tabName;
        public int type ;
    }
}
