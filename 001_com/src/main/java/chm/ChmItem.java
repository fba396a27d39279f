/*
 * One row of a CHM listing: a display name kept in mName, the archive path it refers to, and flags
 * for children and expansion; ChmFile's listing methods build these rows.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

public final class ChmItem extends ChapterItem
{
    public static final ChmItem PARENT_DIR;

    String  path;
    int     index;
    
    boolean expanded;

    boolean hasChild;
    
    public ChmItem() { super(""); }

    static {
        // Shared upward row; isParentDir recognises it by its ".." path.
        PARENT_DIR = new ChmItem("..", "..", false);
    }

    /**
     * Sets index, which getIndex returns; hasChild stays false.
     */
    public ChmItem(String name, String p, int ix) {
        super(name);
        mName  = name;
        path  = p;
        index = ix;
    }
    
    public ChmItem(String name, String p, boolean c) {
        super(name);
        mName  = name;
        path  = p;
        hasChild = c;
    }

    public final boolean isParentDir() {
        return (path != null) && path.equals("..");
    }

    @Override
    public final String toString() {
        return mName;
    }
    
    public final String getPath() {
        return path;
    }
    
    public final String getName(String charset) {
        return mName;
    }
    
    public final boolean hasChildren() {
        return hasChild;
    }
    
    public void setExpanded(boolean v) {
        expanded = v;
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    public final int getIndex() {
        return index;
    }

    /**
     * Always -1, and getOffset always 0, whatever path the item holds.
     */
    public long getLength() {
        return -1L;
    }

    public long getOffset() {
        return 0L;
    }
};
