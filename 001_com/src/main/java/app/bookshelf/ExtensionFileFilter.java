/*
 * Accepts directory entries by file extension, with directories accepted or rejected wholesale by
 * a flag. Each accept call also stores the checked File and its hidden state in public fields for
 * the caller to read.
 */
package app.bookshelf;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;

public class ExtensionFileFilter implements FilenameFilter {
    public static final String BOOK_EXTENSIONS[] = { "EBK", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB" };
    public static final String SUPPORTED_EXTENSIONS[] = { "EBK2", "EBK3", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB", "DOC", "DOCX", "WPS", "XLS", "XLSX", "ET", "PPT", "PPTX", "DPS", "MOBI", "ZYEPUB", "HWN" };
    public static final String IMAGE_EXTENSIONS[] = { "JPG", "JPEG", "PNG", "BMP"};

    private boolean filterDirs = false;
    private HashSet<String> extensions = new HashSet<String>();

    public boolean hidden;

    public File file;
  
    public ExtensionFileFilter(String[] exts, boolean extFilterDir) {
        super();
        filterDirs = extFilterDir;
        if (exts != null)
            extensions.addAll(Arrays.asList(exts));
    }

    /**
     * Only the query is upper-cased, so stored extensions must be upper case to ever match, as the
     * three lists above are.
     */
    public boolean isAcceptedExtension(String ext) {
        return this.extensions.contains(ext.toUpperCase());
    }

    @Override
    public boolean accept(File dir, String filename) {
        file = new File(dir + File.separator + filename);
        hidden = file.isHidden();
        if (file.isDirectory()) return this.filterDirs;
        // The extension is the text after the last dot: "Novel.epub" gives "epub", which is
        // matched as "EPUB"; a name without a dot is rejected.
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return isAcceptedExtension((String) filename.subSequence(dotPosition + 1, filename.length()));
        }
        return false;
    }
}
