/*
 * Keeps an ordered list of BaseFragments, bottom first, that mirrors what it adds to and removes
 * from the activity's support fragment manager with synchronous commits. Every start goes through
 * start(), which pauses the covered top and appends the new fragment. Every finish goes through
 * remove(), which takes the fragment out, hands a for-result fragment's result to the newly
 * uncovered one and resumes it. startedForResult marks which stacked fragments return results,
 * pendingResults routes activity results back to the fragment that asked, and the list's size
 * drives back handling and the layer limit.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentController;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * Stack of full-screen fragments laid over an activity's content. Each started fragment covers
 * the one below it, which pauses; finishing the top one uncovers the previous one, hands it the
 * result of a fragment started for a result and resumes it. The fragments are added to the activity's fragment manager, so
 * they follow its lifecycle.
 */
public class CoverFragmentManager {

    /**
     * Most fragments stacked at once before a web page opens in place instead of in a new layer.
     */
    private static final int MAX_LAYER = 10;

    private final FragmentActivity activity;
    /**
     * Bottom fragment at index 0, top at the end; only start, remove and replaceFragment change
     * it.
     */
    private final ArrayList<BaseFragment> fragments = new ArrayList<>();
    /**
     * Fragments whose result goes to the fragment below them when they finish; a replaced entry
     * passes its membership on to its replacement.
     */
    private final ArrayList<BaseFragment> startedForResult = new ArrayList<>();
    /**
     * Activity request codes of started activities, with the fragment that asked.
     */
    private final SparseArray<BaseFragment> pendingResults = new SparseArray<>();
    private boolean gestureEnabled = true;

    public CoverFragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void startFragment(BaseFragment fragment) {
        start(fragment, null, true);
    }

