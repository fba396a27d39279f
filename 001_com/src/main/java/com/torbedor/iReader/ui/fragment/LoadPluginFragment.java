/*
 * Shows a loading screen, with an animated ball progress bar and a progress message, while
 * LoadPluginPresenter handles a plugin action. On failure it swaps to a tappable error view. A
 * retry restores the loader and passes the same action back to the presenter.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

    private BallProgressBar loadingBar;
    private TextView progressText;
    private View errorView;

    public LoadPluginFragment() {
        LoadPluginPresenter presenter = new LoadPluginPresenter(this);
        setPresenter(presenter);
    }

    /**
     * Stores the action under the key "url", then goes through the Bundle overload.
     */
    public static LoadPluginFragment newInstance(String action) {
        Bundle args = new Bundle();
        args.putString("url", action);
        return newInstance(args);
    }

    /**
     * Copies the given extras into a fresh Bundle, so later puts into the caller's Bundle do not
     * change the fragment's arguments.
     */
    public static LoadPluginFragment newInstance(Bundle intent) {
        LoadPluginFragment pluginFragment = new LoadPluginFragment();
        Bundle bundle = new Bundle();
        bundle.putAll(intent);
        pluginFragment.setArguments(bundle);
        return pluginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.pluginfragment_layout, null);
        loadingBar = (BallProgressBar) inflate.findViewById(R.id.loading_progressBar);
        loadingBar.startBallAnimation();
        progressText = (TextView) inflate.findViewById(R.id.progress);
        errorView = inflate.findViewById(R.id.error);
        return inflate;
    }

    /**
     * The null check covers calls that arrive before onCreateView has found the text view.
     */
    public void updateProgress(String msg) {
        if (progressText != null) {
            progressText.setText(msg);
        }
    }

    /**
     * The view must exist, because loadingBar and errorView are used without null checks. Each
     * call replaces the previous click listener, so a retry always uses the latest action.
     */
    public void showError(final String action) {
        loadingBar.setVisibility(View.GONE);
        loadingBar.stopBallAnimation();
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.startBallAnimation();
                mPresenter.onPluginAction(action);
            }
        });
    }
}
