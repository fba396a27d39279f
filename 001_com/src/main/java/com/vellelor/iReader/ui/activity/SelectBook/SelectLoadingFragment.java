/*
 * Loading page whose onCreateView builds a LoadingLayout on a light background and starts its book
 * animation at once; stopLoading cancels that animation.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.animation.LoadingLayout;

public class SelectLoadingFragment extends Fragment {
    private LoadingLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingLayout = new LoadingLayout(getContext());
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        loadingLayout.startBookAnimation();
        return loadingLayout;
    }

    /**
     * Needs onCreateView to have run first; before then loadingLayout is null.
     */
    public void stopLoading() {
        loadingLayout.cancelAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
