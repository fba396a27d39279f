/*
 * A ViewPager adapter that hosts one fragment per channel without a FragmentManager. It drives
 * each fragment's lifecycle callbacks by hand and sets its host, parent and view through
 * reflection. Each Channel holds a FragmentClient with the live fragment and the state saved for
 * it. instantiateItem reuses or builds that fragment and attaches its view, and setPrimaryItem
 * starts and stops fragments as pages become current. destroyItem either detaches the view or
 * saves state and tears the fragment down, and instantiateItem later restores it. setViewPager
 * must be called before pages with saved state are instantiated, because restoreFragmentState
 * measures against the pager.
 */
package com.torbedor.iReader.ui.adapter;

import android.os.Looper;
import android.os.Handler;
import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;

import java.util.ArrayList;

public class ChannelPagerAdapter extends PagerAdapter {
    private ArrayList<Channel> channels;
    private CoverFragmentManager coverManager;
    private BaseFragment parentFragment;
    private BaseFragment primaryFragment;
    private ViewPager viewPager;
    /**
     * Appended to every channel URL as the pca query value.
     */
    private String visitTag = "channel-visit";
    private InstantiateItemCallback instantiateCallback;
    private CustomNestedScrollView scrollView;
    /**
     * Below API 19, views are always added and removed normally and fragments are always torn down
     * on destroy. From 19 on, views can be detached and reattached without a new layout pass.
     */
    boolean isLegacySdk = Build.VERSION.SDK_INT < 19;

    public interface InstantiateItemCallback {
        void onInstantiateItem(int position);
    }

    public ChannelPagerAdapter(CoverFragmentManager coverFragmentManager,
                               ArrayList<Channel> channels, CustomNestedScrollView customNestedScrollView, BaseFragment parentFragment) {
        this.parentFragment = parentFragment;
        this.channels = channels;
        coverManager = coverFragmentManager;
        scrollView = customNestedScrollView;
    }