    /**
     * The fragment is shown in the given container instead of over the activity's content.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        start(fragment, container, false);
    }

    public void startFragment(BaseFragment fragment, Bundle args) {
        // The arguments are set before the transaction, so they are already present at the
        // fragment's first lifecycle call.
        fragment.setArguments(args);
        start(fragment, null, true);
    }

    /**
     * Starts the fragment as the content of the given activity, without animation.
     */
    public void startFragment(BaseFragment fragment, FragmentActivity host) {
        start(fragment, null, false);
    }

    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        // The request code is kept on the fragment itself; remove() reads it back, together with
        // getResultCode and getResultData, when it hands the result down.
        fragment.setRequestCode(requestCode);
        startedForResult.add(fragment);
        start(fragment, null, true);
    }

    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(true, fragment, requestCode);
    }

    /**
     * A plugin fragment; usePlatAnim chooses the platform's push animation over none.
     */
    public void startDyncFragmentForResult(boolean usePlatAnim, BaseFragment fragment, int requestCode) {
        fragment.setRequestCode(requestCode);
        startedForResult.add(fragment);
        start(fragment, null, usePlatAnim);
    }

    private void start(BaseFragment fragment, ViewGroup container, boolean animate) {
        // A null fragment or a finishing activity makes this call a no-op: nothing is pushed and
        // the top fragment is not paused.
        if (fragment == null || activity.isFinishing()) {
            return;
        }
        // Set before the commit, so the fragment already holds this manager when the synchronous
        // commit below runs its lifecycle.
        fragment.setCoverFragmentManager(this);
        int containerId = android.R.id.content;
        if (container != null) {
            // A container without an id gets a generated one, because a transaction places
            // fragments by container id.
            if (container.getId() == View.NO_ID) {
                container.setId(View.generateViewId());
            }
            containerId = container.getId();
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            // 0 means the fragment asks for no particular animation, in which case push_left_in is
            // used.
            int enter = fragment.onCreateAnimation(true);
            if (enter != 0 && "style".equals(activity.getResources().getResourceTypeName(enter))) {
                // A window animation style (e.g. pushBottomInAnimation): its enter animation.
                android.content.res.TypedArray style = activity.obtainStyledAttributes(enter, new int[]{android.R.attr.windowEnterAnimation});
                enter = style.getResourceId(0, 0);
                style.recycle();
            }
            // Only an enter animation is set, because this transaction removes nothing.
            transaction.setCustomAnimations(enter != 0 ? enter : R.anim.push_left_in, 0);
        }
        transaction.add(containerId, fragment);
        // Read before the new fragment is appended, so this is the fragment about to be covered.
        BaseFragment covered = getTopFragment();
        if (covered != null && covered.isResumed()) {
            // onPause is called as a plain method, so the fragment manager still counts the
            // covered fragment as resumed; this is what lets remove() find it resumed and call
            // onResume when it is uncovered.
            covered.onPause();
        }
        // Appended before the commit, so the new fragment is already on top while the synchronous
        // commit runs its callbacks.
        fragments.add(fragment);
        // The commit is synchronous, so getView() below sees the result of the commit; allowing
        // state loss lets a start go through even after the activity has saved its state.
        transaction.commitNowAllowingStateLoss();
        // A fragment shown in a container of the activity's own layout has its view at once, even
        // while the activity is still being created: the main tabs fill the root before the
        // activity adds its status bar to it.
        if (container != null && fragment.getView() == null) {
            ((FragmentController) Util.getField(activity, "mFragments")).dispatchActivityCreated();
        }
        // A page over the content hides the one below, also where its layout gives it no background.
        if (container == null && fragment.getView() != null && fragment.getView().getBackground() == null) {
            fragment.getView().setBackgroundColor(activity.getResources().getColor(R.color.windowBackground));
        }
    }

    public BaseFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public int getFragmentCount() {
        return fragments.size();
    }

    /**
     * Index 0 is the top fragment; null past the bottom.
     */
    public BaseFragment getFragmentByLastIndex(int index) {
        // Counts from the top: with 3 fragments, index 0 maps to 2 and index 2 maps to 0, while
        // index 3 gives -1 and index -1 gives 3, and both of those return null.
        int i = fragments.size() - 1 - index;
        return i >= 0 && i < fragments.size() ? fragments.get(i) : null;
    }

    public int indexOfFragment(BaseFragment fragment) {
        return fragments.indexOf(fragment);
    }

    public void finishFragment(BaseFragment fragment) {
        remove(fragment, false, true);
    }

    public void finishFragmentWithAnimation(BaseFragment fragment) {
        remove(fragment, true, true);
    }

    /**
     * Removes the fragment; the fragment that then is on top gets the removed one's result if it
     * was started for a result. Once no fragment is left the activity finishes with the last
     * fragment's result.
     */
    private void remove(BaseFragment fragment, boolean animate, boolean deliverResult) {
        // A fragment that is not in the list, including one already finished, is ignored, so
        // finishing the same fragment twice does nothing.
        int index = fragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        fragments.remove(index);
        // Flagged before the removal commits, so the flag is already set while the fragment's
        // teardown callbacks run.
        fragment.setIsFinishing(true);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            int exit = fragment.onCreateAnimation(false);
            // Nothing enters in this transaction; the exit falls back to push_right_out when the
            // fragment supplies no animation of its own.
            transaction.setCustomAnimations(0, exit != 0 ? exit : R.anim.push_right_out);
        }
        transaction.remove(fragment);
        transaction.commitNowAllowingStateLoss();
        // The fragment always leaves startedForResult, even when no result is delivered, so the
        // list never keeps finished fragments.
        boolean forResult = startedForResult.remove(fragment);
        // The result goes down only when the top fragment was removed: with [A, B, C], finishing C
        // (index 2 leaves size 2) gives B the result, while finishing B (index 1, size 2) gives
        // none.
        if (deliverResult && forResult && index > 0 && index == fragments.size()) {
            fragments.get(index - 1).onFragmentResult(fragment.getRequestCode(), fragment.getResultCode(), fragment.getResultData());
        }
        // Only removing the top uncovers the fragment below; finishing a middle fragment leaves
        // the current top as it was.
        if (index > 0 && index == fragments.size() && fragments.get(index - 1).isResumed()) {
            fragments.get(index - 1).onResume();
        }
        // An empty stack reached through a finish closes the activity with the last fragment's
        // result; clearTop passes false and always leaves the bottom fragment, so it never ends up
        // here.
        if (fragments.isEmpty() && deliverResult) {
            activity.setResult(fragment.getResultCode(), fragment.getResultData());
            activity.finish();
        }
    }

    /**
     * Finishes every fragment above the bottom one, the top one last.
     */
    public void clearTop() {
        // Index 1 is removed on each pass: [A, B, C] loses B and then C, and only removing C,
        // which is then the top, calls A's onResume.
        while (fragments.size() > 1) {
            remove(fragments.get(1), false, false);
        }
    }

    /**
     * Puts desFragment in srcFragment's place, keeping srcFragment's request. A page that is not in
     * the stack (a tab or channel page) is replaced by the fragment holding it.
     */
    public void replaceFragment(BaseFragment srcFragment, BaseFragment desFragment) {
        int index = fragments.indexOf(srcFragment);
        if (index < 0) {
            // A fragment held inside another BaseFragment is replaced by that parent; any other
            // unknown fragment is left alone.
            if (srcFragment.getParentFragment() instanceof BaseFragment) {
                ((BaseFragment) srcFragment.getParentFragment()).replaceFragment(srcFragment, desFragment);
            }
            return;
        }
        desFragment.setCoverFragmentManager(this);
        // The replacement inherits the request code, and the next lines hand over its for-result
        // membership, so the fragment beneath still receives a result when the replacement
        // finishes.
        desFragment.setRequestCode(srcFragment.getRequestCode());
        if (startedForResult.remove(srcFragment)) {
            startedForResult.add(desFragment);
        }
        // Fragment.getId() gives the container view id for a fragment added to a container without
        // an id of its own, so the replacement lands in the same container.
        int containerId = srcFragment.getId();
        // It takes the same index, so the stack order is kept and no neighbour is paused or
        // resumed.
        fragments.set(index, desFragment);
        activity.getSupportFragmentManager().beginTransaction()
                .remove(srcFragment)
                .add(containerId, desFragment)
                .commitNowAllowingStateLoss();
    }

    /**
     * The top fragment handles the back key first; otherwise it is finished, unless it is the
     * last one, which is left to the activity.
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        if (fragments.size() > 1) {
            finishFragmentWithAnimation(top);
            return true;
        }
        // With a single fragment left, false hands the back key to the activity's own handling.
        return false;
    }

    public void startActivityForResult(BaseFragment fragment, Intent intent, int requestCode) {
        // A negative code means no result is wanted, as in Activity.startActivityForResult, so
        // nothing is recorded.
        if (requestCode >= 0) {
            // A later request with the same code replaces the fragment that asked earlier.
            pendingResults.put(requestCode, fragment);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * To be called from the activity's onActivityResult. Returns true when a fragment had asked
     * for this result and received it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = pendingResults.get(requestCode);
        if (fragment == null) {
            return false;
        }
        // The entry is removed before dispatch, so each request is delivered once; a second result
        // with the same code returns false.
        pendingResults.remove(requestCode);
        fragment.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    /**
     * Colours the status bar: the cover colour when the theme's bar text can't be recoloured,
     * else the shelf colour.
     */
    public void setStatusBarMode(boolean needCover) {
        // Window.setStatusBarColor exists only from API 21 on; older versions keep their bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(ThemeManager.getInstance().getColor(
                    needCover ? R.color.theme_statusbar_cover_color : R.color.theme_bookshelf_statusbar_color));
        }
    }

    public void setGuestureEnable(boolean enable) {
        gestureEnabled = enable;
    }

    public void setGuestEnable(boolean enable) {
        gestureEnabled = enable;
    }

    public boolean isEnableAddLayer() {
        // With MAX_LAYER at 10, a stack of 9 still allows one more layer and a stack of 10 does
        // not.
        return fragments.size() < MAX_LAYER;
    }

    /**
     * True while fragments cover the bottom one.
     */
    public boolean isCoverViewShow() {
        return fragments.size() > 1;
    }
}
