/*
 * Reuses the message list page unchanged except that it reports no further pages to load.
 */
package com.torbedor.iReader.ui.fragment;

/**
 * The message centre: the groups of a module (argument "moduleType"); a group opens in a
 * MessageListFragment.
 */
public class MessageFragment extends MessageListFragment {

    @Override
    public boolean hasMoreData() {
        return false;
    }
}
