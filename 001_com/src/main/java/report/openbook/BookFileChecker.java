/*
 * Returns true only for an existing, non-empty file whose extension, as FILE.getExt gives it,
 * exactly matches ebk3, ebk2, epub or zyepub. A null path gives false.
 */
package report.openbook;

import com.torbedor.iReader.tools.FILE;

public class BookFileChecker {

    public static boolean isBookFile(String path) {
        boolean result = false;
        // 本地文件存在
        if (path != null && FILE.isExist(path) && FILE.getSize(path) > 0) {
            String fileExt = FILE.getExt(path);
            if ("ebk3".equals(fileExt) || "ebk2".equals(fileExt) || "epub".equals(fileExt)
                    || "zyepub".equals(fileExt)) {
                result = true;
            }
        }
        return result;
    }
}