    public void setChannels(ArrayList<Channel> newChannels) {
        releaseMoreChannels();
        channels = newChannels;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Finds the fragment behind the current page. A ProgressWebView page gives it through its web
     * view, and otherwise the channel's FragmentClient is used. Lifecycle calls run only when the
     * page changes.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BaseFragment fragmentTmp = null;
        if (object instanceof ProgressWebView && ((ProgressWebView) object).getWebView() != null) {
            fragmentTmp = (BaseFragment) ((ProgressWebView) object).getWebView().getFragment();
        } else if (channels != null && channels.size() > 0 && channels.get(position) != null && channels.get(position).mFragmentClient != null) {
            Channel channel = channels.get(position);
            fragmentTmp = channel.mFragmentClient.getFragment();
        }
        if (fragmentTmp != primaryFragment) {
            // The outgoing fragment is paused and stopped and the incoming one started and
            // resumed, but only while the container is on screen. primaryFragment is updated
            // either way.
            if (primaryFragment != null && container.isShown()) {
                primaryFragment.onPause();
                primaryFragment.onStop();
            }
            if (fragmentTmp != null && container.isShown()) {
                fragmentTmp.onStart();
                fragmentTmp.onResume();
            }
            primaryFragment = fragmentTmp;

            container.clearDisappearingChildren();

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the fragment's view itself, so the page key and the page view
        // are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment newFragment = null;
        Bundle savedState = null;
        // A null list or a null channel skips all the work, and null is returned. The instantiate
        // callback still fires.
        if (channels != null && channels.get(position) != null) {
            Channel channel = channels.get(position);
            FragmentClient fragmentClient = channels.get(position).mFragmentClient;
            if (fragmentClient != null) {
                newFragment = fragmentClient.getFragment();
                savedState = fragmentClient.getSavedState();
            }

            // A fragment is built only when the channel has no live one. A client with a null
            // fragment still passes its saved state to onCreate and to the restore below.
            if (newFragment == null) {
                String url = channels.get(position).url;
                Bundle args = new Bundle();
                args.putBoolean("isShowTitle", false);
                args.putBoolean("loadDataOnVisible", true);
                args.putString("url", URL.appendURLParam(url) + "&pca=" + visitTag);
                args.putString("channelName", channels.get(position).name);

                // Native channels first try a fragment from the URL router config. Any channel
                // without one falls back to a WebFragment built from the same args.
                if (channel.isNative) {
                    newFragment = UrlRouter.getFragmentFromConfig(url, args);
                }
                if (newFragment == null) {
                    newFragment = WebFragment.newInstance(args);
                }

                newFragment.setCoverFragmentManager(coverManager);
                // The host only wraps the context and a main-thread handler, and onGetHost returns
                // null. It is injected by reflection with the parent fragment, so the fragment
                // sees itself as attached without a FragmentManager.
                FragmentHostCallback host = new FragmentHostCallback(coverManager.getContext(), new Handler(Looper.getMainLooper()), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };

                Util.setField(newFragment, "mHost", host);
                Util.setField(newFragment, "mParentFragment", parentFragment);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    // The offset is stored negated. Example: a parent vertical offset of 120 gives
                    // mFloatOffset -120.
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }
                // The callbacks a FragmentManager would issue run here in order: attach, create,
                // create view, view created, activity created.
                newFragment.onAttach((Activity) coverManager.getContext());
                newFragment.onCreate(savedState);
                View layout = newFragment.onCreateView(LayoutInflater.from(coverManager.getContext()),
                        null, null);
                // For a WebFragment the page view is its ProgressWebView rather than the inflated
                // layout. It is detached from wherever onCreateView put it so that it can be
                // re-parented.
                if (newFragment instanceof WebFragment) {
                    layout = ((WebFragment) newFragment).getProgressWebView();
                    if (layout.getParent() != null) {
                        ((ViewGroup) layout.getParent()).removeView(layout);
                    }
                }
                layout.setBackgroundDrawable(null);

                if (layout.getParent() != null) {
                    ((ViewGroup) layout.getParent()).removeView(layout);
                }
                // The view is wrapped in a WrapNoSaveStateFrameLayout, and the wrapper is stored
                // as mView, so getView returns the wrapper from then on.
                layout = WrapNoSaveStateFrameLayout.wrap(layout);


                Util.setField(newFragment, "mView", layout);
                newFragment.onViewCreated(layout, savedState);
                newFragment.onActivityCreated(savedState);
                newFragment.setParentCallbak(parentFragment);
                channels.get(position).mFragmentClient = new FragmentClient(newFragment);
            }
            // A reused fragment's view may still sit in a parent, and adding it again while it has
            // one would throw.
            if (newFragment.getView().getParent() != null) {
                ((ViewGroup) newFragment.getView().getParent()).removeView(newFragment.getView());
            }
            // On API 19+ a view that is not waiting for layout is reattached with
            // attachViewToParent, which skips a layout request, and both views are invalidated to
            // redraw. forceLayout in notifyDataSetChanged marks views as layout-requested, which
            // sends them to addView instead. The container must be an InterceptScrollViewPager on
            // this path.
            if (!isLegacySdk && !newFragment.getView().isLayoutRequested()) {
                ((InterceptScrollViewPager) container).attachViewToParent(newFragment.getView(), -1, newFragment.getView().getLayoutParams());
                ViewCompat.postInvalidateOnAnimation(container);
                ViewCompat.postInvalidateOnAnimation(newFragment.getView());
            } else {
                container.addView(newFragment.getView());
            }
            // The channel is tagged on the view so that destroyItem can find the fragment behind a
            // page from the view alone.
            newFragment.getView().setTag(R.id.booklibrary_viewpager_adapter_item, channels.get(position));
            restoreFragmentState(newFragment, savedState);
        }
        if (instantiateCallback != null) {
            instantiateCallback.onInstantiateItem(position);
        }
        return newFragment != null ? newFragment.getView() : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns an empty title for a null list or an out-of-range position.
        return channels != null && position < channels.size() ? channels.get(position).name
                : "";
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Views no longer in the container are left alone, apart from having nothing to detach.
        if (container.indexOfChild((View) object) != -1) {
            if (((View) object).getParent() != null) {
                Object channel = ((View) object).getTag(R.id.booklibrary_viewpager_adapter_item);
                if (channel != null && ((Channel) channel).mFragmentClient != null && ((Channel) channel).mFragmentClient.getFragment() != null) {
                    // A fragment that cannot be recycled is only detached, so its view and state
                    // stay in place for reattaching. Otherwise the view is removed, and the
                    // fragment is torn down when it is recyclable or the API is below 19.
                    if (!isLegacySdk && !((Channel) channel).mFragmentClient.getFragment().canRecyle()) {
                        container.clearChildFocus((View) object);
                        ((InterceptScrollViewPager) container).detachViewFromParent((View) object);
                        ViewCompat.postInvalidateOnAnimation(container);
                        ViewCompat.postInvalidateOnAnimation((View) object);

                    } else {
                        container.removeView((View) object);
                        if (isLegacySdk || ((Channel) channel).mFragmentClient.getFragment().canRecyle()) {
                            BaseFragment fragment = ((Channel) channel).mFragmentClient.getFragment();
                            if (fragment instanceof WebFragment && ((WebFragment) fragment).getWebView() != null) {
                                ((WebFragment) fragment).getWebView().clearScrollContainersListener();
                            }
                            ((Channel) channel).mFragmentClient.saveState(fragment);
                            fragment.onDetach();
                            fragment.onPause();
                            fragment.onStop();
                            fragment.onDestroyView();
                            fragment.onDestroy();

                        }
                        ((Channel) channel).mFragmentClient.setFragment(null);
                    }

                }
            } else {
                // A view that is a child but has no parent is detached again so that the
                // container's child list matches.
                container.clearChildFocus((View) object);
                ((InterceptScrollViewPager) container).detachViewFromParent((View) object);
                ViewCompat.postInvalidateOnAnimation(container);
                ViewCompat.postInvalidateOnAnimation((View) object);
            }


            ((View) object).setTag(R.id.booklibrary_viewpager_adapter_item, null);

        }


    }

