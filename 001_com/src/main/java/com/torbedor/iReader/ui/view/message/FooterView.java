/*
 * Provides a list footer with four numbered states: hidden, loading with a frame animation, no
 * more content, and tap to load. setFooterState both records the state and updates the inflated
 * views. A click on the footer reports the stored state to the registered listener. dispatchDraw
 * skips drawing the children until the footer's bottom reaches its parent's bottom.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public class FooterView extends LinearLayout {
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_LOADING = 1;
    /** 无更多内容 */
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_CLICK_TO_LOAD = 3;
    private View rootView;
    private ImageView loadProgress;
    private TextView tipsText;
    /**
     * Starts as hidden. It is stored even before any views exist, so getFooterState always
     * reflects the last value set.
     */
    private int footerState = STATE_HIDDEN;
    private OnFooterClickListener footerClickListener;

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the layout to the footer and returns the footer
        // itself. As a result, rootView is this view, and its visibility and clicks apply to the
        // whole footer.
        rootView = inflater.inflate(R.layout.footer_view, this);
        loadProgress = (ImageView) rootView.findViewById(R.id.load_progress);
        tipsText = (TextView) rootView.findViewById(R.id.tips);
    }

    private void initListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    // Reports the state at click time, letting the listener decide, for example,
                    // to reload only when the footer is in tap to load.
                    footerClickListener.onFooterClick(getFooterState());
                }
            }
        });
    }

    public void setFooterState(int state) {
        footerState = state;
        if (rootView != null) {
            // Shown first on every call so that leaving the hidden state makes it visible again;
            // only the hidden case below hides it.
            rootView.setVisibility(View.VISIBLE);
            switch (state) {
                case STATE_HIDDEN:
                    rootView.setVisibility(View.GONE);
                    break;
                case STATE_LOADING:
                    loadProgress.setVisibility(View.VISIBLE);
                    if (loadProgress != null) {
                        // Assumes the progress image's background is an AnimationDrawable, and
                        // starts its frame animation.
                        AnimationDrawable anim = (AnimationDrawable) loadProgress.getBackground();
                        anim.start();
                    }
                    loadProgress.setVisibility(View.VISIBLE);
                    tipsText.setText(APP.getString(R.string.message_loading_process));
                    break;
                case STATE_NO_MORE:
                    loadProgress.setVisibility(View.GONE);
                    tipsText.setText(APP.getString(R.string.message_loading_not_message));
                    break;
                case STATE_CLICK_TO_LOAD:
                    loadProgress.setVisibility(View.GONE);
                    tipsText.setText(APP.getString(R.string.message_loading_click_tip));
                    break;
            }
            rootView.invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getParent() != null) {
            ViewGroup viewParent = ((ViewGroup) getParent());
            // Compares this view's bottom with the parent's getBottom value. For example, at 900
            // against 1000 the children are not drawn in this pass.
            if (getBottom() < viewParent.getBottom()) {
                return;
            }
        }
        super.dispatchDraw(canvas);
    }

    public int getFooterState() {
        return footerState;
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        this.footerClickListener = listener;
    }

    public FooterView(Context context) {
        super(context);
        // initViews must run first, because initListeners attaches the click handler to rootView.
        initViews();
        initListeners();
    }

    public interface OnFooterClickListener {
        void onFooterClick(int state);
    }

}
