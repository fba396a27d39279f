/*
 * Shows one page of chapters from the chapterList argument in a plain ListView through
 * DownloadBaseAdapter.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.batch.adapter.DownloadBaseAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 选集下载的一页：参数 chapterList 中的章节列表，已下载或已在队列中的标为不可选
 */
public class SelectionItemFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List items = (List) getArguments().getSerializable("chapterList");
        ListView listView = new ListView(getActivity());
        // A missing list becomes an empty one, so the page shows no rows instead of handing null
        // to the adapter.
        listView.setAdapter(new DownloadBaseAdapter(getActivity(), items == null ? new ArrayList() : items));
        return listView;
    }
}
