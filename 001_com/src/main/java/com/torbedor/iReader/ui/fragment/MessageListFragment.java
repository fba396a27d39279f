/*
 * Builds a page with a toolbar at its top, sets the toolbar title from the arguments, and loads
 * the messages as soon as the view exists. The group type and the message data both come from the
 * presenter, and the adapter is given that presenter and its msgList.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * The messages of one group (arguments "moduleType", "groupType", "title"), under a toolbar
 * showing the title.
 */
public class MessageListFragment extends MessageBaseFragment {

    @Override
    public ViewGroup createRootView() {
        // Only the toolbar is added here; because the root is a RelativeLayout, views placed later
        // can be positioned below it through toolbar_layout_id.
        RelativeLayout root = new RelativeLayout(getActivity());
        ZYToolbar toolbar = new ZYToolbar(getActivity());
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        root.addView(toolbar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Shown as a page of its own, the list loads as soon as its view is made.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    @Override
    public void assembleToolbar() {
        if (getArguments() != null) {
            // Without arguments the title is left unchanged; a missing "title" key yields null.
            mToolbar.setTitle(getArguments().getString("title"));
        }
    }

    @Override
    public int getMessageType() {
        // 0 is returned for every group list; the group itself is told apart by getGroupType().
        return 0;
    }

    @Override
    public String getGroupType() {
        return mPresenter.getGroupType();
    }

    @Override
    protected MessageAdapter createAdapter() {
        // The adapter receives the presenter's own msgList, so it shows the messages that the
        // presenter's list holds.
        return new MessageAdapter(getActivity(), mPresenter, mPresenter.msgList);
    }

    /**
     * The messages of a group come in pages; the group list of a module does not.
     */
    @Override
    public boolean hasMoreData() {
        return true;
    }
}
