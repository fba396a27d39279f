/*
 * Declares a callback receiving a selected FileItem and its position.
 */
package app.bookshelf;

import com.torbedor.iReader.bookshelf.item.FileItem;

public interface OnItemListener {

    void onItemSelected(FileItem fileItem, int position);

}
