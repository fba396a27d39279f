/*
 * Lists plugin manifests as text entries in a vertical list, each followed by a thin divider, and
 * copies an entry's text to the clipboard on long press. Pixel sizes are worked out in onCreate.
 * The container is found in onViewCreated just before the presenter is asked to load plugin views,
 * so addPluginView works only after that point.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener {

    private LinearLayout contentLayout;
    int padding;
    int lineHeight;

    public DgViewFragment() {
        DgViewPresenter presenter = new DgViewPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("PluginInfo");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDimensions();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dg_view, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
        mPresenter.loadPluginViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Padding is 5dp and the divider height is 0.5dp, both converted to pixels for the current
     * screen density.
     */
    private void initDimensions() {
        padding = Util.dipToPixel(getActivity(), 5);
        lineHeight = Util.dipToPixel(getActivity(), 0.5f);
    }

    /**
     * Appends a TextView holding the manifest's toString text, then a full-width divider
     * lineHeight pixels tall. Every entry, including the last, gets a divider.
     */
    public void addPluginView(Plug_Manifest manifest) {
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(manifest.toString());
        textView.setOnLongClickListener(this);
        contentLayout.addView(textView);

        View view = new View(getActivity());
        view.setBackgroundResource(R.drawable.drawable_common_divide_line);
        contentLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
    }

    /**
     * Only the TextViews from addPluginView carry this listener, so the cast holds. Returning true
     * consumes the press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        String content = ((TextView) v).getText().toString();
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
        Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A 30 ms vibration and a toast confirm the copy.
        vibrator.vibrate(30L);
        APP.showToast("文本已复制到粘贴板");
        return true;
    }
}
