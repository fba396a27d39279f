/*
 * Plain pair of a file item and its selected flag.
 */
package app.bookshelf;

import com.torbedor.iReader.bookshelf.item.FileItem;

public class FileSelection {
    public FileItem item;
    public boolean selected;

    public FileSelection() {
        super();
    }
}
