/*
 * Splits a list of download items into selection pages: page 0 shows the whole list, and each
 * later page holds a consecutive block of up to PAGE_SIZE items. setItems fixes the page count,
 * createFragment hands each page its slice as SelectionItemFragment arguments, and getPageTitle
 * labels pages with 1-based item ranges.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.SelectionItemFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;

import java.util.ArrayList;
import java.util.List;

public class SelectionPagerAdapter<T extends DownloadData> extends FragmentPagerAdapter {

    private static final int PAGE_SIZE = 30;

    private int pageCount;
    private List<T> items;
    private int type;

    public SelectionPagerAdapter(int type) {
        this.type = type;
    }

    public void setItems(List<T> items) {
        this.items = items;
        //计算多少分页
        if (items != null) {
            int chaptersSize = items.size();
            // Up to 30 items give a single page, the full list. Above that there is one page per
            // full block of 30, one more for a partial block, plus the full-list page: 65 items
            // give 2 + 1 + 1 = 4 pages, and 60 items give 2 + 1 + 0 = 3.
            this.pageCount = chaptersSize <= PAGE_SIZE ? 1 : ((chaptersSize / PAGE_SIZE) + 1) + (chaptersSize % PAGE_SIZE != 0 ? 1 : 0);
        } else {
            // With no items, a single full-list page remains; the pager itself is not notified
            // here.
            this.pageCount = 1;
        }
    }

    @Override
    public BaseFragment createFragment(int position) {
        SelectionItemFragment listFragment = new SelectionItemFragment();
        Bundle args = createArguments(position);
        listFragment.setArguments(args);
        return listFragment;
    }

    private Bundle createArguments(int position) {
        Bundle args = new Bundle();
        args.putInt("index", position);
        List<T> pageItems;
        // Page 0 passes the list itself, so the cast below needs it to be an ArrayList; other
        // pages get a new ArrayList holding their block.
        if (position == 0) {//第一页直接显示全部
            pageItems = items;
        } else {
            pageItems = new ArrayList<>();
            int start = (position - 1) * PAGE_SIZE;
            // Page p covers indices (p-1)*30 up to, but not including, p*30, clipped at the list
            // end: with 65 items, page 3 gets indices 60 to 64.
            int length = Math.min(position * PAGE_SIZE, items.size());
            for (int index = start; index < length; index++) {
                pageItems.add(items.get(index));
            }
        }
        args.putSerializable("chapterList", (ArrayList) pageItems);
        return args;
    }

    public void refreshPage(int position) {
        FragmentClient fragmentClient = fragmentClients.get(position);
        // Skips positions whose fragment or view does not exist yet; only a ListView root gets its
        // adapter notified.
        if (fragmentClient == null || fragmentClient.getFragment() == null || fragmentClient.getFragment().getView() == null)
            return;
        View view = fragmentClients.get(position).getFragment().getView();
        //FIXME 耦合SelectionItemFragment 接口重新设计
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        if (position == 0) {
            title = APP.getString(R.string.selections_all);
        } else {
            // Titles use 1-based positions: with 65 items, page 3 runs from 61 to min(65, 90) =
            // 65, giving "61-65"; a page holding a single item shows just its number.
            int startIndex = 1 + (position - 1) * PAGE_SIZE;
            int endIndex = startIndex + PAGE_SIZE - 1;
            int allsize = items == null ? 0 : items.size();
            endIndex = Math.min(allsize, endIndex);
            title = startIndex == endIndex ? String.valueOf(startIndex) : (startIndex + "-" + endIndex);
        }
        return title;
    }
}
