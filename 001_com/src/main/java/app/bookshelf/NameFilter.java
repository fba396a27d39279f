/*
 * Narrows ExtensionFileFilter by name: an entry must first pass the extension and directory
 * checks, then match filterName either as a substring or as the exact base name.
 */
package app.bookshelf;

import java.io.File;

public class NameFilter extends ExtensionFileFilter {
    private String filterName;
    private boolean likeSearch;

    public NameFilter(boolean likeSearch, String filterName, String[] exts, boolean extFilterDir) {
        super(exts, extFilterDir);
        this.filterName = filterName;
        this.likeSearch = likeSearch;
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean filter;
        filter = super.accept(dir, filename);
        if(filter) {
            // Like search matches anywhere in the name, extension included: filterName "abc"
            // accepts "xabc.txt", which exact mode rejects.
            if(likeSearch) {
                if(filename.indexOf(filterName) >= 0)
                    filter = true;
                else
                    filter = false;
            } else {
                int curindex = filename.lastIndexOf(".");
                filter = false;
                // A dot at index 0 fails this test, so ".abc" has no base name and is rejected.
                if(curindex > 0) {
                    String temp = (String) filename.subSequence(0, curindex);
                    if(temp.equals(filterName)) {
                        filter = true;
                    }
                }
            }
        }
        return filter;
    }
}