    @Override
    public void notifyDataSetChanged() {
        // On API 19+ every live fragment view is marked for layout before the pager refreshes.
        // Reattached views are then measured again, and instantiateItem sends them through
        // addView.
        if (!isLegacySdk && channels != null) {
            int len = channels.size();
            for (int i = 0; i < len; i++) {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null) {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The same forced layout runs when an observer registers, so the pager's first pass lays
        // out any views that already exist.
        if (!isLegacySdk && channels != null) {
            int len = channels.size();
            for (int i = 0; i < len; i++) {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null) {
                    if (channel.mFragmentClient.getFragment() != null && channel.mFragmentClient.getFragment().getView() != null) {
                        channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                    }
                }
            }
        }
        super.registerDataSetObserver(observer);
    }

    @Override
    public int getItemPosition(Object object) {
        // A view that is still some channel fragment's current view keeps the default position
        // from super. Any other view gets POSITION_NONE, so the pager destroys it and instantiates
        // that page again.
        int position = POSITION_NONE;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).mFragmentClient != null) {
                if (channels.get(i).mFragmentClient.getFragment() != null && channels.get(i).mFragmentClient.getFragment().getView() == object) {
                    return super.getItemPosition(object);
                }
            }
        }
        return position;
    }

    /**
     * Swaps the fragment in the first channel that holds oldFragment and builds the new one by
     * hand with no saved state. Nothing happens if no channel holds oldFragment.
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() == oldFragment) {
                channel.mFragmentClient.setFragment(newFragment);
                newFragment.setCoverFragmentManager(coverManager);

                FragmentHostCallback host = new FragmentHostCallback(coverManager.getContext(), new Handler(Looper.getMainLooper()), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };
                Util.setField(newFragment, "mHost", host);
                Util.setField(newFragment, "mParentFragment", parentFragment);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }
                newFragment.onAttach((Activity) coverManager.getContext());
                newFragment.onCreate(null);
                // The old view's parent is passed as the container for inflation when there is
                // one.
                View layout = newFragment.onCreateView(LayoutInflater.from(coverManager.getContext()),
                        oldFragment.getView() != null && oldFragment.getView().getParent() instanceof ViewGroup ? (ViewGroup) oldFragment.getView().getParent() : null, null);
                // An OnlineCoverView page is replaced by its inner ProgressWebView. Unlike
                // instantiateItem, this view is not wrapped in WrapNoSaveStateFrameLayout.
                if (layout instanceof OnlineCoverView) {
                    layout = ((OnlineCoverView) layout).getProgressWebView();
                    if (layout.getParent() != null) {
                        ((ViewGroup) layout.getParent()).removeView(layout);
                    }
                }
                Util.setField(newFragment, "mView", layout);
                newFragment.onViewCreated(layout, null);
                newFragment.onActivityCreated(null);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getVerticalOffset();
                }
                // The old fragment's view now matches no client, so getItemPosition returns
                // POSITION_NONE for it and the pager rebuilds that page.
                notifyDataSetChanged();
                return;
            }
        }
    }

    public BaseFragment getPrimaryFragment() {
        return primaryFragment;
    }

    /**
     * Tears down every live fragment in the ChannelManager's "channel_more" list and drops its
     * client. setChannels runs this before swapping in a new list. Clients whose fragment is
     * already null keep their saved state.
     */
    public void releaseMoreChannels() {
        ArrayList<Channel> channelList = ChannelManager.getInstance().getChannelMap().get("channel_more");
        if (channelList == null) {
            return;
        }
        int len = channelList.size();
        for (int i = 0; i < len; i++) {
            Channel channel = channelList.get(i);
            FragmentClient client = channel.mFragmentClient;
            if (client == null) {
                continue;
            }
            if (client.getFragment() != null && client.getFragment() instanceof WebFragment) {
                if (client.getFragment() != null && ((WebFragment) client.getFragment()).getWebView() != null) {
                    ((WebFragment) client.getFragment()).getWebView().clearScrollContainersListener();
                }
            }
            if (client.getFragment() != null) {
                client.getFragment().onDetach();
                client.getFragment().onPause();
                client.getFragment().onStop();
                client.getFragment().onDestroyView();
                client.getFragment().onDestroy();
                channel.mFragmentClient = null;
            }
        }
    }

    /**
     * With saved state, the view is given the pager's exact measured size and laid out at 0,0, so
     * onViewStateRestored runs against a sized view. Any Throwable, including one from an unset
     * viewPager, is swallowed and the restore is skipped. A null state does nothing.
     */
    private void restoreFragmentState(BaseFragment newFragment, Bundle savedState) {
        if (savedState != null) {
            try {
                int widthSize = viewPager.getMeasuredWidth();
                int heightSize = viewPager.getMeasuredHeight();

                int childWidthSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY);
                int childHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY);

                ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
                newFragment.getView().setLayoutParams(lp);
                newFragment.getView().measure(childWidthSpec, childHeightSpec);
                newFragment.getView().layout(0, 0, newFragment.getView().getMeasuredWidth(), newFragment.getView().getMeasuredHeight());
                newFragment.onViewStateRestored(savedState);
            } catch (Throwable th) {
            }

        }
    }

    public void setInstantiateCallback(InstantiateItemCallback callback) {
        instantiateCallback = callback;
    }
}
