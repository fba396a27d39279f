/*
 * Builds the book library screen: a search bar with scan and category entries above a tab strip
 * and a pager of channel pages. The pager is filled from ChannelManager's "channel_my" entry, and
 * lifecycle calls, back presses, handler lookups and fragment swaps are passed on to the adapter's
 * primary page. When a channel is selected, its view tree is searched for a scroll source. Half of
 * that source's scroll distance, capped at tabOffsetMax, drives the header's collapse and
 * expansion. The resulting vertical offset is pushed to the float views of the current page and
 * its neighbours. The channel manager screen reports back through updateChannels, which rebuilds
 * the pages or just reselects one.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookLibraryPresenter;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.trends.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {
    /**
     * Duration in milliseconds of the scroll-to-top animation in refreshCurrentChannel.
     */
    private final static long ANIMATION_DURATION = 500;
    private ViewGroup searchInputContainer;
    private SlidingCenterTabStrip channelStrip;
    private RelativeLayout contentContainer;
    private CustomNestedScrollView nestedScrollView;
    private InterceptScrollViewPager channelViewPager;
    private ChannelPagerAdapter channelAdapter;
    private ImageView moreChannelIcon;
    private Drawable moreChannelDrawable;
    private LinearLayout appBar;
    private ImageView scanIcon;
    private TextView categoryText;
    private EditText searchInput;
    private PlayTrendsView audioEntry;
    /**
     * True while the header is shown in full. It starts true and is then set by onChannelSelected
     * and the scroll listener it installs.
     */
    private boolean headerExpanded;
    /**
     * Largest header offset in pixels, set once in onCreateView; every scroll-derived offset is
     * clamped to it.
     */
    private int tabOffsetMax;
    /**
     * Minimum vertical scroll step, in pixels, that counts as a deliberate move in the scroll
     * listener; smaller steps never collapse or expand the header.
     */
    private float touchSlop;
    /**
     * Last value given to applyVerticalOffset, exposed through getVerticalOffset.
     */
    private int verticalOffset = 0;
    /**
     * Set by a tab click and cleared by the next onPageSelected, so that page change is logged as
     * "click" instead of "slide".
     */
    private boolean tabClickPending = false;
    private LibraryFrameLayout mainContent;
    /**
     * True while the scroll-to-top animation runs.
     */
    private boolean scrollAnimating;
    /**
     * Created on first use in showFreeChannelGuide and set back to null by dismissGuide.
     */
    private GuideManager guideHelper;
    private ImageView shadeImage;
    /**
     * Tells the search click handler whether the current hint came from APP.mSearchKeys and should
     * be passed on as a query.
     */
    private boolean hasSearchKeys = false;

    /**
     * The presenter is attached here, before any view exists, and the header starts out expanded.
     */
    public BookLibraryFragment() {
        BookLibraryPresenter presenter = new BookLibraryPresenter(this);
        setPresenter(presenter);
        headerExpanded = true;
    }

    /**
     * Runnables posted through this handler run on the current channel page's handler when there
     * is one. Only before the adapter or its primary page exists does the fragment's own handler
     * get used.
     */
    @Override
    public Handler getHandler() {
        if (channelAdapter != null && channelAdapter.getPrimaryFragment() != null) {
            return channelAdapter.getPrimaryFragment().getHandler();
        } else {
            return super.getHandler();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = (EditText) view.findViewById(R.id.et_search_input_view);
        appBar = (LinearLayout) view.findViewById(R.id.appbar);
        scanIcon = (ImageView) view.findViewById(R.id.iv_search_scan);
        shadeImage = (ImageView) view.findViewById(R.id.iv_shade_img);
        categoryText = (TextView) view.findViewById(R.id.tv_category);
        audioEntry = (PlayTrendsView) view.findViewById(R.id.audio_playentry_booklibrary);
        audioEntry.setDefaultPadding();
        audioEntry.setApplyTheme(false);
        audioEntry.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
        // Clears only the left padding and keeps the other three sides from setDefaultPadding.
        audioEntry.setPadding(0, audioEntry.getPaddingTop(), audioEntry.getPaddingRight(), audioEntry.getPaddingBottom());
        // Registers the entry view with AudioPlayEntryUtils; onDestroy removes it again.
        AudioPlayEntryUtils.addView(audioEntry);
        searchInputContainer = (ViewGroup) view.findViewById(R.id.ll_search_input_view);
        contentContainer = (RelativeLayout) view.findViewById(R.id.fl_content_container);
        mainContent = (LibraryFrameLayout) view.findViewById(R.id.main_content);
        channelStrip = (SlidingCenterTabStrip) view.findViewById(R.id.channel_strip);
        moreChannelIcon = (ImageView) view.findViewById(R.id.iv_more_channel);
        channelViewPager = (InterceptScrollViewPager) view.findViewById(R.id.channel_viewpager);
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        // Tints the drawable with the theme image colour; onThemeChanged repeats this with a fresh
        // drawable.
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);

        //加载默认区
        channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(),
                ChannelManager.getInstance().getChannelMap().get("channel_my"),
                nestedScrollView,
                this);
        // The adapter also keeps a reference to the pager it feeds.
        channelViewPager.setAdapter(channelAdapter);
        channelAdapter.setViewPager(channelViewPager);
        // Keeps one page on each side of the current one, which is the same range
        // applyVerticalOffset updates.
        channelViewPager.setOffscreenPageLimit(1);

        // 50 dp converted by Util.dipToPixel, minus one pixel; for example, a result of 150 gives
        // tabOffsetMax 149.
        tabOffsetMax = Util.dipToPixel(getResources(), 50) - 1;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Starts the pager at the offset that onChannelSelected computes for zero scroll.
        channelViewPager.setOffset(tabOffsetMax);

        // The strip is bound after the adapter is set so it can read the pages; updateChannels
        // rebinds it in the same order.
        channelStrip.setViewPager(channelViewPager);
        addThemeView(channelStrip);
        // Runs last because the listeners use the adapter, the pager and every view found above.
        setupListeners();

        // With a transparent status bar, the top padding is raised by the status bar height so the
        // content starts below it.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            mainContent.setPadding(mainContent.getPaddingLeft(), Util.getStatusBarHeight(), mainContent.getPaddingRight(), mainContent.getPaddingBottom());
        }
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        ((ViewGroup) view).setClipToPadding(false);

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the entry view added in onCreateView before the fragment is torn down.
        AudioPlayEntryUtils.removeView(audioEntry);
        super.onDestroy();
    }

    /**
     * Ignored before the view is created, and for indexes at or beyond the adapter's page count.
     */
    public void selectChannel(int channelIndex) {
        if (channelViewPager != null && channelIndex < channelViewPager.getAdapter().getCount())
            channelViewPager.setCurrentItem(channelIndex);
    }

    private void setupListeners() {
        // onChannelSelected is also called when the page that is currently selected gets
        // instantiated, so that page is linked to the header without any page change.
        channelAdapter.setInstantiateCallback(new ChannelPagerAdapter.InstantiateItemCallback() {
            @Override
            public void onInstantiateItem(int adapterIndex) {
                // select first page if it's current.
                if (adapterIndex == channelViewPager.getCurrentItem()) {
                    onChannelSelected(adapterIndex);
                }
            }
        });

        channelStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // A failure while building or sending the analytics event is swallowed, so the
                // flag reset and channel selection below still run.
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "top_nav";
                    data.cli_res_type = "freq";
                    // An empty name is logged when the strip has no selected tab.
                    data.cli_res_name = (channelStrip.getSelectedTab() == null ? "" : channelStrip.getSelectedTab().text);
                    ArrayMap<String, String> act = new ArrayMap<String, String>();
                    act.put("act_type", tabClickPending ? "click" : "slide");
                    data.ext = act;
                    Util.clickEvent(data);
                } catch (Throwable e) {
                }
                // Cleared after every selection so a later swipe is not logged as a click.
                tabClickPending = false;
                onChannelSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Stops the parent from stealing the touch while pages move, so the horizontal
                // drag stays with the pager.
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // WebView timers are paused while the pager is dragging or settling and resumed
                // once it is idle.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    APP.resumeWebViewTimers();
                else APP.pauseWebViewTimers();
            }
        });
        channelStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int index) {
                // Set before setCurrentItem so the onPageSelected call it triggers logs the change
                // as a click.
                tabClickPending = true;
                // Jumps of up to two pages animate; from page 1 to page 4 the distance is 3, so
                // the switch happens without animation.
                if (Math.abs(channelViewPager.getCurrentItem() - index) <= 2) {
                    channelViewPager.setCurrentItem(index, true);
                } else {
                    channelViewPager.setCurrentItem(index, false);
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible hint is handed to the search plugin only when it came from the
                // server search keys, not from the default string.
                if (hasSearchKeys && searchInput != null) {
                    PluginFactory.launchSearchPlugin(getActivity(), 2, searchInput.getHint().toString());
                } else {
                    PluginFactory.launchSearchPlugin(getActivity(), 2);
                }
            }
        });

        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScan(getActivity());
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverFragmentManager().startFragment(WebFragment.newInstanceWithUrl(URL.URL_ONLINE_CATEGORY));
            }
        });
        moreChannelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the channel manager with the current index and the adapter's channel list.
                // The close listener then applies the result through updateChannels.
                BEvent.event("channel-all");
                Bundle args = new Bundle();
                args.putInt("currSelected", channelViewPager.getCurrentItem());
                // 把当前的channel集合传过去
                args.putParcelableArrayList("original_channels", channelAdapter.getChannels());
                ChannelManagerFragment channelManagerFragment = ChannelManagerFragment.newInstance(args);
                getCoverFragmentManager().startFragment(channelManagerFragment);
                channelManagerFragment.setCloseListener(new ChannelManagerFragment.ChannelChangeListener() {
                    @Override
                    public void onClose(ArrayList<Channel> myChannelList, int currSelected, boolean listChanged) {
                        updateChannels(myChannelList, currSelected, listChanged);
                    }
                });
                EventMapData data = new EventMapData();
                data.page_type = "top_nav";
                data.cli_res_type = "more";
                Util.clickEvent(data);
            }
        });

    }

    /**
     * The drawable is loaded and tinted again because the colour filter on the old drawable still
     * holds the previous theme colour.
     */
    @Override
    public void onThemeChanged(boolean refreshAll) {
        super.onThemeChanged(refreshAll);
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        audioEntry.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    /**
     * Posts to getHandler, so the work runs on the current page's handler when one exists. If
     * listChanged is true, the adapter gets a copy of the list, so later changes to the caller's
     * list do not reach it. A null list clears the adapter and turns the pager background white.
     * The adapter is then set again and the strip rebound before currSelected is selected. If
     * listChanged is false, only the selection moves, using the same two-page animation rule as
     * tab clicks.
     */
    public void updateChannels(final ArrayList<Channel> myChannels, final int currSelected, final boolean listChanged) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listChanged) {//检测channel有无变化后才刷新
                    if (myChannels == null) {
                        channelAdapter.setChannels((ArrayList<Channel>) null);
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        ArrayList<Channel> copyChannels = new ArrayList<>(myChannels);
                        channelAdapter.setChannels(copyChannels);
                    }
                    channelViewPager.setAdapter(channelAdapter);
                    channelStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(currSelected);
                } else {
                    if (channelViewPager.getCurrentItem() != currSelected) {
                        if (Math.abs(channelViewPager.getCurrentItem() - currSelected) <= 2) {
                            channelViewPager.setCurrentItem(currSelected, true);
                        } else {
                            channelViewPager.setCurrentItem(currSelected, false);
                        }
                    }
                }
            }
        });
    }


    /**
     * The primary page gets the same stop call, and any open guide is closed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (channelAdapter != null && channelAdapter.getPrimaryFragment() != null) {
            channelAdapter.getPrimaryFragment().onStop();
        }
        dismissGuide();
    }

    /**
     * The primary page gets the same pause call, and any open guide is closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (channelAdapter != null && channelAdapter.getPrimaryFragment() != null) {
            channelAdapter.getPrimaryFragment().onPause();
        }
        dismissGuide();
    }

    /**
     * The primary page is resumed too, then the guide check runs and a new random search hint is
     * picked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (channelAdapter != null && channelAdapter.getPrimaryFragment() != null) {
            channelAdapter.getPrimaryFragment().onResume();
        }
        showFreeChannelGuide();
        updateSearchHint();
    }

    /**
     * The primary page gets the same start call after this fragment has started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (channelAdapter != null && channelAdapter.getPrimaryFragment() != null) {
            channelAdapter.getPrimaryFragment().onStart();
        }
    }

    /**
     * For a web page that is scrolled down, the WebView animates back to the top; otherwise the
     * page is reloaded and a "tab_pull" event is logged. Pages that are not web pages get
     * onSmoothScrollToTop instead. While an animation is running, scrollAnimating makes a repeated
     * call take the reload branch.
     */
    public void refreshCurrentChannel() {
        if (channelAdapter.getPrimaryFragment() instanceof WebFragment) {
            final CustomWebView currentWebView = ((WebFragment) channelAdapter.getPrimaryFragment()).getWebView();
            if (currentWebView != null) {
                // Captured once, so every animation frame scales from the starting position.
                final int scrollY = currentWebView.getScrollY();
                if (scrollY > 0 && !scrollAnimating) {
                    ValueAnimator animator = ValueAnimator.ofInt(1, 100);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // With scrollY 800, progress 25 gives mult 0.25 and a scroll to 600.
                            // The first frame, progress 1, lands at 792, and progress 100 reaches
                            // 0.
                            int progress = (int) animation.getAnimatedValue();
                            float mult = progress / 100f;
                            currentWebView.scrollTo(0, (int) (scrollY - scrollY * mult));
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            scrollAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            scrollAnimating = false;
                        }
                    });
                    animator.setDuration(ANIMATION_DURATION);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                    Map<String, String> prs = new ArrayMap<>();
                    prs.put("page_type", "tab_bar");
                    prs.put("cli_res_type", "fn_tab");
                    prs.put("cli_res_id", String.valueOf(1));
                    prs.put("act_type", "top");
                    BEvent.clickEvent(prs, true, null);
                } else {
                    currentWebView.reload();
                    EventMapData data = new EventMapData();
                    data.biz_type = "";
                    data.page_type = "freq";
                    data.page_name = ((WebFragment) channelAdapter.getPrimaryFragment()).getPageTitle();
                    data.page_key = ((WebFragment) channelAdapter.getPrimaryFragment()).getKeyParam();
                    data.cli_res_type = "tab_pull";
                    Util.clickEvent(data);
                }
            }
        } else if (channelAdapter.getPrimaryFragment() != null) {
            channelAdapter.getPrimaryFragment().onSmoothScrollToTop();
        }
    }

    public void launchScan(Activity activity) {
        BookshelfUrlDispatcher.openCaptureActivity(activity);
    }

    /**
     * Any guide is closed first. The primary page decides whether the press is consumed, and the
     * base behaviour applies only when there is no primary page.
     */
    @Override
    public boolean onBackPress() {
        dismissGuide();
        if (channelAdapter.getPrimaryFragment() != null)
            return channelAdapter.getPrimaryFragment().onBackPress();
        return super.onBackPress();
    }

    /**
     * The adapter is told as well, so the pager shows the new fragment in place of the old one.
     */
    @Override
    public void replaceFragment(BaseFragment originFragment, BaseFragment newFragment) {
        super.replaceFragment(originFragment, newFragment);
        channelAdapter.replaceFragment(originFragment, newFragment);
    }


    /**
     * Runs only while the fragment is showing and GuideHelper allows the "guide_free_channel" key
     * for this user. The guide is shown 300 ms later, anchored on the channel strip.
     */
    private void showFreeChannelGuide() {
        if (isShowing() && GuideHelper.shouldShowGuideForUser("guide_free_channel", 1002)) {
            channelStrip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (guideHelper == null) {
                        guideHelper = new GuideManager();
                    }
                    guideHelper.showGuideByKey(getActivity(), channelStrip, "guide_free_channel");
                }
            }, 300);
        }
    }

    /**
     * Drops the manager after closing its guides, so the next show creates a new one.
     */
    private void dismissGuide() {
        if (guideHelper != null) {
            guideHelper.dismissAll();
            guideHelper = null;
        }
    }

    /**
     * Returns 0 until applyVerticalOffset first runs.
     */
    public int getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Scroll source of the currently selected page; at most one has a listener installed at a
     * time.
     */
    private ILibraryTabLinkageItem linkageItem;

    /**
     * Returns early if the adapter, the channel list, the channel entry, its fragment client or
     * its fragment is missing, or if the page has no linkage item.
     */
    private void onChannelSelected(int position) {
        if (channelAdapter == null || channelAdapter.getChannels() == null || channelAdapter.getChannels().get(position) == null ||
                channelAdapter.getChannels().get(position).mFragmentClient == null) {
            return;
        }
        BaseFragment currFragment = channelAdapter.getChannels().get(position).mFragmentClient.getFragment();
        if (currFragment == null) {
            return;
        }
        // Detaches the previous page's listener so its scrolling no longer moves the header.
        if (linkageItem != null) {
            linkageItem.setOnScrollChangedListener(null);
            linkageItem = null;
        }
        // The first match found by a depth-first search of the page's view tree.
        linkageItem = findLinkageItem((ViewGroup) currFragment.getView());
        if (linkageItem == null) {
            return;
        }
        // Delayed by 50 ms; the null check inside covers a later selection that replaced
        // linkageItem with null.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (linkageItem == null) {
                    return;
                }
                // Half the page scroll, capped at tabOffsetMax. With tabOffsetMax 149, a scroll of
                // 60 gives 30 and an offset of 119, and a scroll of 400 gives 200, which caps to
                // an offset of 0.
                int currOffset = linkageItem.getCustomScrollY() / 2;
                // If the header is at its top, the pager may spread and follows the scroll. If it
                // is collapsed and the page has scrolled less than tabOffsetMax, spreading is
                // turned off; otherwise it is allowed.
                headerExpanded = mainContent.isChildAtTop();
                if (headerExpanded) {
                    channelViewPager.setIsCanSpread(true);
                    int nextOffset = tabOffsetMax - (currOffset > tabOffsetMax ? tabOffsetMax : currOffset);
                    channelViewPager.setOffset(nextOffset);
                } else if (currOffset < tabOffsetMax) {
                    channelViewPager.setIsCanSpread(false);
                } else {
                    channelViewPager.setIsCanSpread(true);
                }

                // The shared vertical offset is the pager's translation Y minus tabOffsetMax.
                applyVerticalOffset((int) (channelViewPager.getTranslationY() - tabOffsetMax));
                linkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ILibraryTabLinkageItem item, int dx, int dy) {
                        int scrollY = item.getCustomScrollY() / 2;
                        // The header expands again when a collapsed header gets either the pair dx
                        // == -1 and dy == -1, or a scroll below tabOffsetMax while the pager may
                        // spread.
                        if ((dx == -1 && dy == -1 ||
                                (scrollY < tabOffsetMax
                                        && channelViewPager.isCanSpread()))
                                && !headerExpanded) {
                            headerExpanded = true;
                            mainContent.setOffset(0);
                        } else {
                            // Otherwise a spreadable pager follows the halved scroll, clamped in
                            // the same way as above.
                            if (channelViewPager.isCanSpread()) {
                                int nextOffset = tabOffsetMax - (scrollY > tabOffsetMax ? tabOffsetMax : scrollY);
                                channelViewPager.setOffset(nextOffset);
                            }
                            // A downward step larger than touchSlop collapses the header once the
                            // page has scrolled at least tabOffsetMax. Below that, it keeps the
                            // header expanded if the pager may spread.
                            if (dy > 0 && dy > touchSlop) {
                                if (scrollY >= tabOffsetMax) {
                                    mainContent.setOffset(tabOffsetMax);
                                    channelViewPager.setIsCanSpread(true);
                                    headerExpanded = false;
                                } else if (channelViewPager.isCanSpread()) {
                                    mainContent.setOffset(0);
                                    headerExpanded = true;
                                }
                            } else if (dy < 0 && dy < -touchSlop) {
                                if (scrollY >= tabOffsetMax) {
                                    mainContent.setOffset(0);
                                    headerExpanded = true;
                                    channelViewPager.setIsCanSpread(true);
                                }
                            }
                            // Recomputed after every step so float views follow the pager's
                            // translation.
                            applyVerticalOffset((int) (channelViewPager.getTranslationY() - tabOffsetMax));
                        }
                    }
                });
            }
        }, 50);
    }

    /**
     * Checks children in order and goes into nested groups before later siblings, returning the
     * first match. The root group itself is not tested, and a null group gives null.
     */
    private ILibraryTabLinkageItem findLinkageItem(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return null;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ILibraryTabLinkageItem) {
                return (ILibraryTabLinkageItem) view;
            } else if (view instanceof ViewGroup) {
                ILibraryTabLinkageItem result = findLinkageItem((ViewGroup) view);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The value is stored even when the pager is missing or the list is empty. The negated offset
     * is applied to the float views of the current page and its direct neighbours: with five
     * channels, page 0 covers 0 to 1, page 4 covers 3 to 4, and a single channel covers only page
     * 0.
     */
    private void applyVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
        if (channelViewPager == null) {
            return;
        }
        int currentItem = channelViewPager.getCurrentItem();
        ArrayList<Channel> channels = channelAdapter.getChannels();
        if (channels == null || channels.size() == 0) {
            return;
        }
        int startIdx = currentItem;
        int endIdx = currentItem;

        if (currentItem > 0) {
            startIdx = currentItem - 1;
        }
        if (currentItem < channels.size() - 1) {
            endIdx = currentItem + 1;
        }
        for (int i = startIdx; i <= endIdx; i++) {
            Channel channel = channels.get(i);
            if (channel != null && channel.mFragmentClient != null &&
                    channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().mFloatView != null) {
                channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-verticalOffset);
                channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-verticalOffset);
            }
        }
    }

    /**
     * Picks a random key from APP.mSearchKeys as the hint and records that in hasSearchKeys. With
     * no keys, it falls back to the default hint string.
     */
    public void updateSearchHint() {
        if (searchInput != null) {
            if (APP.mSearchKeys != null && APP.mSearchKeys.size() > 0) {
                Random random = new Random();
                searchInput.setHint(APP.mSearchKeys.get(random.nextInt(APP.mSearchKeys.size())));
                hasSearchKeys = true;
            } else {
                searchInput.setHint(R.string.search_hint_text);
                hasSearchKeys = false;
            }
        }
    }
}
