/*
 * Receives add or remove actions for an item, and item updates at a position.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface ItemActionListener {

    public final int ACTION_ADD = 1;
    public final int ACTION_REMOVE = 2;

    public void onItemAction(int action, Object item);

    public void onItemUpdate(int position, Object item);

}
