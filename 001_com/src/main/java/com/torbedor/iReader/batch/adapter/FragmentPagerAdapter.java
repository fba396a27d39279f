/*
 * Runs fragments as ViewPager pages without a FragmentManager and calls their lifecycle callbacks
 * directly. fragmentClients maps each position to a FragmentClient that holds the live fragment
 * and its last saved Bundle. instantiateItem asks createFragment for a fragment when the client
 * has none; destroyItem records the fragment's state, tears it down and clears the fragment but
 * keeps the client. saveState and restoreState carry those Bundles through instance state, and a
 * restored position holds only its Bundle, so its next instantiateItem rebuilds the fragment from
 * it.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Looper;
import android.os.Handler;
import android.os.Bundle;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;

/**
 * 分页加载fragment的抽象adapter，管理子类
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    /**
     * Keyed by page position; an entry can hold a live fragment, only a saved Bundle, or both.
     */
    protected SparseArray<FragmentClient> fragmentClients = new SparseArray<>();

    public abstract BaseFragment createFragment(int position);


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentClient fragmentClient = fragmentClients.get(position);
        BaseFragment fragment = null;
        Bundle savedState = null;

        // A client left by destroyItem or restoreState supplies its saved Bundle even without a
        // fragment, and that Bundle feeds every lifecycle call below.
        if (fragmentClient != null) {
            fragment = fragmentClient.getFragment();
            savedState = fragmentClient.getSavedState();
        }

        if (fragment == null) {
            fragment = createFragment(position);
            fragmentClient = new FragmentClient(fragment);
            fragmentClients.put(position, fragmentClient);
            //Fragment节点r数据互相引用建立
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(container.getContext(), new Handler(Looper.getMainLooper()), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(fragment, "mHost", mFragmentHostCallback);
            //生命周期函数调用
            fragment.onAttach(fragment.getActivity());
            fragment.onCreate(savedState);
            //View be created
            View view = fragment.onCreateView(LayoutInflater.from(fragment.getActivity()), container, null);
            view.setBackgroundDrawable(null);
            // The new view is taken out of any parent the inflater attached it to, then stored as
            // the fragment's mView so getView returns it.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, savedState);
            fragment.onActivityCreated(savedState);
        }
        //View add to container
        if (fragment.getView().getParent() != null) {
            ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
        }
        // The view is removed from any earlier parent first, because addView rejects a child that
        // still has one.
        container.addView(fragment.getView());
        // Runs on every instantiation, including for an existing fragment, with the client's saved
        // Bundle.
        fragment.onViewStateRestored(savedState);

        // The fragment is non-null by this point, so this returns its view, which isViewFromObject
        // later compares by identity.
        return fragment != null ? fragment.getView() : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentClient fragmentClient = fragmentClients.get(position);
        if (fragmentClient != null && fragmentClient.getFragment() != null) {
            BaseFragment fragment = fragmentClient.getFragment();
            // State is captured before teardown so a later instantiateItem can rebuild the page
            // from it.
            fragmentClient.saveState(fragment);

            fragment.onDetach();
            fragment.onPause();
            fragment.onStop();
            fragment.onDestroyView();
            fragment.onDestroy();

            // Only the fragment is cleared; the client stays under its position so the saved state
            // survives.
            fragmentClient.setFragment(null);
        }
        // Clears any focus the page holds before the page is removed.
        container.clearChildFocus((View) object);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void saveState(Bundle outState) {
        SparseArray<Bundle> infoList = new SparseArray<>();
        for (int i = 0; i < fragmentClients.size(); i++) {
            Bundle instance = null;
            // A live fragment is asked for fresh state; a client without one contributes its
            // stored Bundle, which may be null, and a null client stores null.
            if (fragmentClients.valueAt(i) != null && fragmentClients.valueAt(i).getFragment() != null) {
                instance = new Bundle();
                fragmentClients.valueAt(i).getFragment().onSaveInstanceState(instance);
            } else if (fragmentClients.valueAt(i) != null) {
                instance = fragmentClients.valueAt(i).getSavedState();
            }
            infoList.put(fragmentClients.keyAt(i), instance);
        }
        // Stored under "infoList", the key restoreState reads back.
        outState.putSparseParcelableArray("infoList", infoList);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            SparseArray<Bundle> infoList = savedInstanceState.getSparseParcelableArray("infoList");

            if (infoList != null) {
                for (int i = 0; i < infoList.size(); i++) {
                    // Each restored position gets a client with only its Bundle, replacing any
                    // client already at that position.
                    FragmentClient client = new FragmentClient();
                    client.setSavedState(infoList.valueAt(i));
                    fragmentClients.put(infoList.keyAt(i), client);
                }
            }
        }
    }
}
